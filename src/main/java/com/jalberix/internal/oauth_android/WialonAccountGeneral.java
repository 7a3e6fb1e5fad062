package com.jalberix.internal.oauth_android;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.TimeUnit;

/**
 * Which AccountManager account of a type is the app's active one, the account logged in
 * automatically at start. The account name is kept per account type in the app's shared
 * preferences; the accounts themselves stay in AccountManager.
 */
public class WialonAccountGeneral {

    private static final String PREFERENCES_NAME = "wialon_active_accounts";

    private WialonAccountGeneral() {
    }

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Returns null when no account is active or the active one is no longer in AccountManager.
     */
    public static Account getAppActiveAccount(Context context, String accountType) {
        String name = getPreferences(context).getString(accountType, null);
        if (name == null) {
            return null;
        }
        for (Account account : AccountManager.get(context).getAccountsByType(accountType)) {
            if (account.name.equals(name)) {
                return account;
            }
        }
        return null;
    }

    public static void addAppActiveAccount(Context context, Account account, String accountType) {
        getPreferences(context).edit().putString(accountType, account.name).apply();
    }

    /**
     * Clears the active account of the type. The callback, if any, runs on the main thread, as
     * AccountManager's do. Its future holds the cleared account's name and type
     * (KEY_ACCOUNT_NAME, KEY_ACCOUNT_TYPE), or is null when no account was active.
     */
    public static void removeAppActiveAccount(Context context, String accountType, final AccountManagerCallback<Bundle> callback) {
        Account account = getAppActiveAccount(context, accountType);
        getPreferences(context).edit().remove(accountType).apply();

        if (callback == null) {
            return;
        }
        final AccountManagerFuture<Bundle> future;
        if (account != null) {
            Bundle result = new Bundle();
            result.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
            result.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
            future = new DoneFuture(result);
        } else {
            future = null;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.run(future);
            }
        });
    }

    /**
     * A future whose work is already done.
     */
    private static class DoneFuture implements AccountManagerFuture<Bundle> {
        private final Bundle mResult;

        DoneFuture(Bundle result) {
            mResult = result;
        }

        @Override
        public boolean cancel(boolean mayInterruptIfRunning) {
            return false;
        }

        @Override
        public boolean isCancelled() {
            return false;
        }

        @Override
        public boolean isDone() {
            return true;
        }

        @Override
        public Bundle getResult() {
            return mResult;
        }

        @Override
        public Bundle getResult(long timeout, TimeUnit unit) {
            return mResult;
        }
    }
}

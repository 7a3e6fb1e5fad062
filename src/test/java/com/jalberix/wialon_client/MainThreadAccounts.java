package com.jalberix.wialon_client;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAccountManager;

/**
 * Host setting: as on a device, account listeners registered without a handler hear of a removal on the main
 * thread; Robolectric's account store calls them on the thread that removes the account.
 */
@Implements(AccountManager.class)
public class MainThreadAccounts extends ShadowAccountManager {

    @Implementation
    @Override
    protected AccountManagerFuture<Boolean> removeAccount(final Account account,
            final AccountManagerCallback<Boolean> callback, final Handler handler) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            return super.removeAccount(account, callback, handler);
        }
        new Handler(Looper.getMainLooper()).post(() -> MainThreadAccounts.super.removeAccount(account, callback, handler));
        return null;
    }
}

/*
 * Lists the device accounts of the type in R.string.wialon_account_type and lets the user log in
 * with one or delete one by swiping it left. An AccountManager listener, registered from onResume
 * to onPause, rebuilds the adapter whenever the accounts change. A tap hands the account to
 * LoginActivity.login while its row shows progress. A swipe first needs a network and a
 * confirmation, then drops the row and, through runOnWorkerThread, calls Session.updateToken with
 * "delete" before removing the account. A failed delete rebuilds the list from AccountManager so
 * the row reappears.
 */
package com.jalberix.wialon_client.ui.fragments;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorException;
import android.accounts.OnAccountsUpdateListener;
import android.accounts.OperationCanceledException;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.jalberix.internal.oauth_android.WialonAccountGeneral;
import com.jalberix.wialon_client.R;
import com.jalberix.wialon_client.ui.LoginActivity;
import com.jalberix.wialon_client.ui.adapters.AccountAdapter;
import com.jalberix.wialon_client.ui.fragments.base.BaseFragment;
import com.jalberix.wialon_client.ui.fragments.dialogs.OkCancelDialogFragment;
import com.jalberix.wialon_client.ui.views.utils.SwipeDismissListViewTouchListener;
import com.jalberix.wialon_client.utils.UIUtils;
import com.jalberix.wialon_client.utils.maps.MapUtils;
import com.wialon.core.Session;
import com.wialon.remote.handlers.ResponseHandler;

import java.io.IOException;

public class LoginFragment extends BaseFragment {

    private View mRootView;
    private ListView mAccountsListView;
    private AccountAdapter mAccountsAdapter;
    /**
     * Read from resources in onCreateView. The update listener keeps only accounts of this type,
     * and a successful login registers the account as active under it.
     */
    private String mAccountType;
    private AccountManager mAccountManager;

    // Shows the swipe hint under the list while all accounts fit, otherwise the alternative label
    private View.OnLayoutChangeListener mSwipeLabelFix = new View.OnLayoutChangeListener() {
        @Override
        public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
            // The first label's height is compared with the fixed label dimension, so a taller
            // first label, for example one whose text wraps, forces the second label even when the
            // accounts fit.
            int firstLabelHeight = mRootView.findViewById(R.id.first_swipe_label).getHeight();
            int singleAccountHeight = Math.round(getResources().getDimension(R.dimen.login_swipe_label_height));
            ViewGroup container = (ViewGroup) mRootView.findViewById(R.id.list_container);
            int containerHeight = container.getHeight();
            // Sums the heights of the container's direct children. If they exceed the container's
            // own height, for example 3 rows of 60 in a container 150 high, the second label is
            // used.
            int accountsHeight = 0;
            for (int i = 0; i < container.getChildCount(); i++) {
                accountsHeight += container.getChildAt(i).getHeight();
            }
            if (firstLabelHeight != singleAccountHeight || accountsHeight > containerHeight) {
                mRootView.findViewById(R.id.first_swipe_label).setVisibility(View.INVISIBLE);
                mRootView.findViewById(R.id.second_swipe_label).setVisibility(View.VISIBLE);
            } else {
                mRootView.findViewById(R.id.first_swipe_label).setVisibility(View.VISIBLE);
                mRootView.findViewById(R.id.second_swipe_label).setVisibility(View.INVISIBLE);
            }

        }
    };


    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_login, container, false);
        mAccountsListView = (ListView) mRootView.findViewById(R.id.accounts_list);
        mAccountsAdapter = new AccountAdapter(mActivity, -1);

        // A caller can pass "force_account_progress" with a row index to open the screen already
        // in progress state; a value of -1 or a missing key means no progress. The adapter must
        // already exist here because showProgress uses it.
        if (getArguments() != null && getArguments().getInt("force_account_progress", -1) != -1) {
            showProgress(getArguments().getInt("force_account_progress"));
        }

        mAccountType = getString(R.string.wialon_account_type);
        mAccountManager = AccountManager.get(getActivity());

        mAccountsListView.setAdapter(mAccountsAdapter);
        mAccountsListView.setOnItemClickListener(mAccountSelectedListener);
        // The swipe listener allows only left swipes on each row's account_container view and
        // leaves alpha unchanged. Its scroll listener is attached to the list as well.
        SwipeDismissListViewTouchListener touchListener =
                new SwipeDismissListViewTouchListener(
                        mAccountsListView,
                        mDismissCallback);
        touchListener.setAlphaEnabled(false);
        touchListener.setRightSwipeEnabled(false);
        touchListener.setSwipeViewId(R.id.account_container);
        mAccountsListView.setOnTouchListener(touchListener);
        mAccountsListView.setOnScrollListener(touchListener.makeScrollListener());
        // Re-evaluates the two hint labels each time the first label is laid out again.
        mRootView.findViewById(R.id.first_swipe_label).addOnLayoutChangeListener(mSwipeLabelFix);
        return mRootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Passing true makes AccountManager call the listener at once, so the list is filled on
        // every resume. The null handler delivers callbacks on the main thread.
        mAccountManager.addOnAccountsUpdatedListener(mAccountsUpdateListener, null, true);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unregistering here stops list updates while the fragment is paused; onResume refills the
        // list.
        mAccountManager.removeOnAccountsUpdatedListener(mAccountsUpdateListener);
    }

    private AdapterView.OnItemClickListener mAccountSelectedListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
            // getItem can return null, and such a click is ignored.
            final Account account = mAccountsAdapter.getItem(position);
            if(account == null) {
                return;
            }

            // Disables the list and the add-account button so a second login can't start while
            // this one runs.
            showProgress(position);

            ((LoginActivity) getActivity()).login(account, new ResponseHandler() {
                @Override
                public void onSuccess(String response) {
                    super.onSuccess(response);
                    // On success the account is recorded as the app's active account; progress is
                    // not cleared in this callback.
                    WialonAccountGeneral.addAppActiveAccount(getActivity(), account, mAccountType);
                }

                @Override
                public void onFailure(int statusCode, Throwable error) {
                    super.onFailure(statusCode, error);
                    // The failure callback can arrive after the fragment is detached. It touches
                    // views only while the fragment is still added, and it clears progress on the
                    // UI thread.
                    if (isAdded()) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                removeProgress();
                            }
                        });
                    }
                }
            });
        }
    };

    private OnAccountsUpdateListener mAccountsUpdateListener = new OnAccountsUpdateListener() {
        public void onAccountsUpdated(Account[] accounts) {
            // Rebuilds the list from scratch so removed accounts disappear. Accounts of other
            // types are skipped, and an empty array leaves an empty list.
            mAccountsAdapter.clear();
            for (Account account : accounts) {
                if (account.type.equals(mAccountType)) {
                    mAccountsAdapter.add(account);
                }
            }

            mAccountsAdapter.notifyDataSetChanged();
        }
    };

    /**
     * Used both for a tap and for the forced-progress argument. It disables input, marks the row
     * at position as busy and scrolls to that row.
     */
    public void showProgress(int position) {
        mAccountsListView.setEnabled(false);
        mAccountsAdapter.showItemProgress(position);
        mRootView.findViewById(R.id.add_another_account).setEnabled(false);
        mAccountsListView.smoothScrollToPosition(position);
    }

    public void removeProgress() {
        // Does nothing if called before onCreateView has built the view.
        if (mRootView != null) {
            mRootView.findViewById(R.id.add_another_account).setEnabled(true);
            mRootView.findViewById(R.id.accounts_list).setEnabled(true);
            mAccountsAdapter.hideItemProgress();
        }
    }

    private SwipeDismissListViewTouchListener.DismissCallbacks mDismissCallback = new SwipeDismissListViewTouchListener.DismissCallbacks() {
        @Override
        public boolean isPreDismissEnabled() {
            return true;
        }

        @Override
        public boolean canDismiss(int position) {
            return true;
        }

        @Override
        public void onPreDismiss(final SwipeDismissListViewTouchListener.DismissRequest request, final int position) {
            if (LoginActivity.isNetworkAvailable(mActivity)) {
                // Shows only the part of the account name before the first backslash, so
                // "alpha\beta" becomes "alpha". The regex "\\\\" matches a single backslash.
                String accountName = mAccountsAdapter.getItem(position).name.contains("\\") ? mAccountsAdapter.getItem(position).name.split("\\\\")[0] : mAccountsAdapter.getItem(position).name;
                UIUtils.showOkCancelDialog(
                        getActivity(),
                        accountName,
                        getString(R.string.really_delete_account),
                        R.string.ok,
                        new OkCancelDialogFragment.BtnListener() {
                            @Override
                            public void onPressed() {
                                request.dismiss();
                            }
                        },
                        new OkCancelDialogFragment.BtnListener() {
                            @Override
                            public void onPressed() {
                                request.cancel();
                            }
                        }
                );

            } else {
                // Deleting needs a network. Without one, an error dialog is shown and the swipe is
                // cancelled so the row slides back.
                UIUtils.showErrorDialog(mActivity, R.string.no_connection, R.string.error_delete_title);
                request.cancel();
            }
        }

        @Override
        public void onDismiss(ListView listView, int[] reverseSortedPositions) {
            // Positions arrive in descending order, so removing a later row first keeps the lower
            // positions valid for the next getItem.
            for (int position : reverseSortedPositions) {
                Account account = mAccountsAdapter.getItem(position);
                if(account != null) {
                    deleteAccount(account);
                }
            }
            mAccountsAdapter.notifyDataSetChanged();
        }
    };

    private void deleteAccount(Account account) {
        // The row leaves the list at once, before the server call finishes; if deletion later
        // fails, showDeleteError puts it back.
        mAccountsAdapter.remove(account);
        runOnWorkerThread(new DeleteAccountRunnable(account));
        // When the last account is removed, the activity returns to its first screen.
        if (mAccountsAdapter.getCount() == 0) {
            ((LoginActivity) mActivity).goToFirstScreen();
        }
    }

    private class DeleteAccountRunnable implements Runnable{
        private Account account;

        DeleteAccountRunnable(Account account){
            this.account = account;
        }

        @Override
        public void run() {
            try {
                // This is a blocking call, so it has to run off the UI thread, and true asks
                // AccountManager to notify on an auth failure. Each of the three caught exceptions
                // keeps the account and reports the error. A null token ends the run with no
                // further step.
                final String hash = mAccountManager.blockingGetAuthToken(account, "token_type_full_access", true);
                if (hash != null) {
                    // The session may not be set up yet on this screen, so it is initialized from
                    // the base URL stored in the account's user data.
                    if (!Session.getInstance().isInitialized()) {
                        String baseUrl = mAccountManager.getUserData(account, "key_base_url_extra");
                        Session.getInstance().initSession(MapUtils.getServerSdkUrl(getActivity(), baseUrl));
                    }

                    // The account is removed from AccountManager only after this call succeeds or
                    // fails with a null error. While the fragment is resumed, that removal fires
                    // the update listener.
                    Session.getInstance().updateToken("delete", hash, new ResponseHandler() {
                        @Override
                        public void onSuccess(String response) {
                            super.onSuccess(response);
                            mAccountManager.removeAccount(account, null, null);
                        }

                        @Override
                        public void onFailure(int statusCode, Throwable error) {
                            super.onFailure(statusCode, error);
                            // A non-null error keeps the account.
                            if (error != null) {
                                showDeleteError();
                            } else {
                                mAccountManager.removeAccount(account, null, null);
                            }
                        }
                    });
                }
            } catch (OperationCanceledException e) {
                e.printStackTrace();
                showDeleteError();
            } catch (IOException e) {
                e.printStackTrace();
                showDeleteError();
            } catch (AuthenticatorException e) {
                e.printStackTrace();
                showDeleteError();
            }
        }

        private void showDeleteError() {
            // The account is kept. The toast names it, and the list is rebuilt from AccountManager
            // so the swiped row comes back.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    UIUtils.showToast(mActivity, getString(R.string.error_delete_account, account.name));
                    mAccountsUpdateListener.onAccountsUpdated(mAccountManager.getAccountsByType(mAccountType));
                }
            });
        }
    }

}

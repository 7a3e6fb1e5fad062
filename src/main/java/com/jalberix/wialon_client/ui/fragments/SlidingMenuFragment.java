/*
 * Provides the app's side menu: a header with the current user's name above a list whose rows
 * either start an action (dashboard app, custom link, feedback, help, map) or swap the main
 * content to one of four fragments. Rows not claimed by the adapter's special indices index the
 * nested class table. Their fragments are reused by tag from the fragment manager, or created
 * fresh and registered with MainActivity as session listeners. The host calls
 * updateSelectedPosition to keep the checked row in step with the shown fragment. Session changes
 * arrive through onNewSession, which refreshes the user name and the notification counts.
 */
package com.jalberix.wialon_client.ui.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.jalberix.faq.presenter.FaqActivity;
import com.jalberix.wialon_client.BuildConfig;
import com.jalberix.wialon_client.R;
import com.jalberix.wialon_client.WialonApp;
import com.jalberix.wialon_client.analytics.Analytics;
import com.jalberix.wialon_client.ui.MainActivity;
import com.jalberix.wialon_client.ui.adapters.SlidingMenuAdapter;
import com.jalberix.wialon_client.ui.fragments.base.BaseFragment;
import com.jalberix.wialon_client.ui.fragments.base.BaseMapFragment;
import com.jalberix.wialon_client.utils.SessionHandler;
import com.jalberix.wialon_client.utils.UIUtils;
import com.wialon.core.Session;
import com.wialon.item.User;
import com.wialon.remote.handlers.ResponseHandler;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class SlidingMenuFragment extends BaseFragment implements SessionHandler {

    /**
     * Row to check once the list exists, stored by updateSelectedPosition when it runs before
     * onCreateView; -1 means none.
     */
    private int initialSelectedIndex = -1;
    private TextView mUserNameTextView;
    private SlidingMenuAdapter mAdapter;
    private ListView mMenuList;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_sliding_menu, container, false);
        // The session may have no user yet, so the name is set only when one exists; onNewSession
        // fills it in later.
        User currUser = Session.getInstance().getCurrUser();
        mUserNameTextView = (TextView) rootView.findViewById(R.id.user_name);
        if (currUser != null) {
            mUserNameTextView.setText(currUser.getName());
        }
        mMenuList = (ListView) rootView.findViewById(R.id.menu_list);
        mMenuList.setAdapter(mAdapter = new SlidingMenuAdapter(getActivity()));
        mMenuList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View clickedView, int position, long id) {
                // The adapter's special rows are tested first and each returns early, so only the
                // remaining positions reach the fragment switch below.
                if (position == mAdapter.getDashboardIndex()) {
                    // Start Dashboard app.
                    getAnalytics().onSidebarEvent(Analytics.SidebarParam.DASHBOARD);
                    startDashboard();
                    return;
                } else if (position == mAdapter.getCustomItemIndex()) {
                    // Open the custom menu item.
                    startCustomItem();
                    return;
                } else if (position == mAdapter.getFeedBackIndex()) {
                    // Send feedback.
                    getAnalytics().onSidebarEvent(Analytics.SidebarParam.CONTACTS);
                    sendFeedback();
                    return;
                } else if (position == mAdapter.getHelpIndex()) {
                    // Open help page.
                    openHelpUrl();
                    return;
                }
                else if(position == 1){
                    getAnalytics().onSidebarEvent(Analytics.SidebarParam.MAP);
                    ((MainActivity)mActivity).switchToMapWithAllUnits(null);
                    return;
                }

                Activity activity = getActivity();
                Fragment newFragment = getMenuFragmentByPos(position);
                getAnalytics().onSidebarEvent(determineParamByFragment(newFragment));
                // Arguments are replaced only for a fragment not yet attached, so a reused
                // fragment keeps its Bundle and the title it got when first opened.
                if (!newFragment.isDetached() && !newFragment.isAdded()) {
                    String title = parent.getAdapter().getItem(position).toString();
                    Bundle args = new Bundle();
                    args.putString("header_title_text", title);
                    newFragment.setArguments(args);
                }

                // Clearing the header type and resetting the unit id to -1 makes a reused fragment
                // open in its plain menu state rather than one left by an earlier navigation.
                if (newFragment.getArguments().get("key_header_type") != null) {
                    newFragment.getArguments().putString("key_header_type", null);
                }

                if (newFragment.getArguments().get("unit_id_key") != null) {
                    newFragment.getArguments().putLong("unit_id_key", -1);
                }

                if (activity != null && activity instanceof MainActivity) {
                    // Map fragments go through switchToMapWithAllUnits, like position 1; all
                    // others are shown with switchContent.
                    if(newFragment instanceof BaseMapFragment){
                        ((MainActivity)activity).switchToMapWithAllUnits(null);
                    }
                    else{
                        ((MainActivity) activity).switchContent(newFragment);
                    }
                    // Runs the queued fragment transaction at once, so the new content is in place
                    // when the click handler returns.
                    mActivity.getFragmentManager().executePendingTransactions();
                }
            }
        });
        // Applies a selection that updateSelectedPosition saved before the list existed.
        if (initialSelectedIndex != -1) {
            mMenuList.setItemChecked(initialSelectedIndex, true);
        }
        return rootView;
    }

    /**
     * Maps a menu fragment to its analytics parameter; the map case compares the exact configured
     * class, not a subclass, and any other type yields null.
     */
    private Analytics.SidebarParam determineParamByFragment(Fragment fragment){
        if(fragment instanceof UnitsFragment){
            return Analytics.SidebarParam.UNITS;
        } else if(fragment instanceof NotificationsFragment){
            return Analytics.SidebarParam.NOTIFICATIONS;
        } else if(fragment instanceof SettingsFragment){
            return Analytics.SidebarParam.SETTINGS;
        } else if(fragment.getClass().equals(WialonApp.getMapFragmentClass())){
            return Analytics.SidebarParam.MAP;
        }

        return null;
    }

    /**
     * Checks the row whose MenuFragments class equals the fragment's exact class, e.g. a
     * NotificationsFragment checks row 2. With no list yet the index is saved for onCreateView,
     * and a null or non-menu fragment leaves no row checked.
     */
    public void updateSelectedPosition(Fragment fragment) {
        initialSelectedIndex = -1;
        if (mMenuList != null) {
            mMenuList.clearChoices();
        }
        for (int i = 0; i < MenuFragments.classes.length; i++) {
            if (fragment != null && fragment.getClass().equals(MenuFragments.classes[i])) {
                if (mMenuList != null) {
                    mMenuList.setItemChecked(i, true);
                } else {
                    initialSelectedIndex = i;
                }
                break;
            }
        }
    }

    /**
     * Skipped when the view has not been created or the fragment is not attached. The adapter
     * update is posted with runOnUiThread, so callers on other threads can use it.
     */
    public void refreshNotificationCount(){
        if(mAdapter != null && isAdded()){
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mAdapter.refreshNotificationCount();
                }
            });
        }
    }

    /**
     * Reuses the fragment the manager already holds under the class name as its tag. A new
     * instance that implements SessionHandler is registered with MainActivity so it also receives
     * onNewSession.
     */
    private Fragment getMenuFragmentByPos(int position) {
        Fragment fragment = getFragmentManager().findFragmentByTag(MenuFragments.classes[position].getName());
        if (fragment == null) {
            fragment = MenuFragments.getNewFragmentByPosition(position);
            if (fragment instanceof SessionHandler) {
                Activity activity = getActivity();
                if (activity != null && activity instanceof MainActivity) {
                    ((MainActivity) activity).addSessionHandler((SessionHandler) fragment);
                }
            }
        }
        return fragment;
    }

    @Override
    public void onNewSession() {
        // The name is only updated once the view exists and the fragment is attached, but the
        // notification refresh below still runs and does its own check.
        if (isAdded() && mUserNameTextView != null) {
            final User currUser = Session.getInstance().getCurrUser();
            if (currUser != null) {
                mUserNameTextView.setText(currUser.getName());
            }
        }
        refreshNotificationCount();
    }

    /**
     * Opens the custom menu entry described by a JSON object with type and link fields; a parse
     * failure is only printed and nothing opens.
     */
    public void startCustomItem() {
        if (mActivity == null) {
            return;
        }

        try {
            // Parse the custom item description.
            JSONObject customButtonJson = new JSONObject("");
            if (customButtonJson.has("type") && customButtonJson.optString("type") != null &&
                    customButtonJson.has("link") && customButtonJson.optString("link") != null) {
                String type = customButtonJson.optString("type");
                String link = customButtonJson.optString("link");
                // For app, the installed package named by link is launched; if the package manager
                // has no launch intent for it, its store page opens through a market URI instead.
                if (type.equals("app")) {
                    /*
                    String link must be set to application package name like for example
                    "com.android.vending".
                    */
                    PackageManager manager = mActivity.getPackageManager();
                    Intent intent = manager.getLaunchIntentForPackage(link);
                    if (intent != null) {
                        startActivity(intent);
                    } else {
                        Intent i = new Intent(Intent.ACTION_VIEW);
                        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        i.setData(Uri.parse("market://details?id=" + link));
                        startActivity(i);
                    }
                } else if (type.equals("web")) {
                    // String link must be set to a web address.
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
                    startActivity(browserIntent);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens the dashboard companion app with an auth hash from the session, or sends the user to
     * its store page when the app is missing or too old.
     */
    public void startDashboard() {
        if (mActivity == null) {
            return;
        }

        // Stays 0 when the package is not installed, because NameNotFoundException is caught, so 0
        // > 11 fails and the store branch runs; an installed version code of 12 passes.
        int versionCode = 0;
        try {
            versionCode = mActivity.getPackageManager().getPackageInfo(
                    "com.jalberix.dashboard", 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        if (versionCode > 11) {
            final Intent intent = mActivity.getPackageManager().
                    getLaunchIntentForPackage("com.jalberix.dashboard");
            // NEW_TASK together with CLEAR_TASK starts the dashboard in a fresh task, dropping any
            // activities it already had.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            // The hash is requested asynchronously. Both callbacks switch to the UI thread before
            // starting the activity, and on failure the dashboard still opens, only without the
            // login extras.
            Session.getInstance().createAuthHash(new ResponseHandler() {
                @Override
                public void onSuccess(final String response) {
                    super.onSuccess(response);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            intent.putExtra("wialon_auth_hash_key", response);
                            intent.putExtra("wialon_auth_hash_login_key", Session.getInstance().getCurrUser().getName());
                            startActivity(intent);
                        }
                    });
                }

                @Override
                public void onFailure(int errorCode, Throwable e) {
                    super.onFailure(errorCode, e);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            startActivity(intent);
                        }
                    });
                }
            });
        } else {
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            i.setData(Uri.parse("market://details?id=com.jalberix.dashboard"));
            startActivity(i);
        }
    }

    /**
     * Fixed table of the four menu fragments. The class at index i and the instance made by case i
     * must match, because getMenuFragmentByPos looks up tags by the class and creates by the
     * switch, and updateSelectedPosition checks row i.
     */
    private static class MenuFragments   {
        /**
         * Index 1 holds whatever map fragment class WialonApp reports when this nested class is
         * initialized.
         */
        public static Class[] classes = {UnitsFragment.class,
                WialonApp.getMapFragmentClass(), NotificationsFragment.class, SettingsFragment.class};

        public static Fragment getNewFragmentByPosition(int position) {
            switch (position) {
                case 0:
                    return new UnitsFragment();
                case 1:
                    return WialonApp.getMapFragment();
                case 2:
                    return new NotificationsFragment();
                case 3:
                    return new SettingsFragment();
                default:
                    // Positions outside 0 to 3 yield null.
                    return null;
            }
        }
    }

    /**
     * Builds a diagnostic report of app version, package, OS, device, user and server. The app's
     * own package opens an FAQ screen with a bug-report template; any other package composes an
     * email.
     */
    private void sendFeedback() {
        String title = getString(R.string.app_name) + " for Android";
        // These defaults are kept if the package lookup throws, and an empty package name then
        // falls through to the email branch.
        String version = "unknown version";
        String packageName = "";
        try {
            packageName = getActivity().getPackageName();
            PackageInfo pi = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
            version = pi.versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }

        StringBuilder extraText = new StringBuilder();
        extraText.append("\n\n");
        if(packageName.equals("com.jalberix.wialon_client")) {
            String currentLanguage = Locale.getDefault().getLanguage();
            // Only es and ru have their own help pages; any other language, e.g. de, uses en.
            if (!currentLanguage.equals("es") && !currentLanguage.equals("ru")) {
                currentLanguage = "en";
            }

            String url = String.format("https://docs.example/%s/hosting/mobile/mobile0/mobile0", currentLanguage);
            String email = "support@example.com";
            String subject = getString(R.string.app_name) + " Android";
            extraText.append(getString(R.string.feedback_when_i_do_the_following));
            extraText.append("\n");
            extraText.append("1.\n");
            extraText.append("2.\n");
            extraText.append("3.\n\n");
            extraText.append(getString(R.string.feedback_app_behaves_like_this));
            extraText.append("\n\n");
            extraText.append(getString(R.string.feedback_expected_app_behaviour));
            extraText.append("\n\n");
            extraText.append("\n\nApplication - ");
            extraText.append(getString(R.string.app_name));
            extraText.append(" ");
            extraText.append(version);
            extraText.append(" ");
            extraText.append(getActivity().getPackageName());
            extraText.append("\n\nAndroid version - ");
            extraText.append(Build.VERSION.RELEASE);
            extraText.append("(");
            extraText.append(Build.VERSION.SDK_INT);
            extraText.append(")");
            extraText.append("\n\nDevice - ");
            extraText.append(Build.MANUFACTURER);
            extraText.append(" ");
            extraText.append(Build.MODEL);
            extraText.append(" ");
            extraText.append(Build.DEVICE);
            User currUser = Session.getInstance().getCurrUser();
            if (currUser != null) {
                extraText.append("\n\nUser name - ");
                extraText.append(currUser.getName());
            }
            extraText.append("\n\nServer API and version - ");
            // The base URL is reported with every match of that literal masked by #, using a
            // regular-expression replace.
            extraText.append(Session.getInstance().getBaseUrl().replaceAll("wialon", "######"));
            extraText.append("(");
            extraText.append(Session.getInstance().getAjaxVersion());
            extraText.append(")");
            extraText.append("\n\n");
            FaqActivity.Companion.startActivity(getActivity(), url, email, subject, extraText.toString());
        }
        else {
            String email = "help@example.com";
            extraText.append("\n\nApplication - ");
            extraText.append(getString(R.string.app_name));
            extraText.append(" ");
            extraText.append(version);
            extraText.append(" ");
            extraText.append(getActivity().getPackageName());
            extraText.append("\n\nAndroid version - ");
            extraText.append(Build.VERSION.RELEASE);
            extraText.append("(");
            extraText.append(Build.VERSION.SDK_INT);
            extraText.append(")");
            extraText.append("\n\nDevice - ");
            extraText.append(Build.MANUFACTURER);
            extraText.append(" ");
            extraText.append(Build.MODEL);
            extraText.append(" ");
            extraText.append(Build.DEVICE);
            User currUser = Session.getInstance().getCurrUser();
            if (currUser != null) {
                extraText.append("\n\nUser name - ");
                extraText.append(currUser.getName());
            }
            extraText.append("\n\nServer API and version - ");
            extraText.append(Session.getInstance().getBaseUrl().replaceAll("wialon", "######"));
            extraText.append("(");
            extraText.append(Session.getInstance().getAjaxVersion());
            extraText.append(")");
            extraText.append("\n\n");

            // SENDTO with a mailto URI limits the chooser to email apps. Subject and body are
            // URI-encoded, and the subject reads the app name, for Android, a colon and the
            // version.
            Intent intent = new Intent(Intent.ACTION_SENDTO);
            intent.setData(Uri.parse("mailto:"
                    + Uri.encode(email) + "?subject="
                    + Uri.encode(title + ": " + version) + "&body="
                    + Uri.encode(extraText.toString())));
            try {
                startActivity(Intent.createChooser(intent, getString(R.string.feedback)));
            } catch (ActivityNotFoundException rex) {
                UIUtils.showToast(getActivity(), getString(R.string.no_email_client_installed));
            }
        }
    }

    /**
     * Opens the build-configured help address in a browser; any failure to start it is only
     * printed.
     */
    private void openHelpUrl() {
        try {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(BuildConfig.HELP_URL));
            startActivity(browserIntent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}

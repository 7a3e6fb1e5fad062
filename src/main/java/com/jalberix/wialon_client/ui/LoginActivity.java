/*
 * Starts the app's sign-in flow. It optionally shows an intro, then a splash logo, and then
 * restores a Wialon session from an auth hash passed in the intent or from a token taken from an
 * Android account. Two runnables move the logo up to show the login fragment and back down to hide
 * it; they are posted from server and account failures. A successful login runs a static
 * post-login setup inside one remote batch. That setup loads the locale dictionary, geocoding
 * options, measure units and data subscriptions, and then the activity opens MainActivity and
 * finishes.
 */
package com.jalberix.wialon_client.ui;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewTreeObserver;

import com.crashlytics.android.Crashlytics;
import com.google.gson.JsonArray;
import com.google.gson.JsonPrimitive;
import com.google.gson.reflect.TypeToken;
import com.jalberix.internal.oauth_android.WialonAccountGeneral;
import com.jalberix.intro.IntroView;
import com.jalberix.wialon_client.BuildConfig;
import com.jalberix.wialon_client.R;
import com.jalberix.wialon_client.ui.fragments.LoginFragment;
import com.jalberix.wialon_client.ui.fragments.SplashFragment;
import com.jalberix.wialon_client.utils.AddressUtils;
import com.jalberix.wialon_client.utils.LocalSettings;
import com.jalberix.wialon_client.utils.MemoryCache;
import com.jalberix.wialon_client.utils.MonitoringUnitsUtils;
import com.jalberix.wialon_client.utils.TimeUtils;
import com.jalberix.wialon_client.utils.UIUtils;
import com.jalberix.wialon_client.utils.UnitUtils;
import com.jalberix.wialon_client.utils.maps.MapUtils;
import com.wialon.core.Session;
import com.wialon.extra.UpdateSpec;
import com.wialon.item.Item;
import com.wialon.item.Unit;
import com.wialon.item.User;
import com.wialon.remote.RemoteHttpClient;
import com.wialon.remote.handlers.ResponseHandler;
import com.wialon.util.DateTime;
import com.wialon.util.Gis;

import io.fabric.sdk.android.Fabric;
import io.sentry.Sentry;
import io.sentry.event.UserBuilder;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class LoginActivity extends Activity {
    /**
     * Intent extra key. When true, the login fragment appears without the fade animation, the logo
     * moves with zero duration, and the delayed show in login(Bundle) fires at once.
     */
    static final String SKIP_SPLASH = "skip_splash";
    /**
     * Static because the static doPostLoginInitialization reads it for the renderer density, so
     * that method relies on onCreate having run at least once.
     */
    private static float mDensity;
    private AccountManager mAccountManager;
    private String mAccountType;
    /**
     * Set only from the "wialon_auth_hash_key" intent extra. While it is non-null, both
     * login(Account, ResponseHandler) and loginToken log in by hash instead of by token.
     */
    private String authHash;
    /**
     * Holds the bundle given to onCreate while the intro is visible, so the intro's finish button
     * can pass the same state to login(Bundle) later.
     */
    private Bundle tmpSavedInstanceState;
    /**
     * Created in onCreate and set to null in onDestroy; some callbacks copy or null-check it
     * before posting.
     */
    private Handler mHandler;
    /**
     * The tag lookup keeps this idempotent: it is posted from several failure paths, but it only
     * adds one LoginFragment and starts one logo move.
     */
    private Runnable mShowLogin = new Runnable() {
        @Override
        public void run() {
            if (getFragmentManager().findFragmentByTag(LoginFragment.class.getName())==null) {

                Fragment frag = new LoginFragment();
                Bundle args = new Bundle();
                frag.setArguments(args);
                FragmentTransaction ft = getFragmentManager().beginTransaction();

                Intent intent = getIntent();
                //add animation only when we show login with animation;
                int duration = 0;
                if(!intent.getBooleanExtra(SKIP_SPLASH, false)){
                    ft.setCustomAnimations(R.animator.fragment_fade_in, 0);
                }
                ft.replace(R.id.login_container, frag, LoginFragment.class.getName()).commitAllowingStateLoss();
                final View linkFrom = findViewById(R.id.logo_after_anim);
                final View linkTo = findViewById(R.id.splash_logo_container);
                // Top position that centres the logo on logo_after_anim. For example, top 100 and
                // bottom 200 give a centre of 150, and a logo 80 high gives y = 150 - 40 = 110.
                float y = (linkFrom.getTop()+linkFrom.getBottom())/2.0f - linkTo.getHeight()/2.0f;
                if(!getIntent().getBooleanExtra(SKIP_SPLASH, false)){
                    duration = getResources().getInteger(R.integer.login_anim_duration_ms);
                }

                // A zero result is treated as "not laid out yet". The position is recomputed on
                // the next global layout, and the listener removes itself so the animation runs
                // only once. The removal method name differs below API 16.
                if(y==0){

                    // Copied into a final local so the anonymous listener can read it.
                    final int finalDuration = duration;
                    linkTo.getViewTreeObserver().addOnGlobalLayoutListener( new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            float y = (linkFrom.getTop()+linkFrom.getBottom())/2.0f - linkTo.getHeight()/2.0f;
                            linkTo.animate().setDuration(finalDuration).y(y).scaleX(0.7f).scaleY(0.7f).start();
                            if (Build.VERSION.SDK_INT < 16) {
                                linkTo.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                            } else {
                                linkTo.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            }
                        }
                    });

                }else{
                    linkTo.animate().setDuration(duration).y(y).scaleX(0.7f).scaleY(0.7f).start();
                }
            }
        }
    };
    /**
     * Reverses mShowLogin. It fades the fragment out, moves the logo back to full scale in the
     * centre of linear_container, and fades the add-account button in from alpha 0. It does
     * nothing when no LoginFragment is attached.
     */
    private Runnable mHideLogin = new Runnable() {
        @Override
        public void run() {
            FragmentManager fmgr = getFragmentManager();
            Fragment fragment = fmgr
                    .findFragmentByTag(LoginFragment.class.getName());
            if (fragment != null && fragment instanceof LoginFragment) {
                FragmentTransaction ft = fmgr.beginTransaction();
                ft.setCustomAnimations(0, R.animator.fragment_fade_out);
                ft.remove(fragment).commitAllowingStateLoss();
                View linkTo = findViewById(R.id.splash_logo_container);
                View linkFrom = findViewById(R.id.linear_container);
                // Centres the logo vertically. For example, a container 1000 high and a logo 200
                // high give y = 500 - 100 = 400.
                float y = linkFrom.getHeight()/2.0f-linkTo.getHeight()/2.0f;
                linkTo.animate().setDuration(getResources().getInteger(R.integer.login_anim_duration_ms)).y(y).scaleX(1.0f).scaleY(1.0f).start();

                View linkToGone2 = findViewById(R.id.add_account);
                linkToGone2.setAlpha(0);
                linkToGone2.setVisibility(View.VISIBLE);
                linkToGone2.animate().setDuration(getResources().getInteger(R.integer.login_anim_duration_ms)).alpha(1.0f).start();
            }
        }
    };
    private IntroView introView;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // An ArrayIndexOutOfBoundsException thrown here is only printed, and setup continues with
        // the layout and fields below.
        try {
            super.onCreate(savedInstanceState);
        } catch (ArrayIndexOutOfBoundsException ex) {
            ex.printStackTrace();
        }
        setContentView(R.layout.activity_login);
        mHandler = new Handler();
        mDensity = getResources().getDisplayMetrics().density;
        mAccountManager = AccountManager.get(this);
        mAccountType = getString(R.string.wialon_account_type);
        // A session that already has an id is logged out first, so the login below starts fresh.
        // The empty handler ignores the result.
        if(Session.getInstance().getId() != null){
            Session.getInstance().logout(new ResponseHandler() {});
        }

        // The intro comes first while it is enabled and not yet finished; its finish button starts
        // the login with the state kept here.
        boolean showIntro = BuildConfig.TUTORIAL_ENABLED && LocalSettings.isShowIntro(this);
        UIUtils.setVisibility(showIntro, findViewById(R.id.introContainer));
        UIUtils.setVisibility(!showIntro, findViewById(R.id.loginContainer));
        if (showIntro) {
            tmpSavedInstanceState = savedInstanceState;
            initIntroView();
        } else {
            login(savedInstanceState);
        }
    }

    /**
     * Does nothing when a saved bundle exists, so a recreated activity does not restart the splash
     * or the login. Otherwise it tries sources in order: the intent's auth hash, then the active
     * app account, then a delayed login screen when accounts exist but none is active, and
     * finally, with no accounts, just the add-account button.
     */
    private void login(Bundle savedInstanceState) {
        if (savedInstanceState == null) {

            getFragmentManager().beginTransaction().add(R.id.splash_logo_container, new SplashFragment()).commitAllowingStateLoss();
            // Any failure of the automatic login falls back to showing the login fragment.
            ResponseHandler handler = new ResponseHandler() {
                @Override
                public void onFailure(int errorCode, Throwable e) {
                    super.onFailure(errorCode, e);
                    mHandler.post(mShowLogin);
                }
            };
            if(getIntent().getStringExtra("wialon_auth_hash_key") != null ){
                authHash = getIntent().getStringExtra("wialon_auth_hash_key");
                login(null, handler);
            }else {
                Account[] accounts = mAccountManager
                        .getAccountsByType(mAccountType);
                if (accounts != null && accounts.length > 0) {
                    Account account = WialonAccountGeneral.getAppActiveAccount(this,
                            mAccountType);
                    if (account != null) {
                        login(account, handler);
                    } else {
                        // The delay equals the logo animation time, so the splash finishes before
                        // the login screen slides in, unless SKIP_SPLASH is set.
                        mHandler.postDelayed(
                                mShowLogin,
                                getIntent().getBooleanExtra(SKIP_SPLASH, false) ? 0
                                        : getResources().getInteger(
                                        R.integer.login_anim_duration_ms));
                    }
                } else {
                    // With no accounts, no login fragment is added and only the add-account button
                    // is shown.
                    View tmp = findViewById(R.id.add_account);
                    tmp.setVisibility(View.VISIBLE);
                }
            }

        }
    }

    /**
     * The three string arrays are passed to the intro view as parallel lists. The finish listener
     * later switches to the login container.
     */
    private void initIntroView() {
        introView = (IntroView) findViewById(R.id.introView);

        final String[] slides = getResources().getStringArray(R.array.slides);
        final String[] tutorialTitles = getResources().getStringArray(R.array.tutorial_titles);
        final String[] tutorialBodies = getResources().getStringArray(R.array.tutorial_bodies);
        final String skipButtonText = getString(R.string.skip);
        final String doneButtonText = getString(R.string.done);
        final int textColor = getResources().getColor(R.color.tutorial_view_text_color);
        introView.setData(slides, tutorialTitles, tutorialBodies, skipButtonText, doneButtonText, textColor, new FinishButtonClickListener());

        introView.setTopButtonTextColor(textColor);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // introView stays null when the intro was not shown, so the lifecycle call is forwarded
        // only when it exists.
        if(introView != null) {
            introView.onStart();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mAccountManager != null) {
            Account[] accounts = mAccountManager.getAccountsByType(mAccountType);
            // When this account type has no accounts left, the login fragment is hidden and the
            // add-account button returns.
            if(accounts.length == 0){
                goToFirstScreen();
            }
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mHandler != null ) {
            // Drops pending show/hide runnables so they cannot touch views after destroy. Setting
            // the field to null lets later callbacks detect the destroyed state.
            mHandler.removeCallbacksAndMessages(null);
            mHandler = null;
        }
    }

    /**
     * Without a hash, it asks AccountManager for a full-access token for the account, and
     * TokenCallback continues with loginToken. With a hash, it initialises the session only if
     * needed, using the account's stored base URL extra when an account is given (null from the
     * intent path), and then logs in by hash.
     */
    public void login(final Account account, final ResponseHandler handler) {
        if (authHash == null) {
            Bundle options = new Bundle();
            // Passing the activity lets AccountManager start the authenticator's own screen if it
            // needs to prompt the user.
            mAccountManager.getAuthToken(
                    account, "token_type_full_access",
                    options, this, new TokenCallback(handler), null);
        } else {
            if (!Session.getInstance().isInitialized()) {
                String baseUrlExtra = null;
                if (account != null) {
                    baseUrlExtra = mAccountManager.getUserData(account,
                            "key_base_url_extra");
                }
                Session.getInstance().initSession(
                        MapUtils.getServerSdkUrl(this, baseUrlExtra));
            }

            Session.getInstance().loginAuthHash(authHash,
                    new LoginHandler(null, handler));
        }
    }

    /**
     * Checks the network before starting. For a non-empty name, it passes that name and the
     * matching account's stored base URL to the authenticator and clears the app's active account.
     * The result goes to a TokenCallback marked as new, so the login fragment is forced to show
     * progress for that account.
     */
    public void addAccount(String userName) {
        if (!isNetworkAvailable(this)) {
            UIUtils.showErrorDialog(this, R.string.no_connection);
            return;
        }
        AccountManager am = AccountManager.get(this);
        Bundle options = new Bundle();
        options.putString("key_package_extra",
                getPackageName());
        if (userName != null && !userName.isEmpty()) {
            options.putString("key_exists_user", userName);
            // Searches accounts of every type; the first account whose name matches wins.
            for (Account account : am.getAccounts()) {
                if (account.name.equals(userName)) {
                    try {
                        options.putString(
                                "key_base_url_extra", am
                                        .getUserData(account,
                                                "key_base_url_extra"));
                        WialonAccountGeneral.removeAppActiveAccount(this,
                                mAccountType, null);
                    } catch (SecurityException e) {
                        e.printStackTrace();
                    }
                    break;
                }
            }
        }
        am.addAccount(mAccountType,
                "token_type_full_access", null,
                options, this, new TokenCallback(null, true), null);
    }

    /**
     * View-argument overload for a layout click handler. The empty name skips the existing-user
     * options.
     */
    public void addAccount(View view) {
        addAccount("");
    }

    public void goToFirstScreen(){
        // Needs mHandler; onResume calls this only after onCreate has created it.
        mHandler.post(mHideLogin);
    }

    /**
     * Static setup run after each successful login. Every remote call made between startBatch and
     * finishBatch is queued into one batch, and the given handler receives the batch result. It
     * resets per-login caches, loads the locale dictionary, applies geocoding and measure
     * settings, and subscribes to units and to the user's mobile app data.
     */
    public static void doPostLoginInitialization(final ResponseHandler handler) {
        RemoteHttpClient.getInstance().startBatch();
        final JsonArray monitoringUnitIdsArray = MonitoringUnitsUtils.getMonitoringUnitsArray();
        final User user = Session.getInstance().getCurrUser();
        TimeUtils.resetCalendar();
        // Cached unit flags and the icon alert flag are reset so that values from a previous login
        // are not reused.
        MemoryCache.unitInfoFlags = -1;
        MemoryCache.mapRestrictIconsAlertWasShown = false;
        if (user != null) {

            //update dictionary
            user.getLocale(new ResponseHandler() {
                @Override
                public void onSuccess(String data) {
                    super.onSuccess(data);
                    // A TypeToken carries the generic Map<String, String> type to Gson, so the
                    // dictionary JSON becomes a string map.
                    Type keyValueStringString = new TypeToken<Map<String, String>>(){}.getType();
                    MemoryCache.locale = Session.getInstance().getGson().fromJson(data, keyValueStringString);
                }
            });

            AddressUtils.cleanAddressesCache();
            try {
                TimeUtils.resetCalendar();
            } catch (Exception e) {
                e.printStackTrace();
            }

            // The default flags are set first, so they stay when us_addr_fmt is absent or does not
            // have three parts. city_radius and dist_from_unit are not reset here.
            int flags = Gis.getLevelFlags(4, 5, 3, 0, 0);
            Gis.geocodingParams.flags = flags;
            // address format: "<flags>_<city radius>_<distance from unit>"
            String us_addr_fmt = user.getCustomProperty("us_addr_fmt", "");
            if (!TextUtils.isEmpty(us_addr_fmt)) {
                String[] values = us_addr_fmt.split("_");
                // Only a three-part value is applied. For example, "5_10.5_2" gives flags 5, city
                // radius 10.5 and distance 2.0. If a number fails to parse, the values parsed
                // before it stay and the values not yet parsed keep their previous values.
                if (values.length == 3) {
                    String sCityRadius = values[1];
                    String sDistFromUnit = values[2];
                    try {
                        int flag = Integer.valueOf(values[0]);
                        Gis.geocodingParams.flags = flag;
                        Gis.geocodingParams.city_radius = Double.valueOf(sCityRadius);
                        Gis.geocodingParams.dist_from_unit = Double.valueOf(sDistFromUnit);
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                }
            }

            /* Measure units */
            MemoryCache.userMeasure = user.getMeasureUnits();
            if(Session.getInstance().getRenderer() != null) {
                // The renderer locale is only updated when a renderer exists; the density comes
                // from the static mDensity.
                Session.getInstance().getRenderer().setLocale(DateTime.getTimezoneOffset(), Locale.getDefault().getLanguage(), MapUtils.getDensityConstant(mDensity), new ResponseHandler() {});
            }
            boolean isGeofencesOn = false;
            if (Session.getInstance().getCurrUser()!= null) {
                // Geofences are turned on only when the user property m_ge is exactly "1"; a
                // missing property defaults to "0".
                String mge = Session.getInstance().getCurrUser().getCustomProperty("m_ge", "0");
                isGeofencesOn =  mge.equals("1");
            }
            if(isGeofencesOn){
                UnitUtils.createGeofencesLayer(new ResponseHandler(){});
            }

        }
        updateUnitsDataFlagsValue();

        // Chooses the unit subscription. With no stored monitoring list (null), it subscribes by
        // type to avl_unit items, capped at 100. With a non-empty list, it subscribes to those
        // ids. With an empty list, type and data stay unset.
        UpdateSpec monitoringUnitSpec = new UpdateSpec();
        monitoringUnitSpec.setMode(1);
        if (monitoringUnitIdsArray == null) {
            monitoringUnitSpec.setType("type");
            monitoringUnitSpec.setData(Item.ItemType.avl_unit);
            monitoringUnitSpec.setMaxItems(100);
        } else if (monitoringUnitIdsArray.size() > 0) {
            monitoringUnitSpec.setType("col");
            monitoringUnitSpec.setData(monitoringUnitIdsArray);
        }
        monitoringUnitSpec.setFlags(MemoryCache.unitsUpdateDataFlags);

        UpdateSpec appSpec = new UpdateSpec();
        JsonArray users = new JsonArray();
        users.add(new JsonPrimitive(user.getId()));
        appSpec.setData(users);
        appSpec.setFlags(User.dataFlag.mobileApps.getValue());
        appSpec.setType("col");
        appSpec.setMode(1);

        // Both specs are sent only when the unit spec got a type and data. With an empty
        // monitoring list, neither the units nor the app data are subscribed.
        if (monitoringUnitSpec.getType() != null && monitoringUnitSpec.getData() != null)
            Session.getInstance().updateDataFlags(new UpdateSpec[]{monitoringUnitSpec, appSpec}, new ResponseHandler() {

                @Override
                public void onSuccess(String data) {
                    super.onSuccess(data);
                    // After a type-based subscription, the ids of all loaded units are saved as
                    // the monitoring list, so later logins take the id-collection branch.
                    if (monitoringUnitSpec.getType().equals("type") && monitoringUnitSpec.getData().equals(Item.ItemType.avl_unit)) {
                        Collection<Unit> myUnits = Session.getInstance().getItems(Unit.class);
                        List<Long> ids = new ArrayList<Long>();
                        if (myUnits != null) {
                            for (Unit tmp : myUnits) {
                                ids.add(tmp.getId());
                            }
                        }
                        MonitoringUnitsUtils.updateMonitoringUnitsUsersProperty(ids);
                    }
                }
            });
        // Sends every call queued since startBatch as one request and reports its result to the
        // handler.
        RemoteHttpClient.getInstance().finishBatch(handler, 30000);

    }

    private static void updateUnitsDataFlagsValue() {
    }

    /**
     * Unlike the hash path in login(Account, ResponseHandler), this always initialises the
     * session, using the account's base URL extra. A saved auth hash takes priority over the
     * token. With no network, the handler's failure is reported before the error dialog is shown.
     */
    public void loginToken(final String userName, final String token, final String extraUrl,
                           final ResponseHandler handler) {

        if (!isNetworkAvailable(this)) {
            handler.onFailure(4, null);
            UIUtils.showErrorDialog(this, R.string.no_connection);
            return;
        }
        final Session session = Session.getInstance();
        session.initSession(MapUtils.getServerSdkUrl(this, extraUrl));
        if (authHash != null) {
            session.loginAuthHash(authHash, new LoginHandler(userName, handler));
        } else {
            session.loginToken(token, "wialon_mobile_client",
                    "bg.farmtrack.farmtrackMobile", new LoginHandler(userName, handler));
        }
    }

    public static boolean isNetworkAvailable(Context ctx) {
        ConnectivityManager cm = (ConnectivityManager) ctx
                .getSystemService(Activity.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();
        // False when there is no active network or when that network is not connected.
        return ni != null && ni.isConnected();
    }

    /**
     * Receives AccountManager results from both getAuthToken and addAccount and turns the token
     * into a session login.
     */
    private class TokenCallback implements
            AccountManagerCallback<Bundle> {
        private boolean mIsNew = false;
        private ResponseHandler mCallback;

        public TokenCallback(ResponseHandler callback) {
            mCallback = callback;
        }

        public TokenCallback(ResponseHandler callback, boolean isNew) {
            this(callback);
            mIsNew = isNew;
        }

        @Override
        public void run(AccountManagerFuture<Bundle> future) {

            try {
                // getResult throws when the request was cancelled or the authenticator failed; the
                // catch block below handles this.
                Bundle result = future.getResult();
                String authToken = result
                        .getString(AccountManager.KEY_AUTHTOKEN);
                // Falls back to the "key_token_extra" entry. If both entries are missing, the
                // exception goes to the catch block below.
                if (authToken == null) {
                    authToken = result
                            .getString("key_token_extra");
                    if (authToken == null) {
                        throw new Exception("AuthToken is null");
                    }
                }
                String userName = result
                        .getString(AccountManager.KEY_ACCOUNT_NAME);
                final Account[] accounts = mAccountManager
                        .getAccountsByType(mAccountType);
                Account account = null;
                // Finds the account of this type that has the returned name. If none matches,
                // nothing further happens: no login and no error screen.
                for (Account a : accounts) {
                    if (a.name.equals(userName)) {
                        account = a;
                        break;
                    }
                }
                if (account != null) {
                    if (mIsNew) {
                        // A newly added account gets the login fragment with progress shown at
                        // that account's index in the list.
                        mHandler.post(new ForceShowLoginWithProgress(Arrays
                                .asList(accounts).indexOf(account)));
                    }
                    String baseUrlExtra = mAccountManager.getUserData(account,
                            "key_base_url_extra");
                    loginToken(userName, authToken, baseUrlExtra,
                            new ResponseHandler(mCallback) {
                                @Override
                                public void onFailure(int errorCode, Throwable e) {
                                    super.onFailure(errorCode, e);
                                    final Fragment fragment = LoginActivity.this
                                            .getFragmentManager()
                                            .findFragmentByTag(
                                                    LoginFragment.class.getName());
                                    if (fragment != null) {
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                ((LoginFragment) fragment).removeProgress();
                                            }
                                        });
                                    }
                                    Handler handler = mHandler;
                                    if (handler != null) {
                                        handler.post(mShowLogin);
                                    }
                                }
                            });
                }
            } catch (Exception e) {
                e.printStackTrace();
                // After an error, the login screen is shown only while accounts exist and the
                // activity is not destroyed. With no accounts, the add-account button stays.
                if (mAccountManager.getAccountsByType(mAccountType).length > 0 && mHandler != null) {
                    mHandler.post(mShowLogin);
                }
            }
        }
    }

    /**
     * Result handler for both token and hash logins, wrapping an outer callback. Success runs the
     * post-login setup and then opens MainActivity. Failure either restarts adding the account or
     * shows an error dialog.
     */
    private class LoginHandler extends ResponseHandler {

        String mUserName;

        public LoginHandler(String userName, ResponseHandler callBack) {
            super(callBack);
            mUserName = userName;
            // Records the name with Crashlytics when the handler is built, only if Fabric is
            // initialised. The name is null when it comes from the intent hash path.
            logUser();
        }

        private void logUser(){
            if(Fabric.isInitialized()){
                Crashlytics.setUserName(mUserName);
            }
        }

        @Override
        public void onSuccess(String data) {
            super.onSuccess(data);
            doPostLoginInitialization(new ResponseHandler() {
                @Override
                public void onSuccess(String data) {
                    super.onSuccess(data);
                    // Finishing and starting activities must run on the UI thread, and this
                    // callback may arrive elsewhere.
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            User user = Session.getInstance().getCurrUser();
                            if(user!=null) {
                                Sentry.getContext().setUser(new UserBuilder().setId(String.valueOf(user.getId()))
                                        .setUsername(user.getName())
                                        .setIpAddress(Session.getInstance().getBaseUrl())
                                        .setEmail(Session.getInstance().getAjaxVersion()).build());
                            }
                            // Returns RESULT_OK to a caller that started this for a result, then
                            // opens MainActivity. FLAG_ACTIVITY_CLEAR_TOP clears any activities
                            // above an existing MainActivity in the task, and the
                            // push-notification flag is forwarded.
                            setResult(RESULT_OK);
                            finish();
                            Intent intent = new Intent(LoginActivity.this, MainActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            if (getIntent().getBooleanExtra("push_notification_show", false)) {
                                intent.putExtra("push_notification_show", true);
                            }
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
                            UIUtils.showErrorDialog(LoginActivity.this, R.string.server_not_available);
                        }
                    });
                }
            });
        }

        @Override
        public void onFailure(final int errorCode, final Throwable e) {
            super.onFailure(errorCode, e);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // authorization error: re-add the account
                    if (errorCode == 8) {
                        // Restarts adding the account with the stored name and base URL; a null
                        // name adds a fresh account with no prefilled user.
                        addAccount(mUserName);
                        return;
                    }
                    // access error
                    int error = errorCode == 7 ? R.string.access_denied
                            : R.string.server_not_available;
                    UIUtils.showErrorDialog(LoginActivity.this, error);
                }
            });

        }
    }

    /**
     * Shows a login state with progress on one account entry. Without a fragment, it creates one
     * with the position as an argument, snaps the logo into place with zero duration, and hides
     * add-account while keeping its layout space. With an existing fragment, it only shows
     * progress at the position.
     */
    private class ForceShowLoginWithProgress implements Runnable {

        private int mPosition;

        public ForceShowLoginWithProgress(int index) {
            super();
            mPosition = index;
        }

        @Override
        public void run() {
            Fragment frag = getFragmentManager().findFragmentByTag(
                    LoginFragment.class.getName());
            if (frag == null) {
                frag = new LoginFragment();
                Bundle args = new Bundle();
                args.putInt("force_account_progress", mPosition);
                frag.setArguments(args);
                getFragmentManager()
                        .beginTransaction()
                        .replace(R.id.login_container, frag,
                                LoginFragment.class.getName())
                        .commitAllowingStateLoss();
                final View linkFrom = findViewById(R.id.logo_after_anim);
                final View linkTo = findViewById(R.id.splash_logo_container);
                float y = (linkFrom.getTop()+linkFrom.getBottom())/2.0f -
                        linkTo.getHeight()/2.0f;
                if(y==0){

                    linkTo.getViewTreeObserver().addOnGlobalLayoutListener( new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            float y = (linkFrom.getTop()+linkFrom.getBottom())/2.0f - linkTo.getHeight()/2.0f;
                            linkTo.animate().setDuration(0).y(y).scaleX(0.7f).scaleY(0.7f).start();
                            if (Build.VERSION.SDK_INT < 16) {
                                linkTo.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                            } else {
                                linkTo.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            }
                        }
                    });

                }else{
                    linkTo.animate().setDuration(0).y(y).scaleX(0.7f).scaleY(0.7f).start();
                }
                if ((findViewById(R.id.add_account)).getVisibility() == View.VISIBLE)
                    findViewById(R.id.add_account).setVisibility(View.INVISIBLE);
            } else {
                LoginFragment lf = ((LoginFragment) frag);
                lf.showProgress(mPosition);
            }
        }
    }
    private class FinishButtonClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            UIUtils.setVisibility(false, findViewById(R.id.introContainer));
            UIUtils.setVisibility(true, findViewById(R.id.loginContainer));

            // The intro is marked as seen so the next launch skips it, and login continues with
            // the bundle kept in onCreate.
            LocalSettings.setShowIntro(getApplicationContext(), false);
            login(tmpSavedInstanceState);
        }
    }
}

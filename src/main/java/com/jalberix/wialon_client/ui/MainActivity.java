/*
 * Runs the main screen of a Wialon session client, built from three regions: a sliding left menu,
 * a content container that swaps between units, notifications and map fragments, and a secondary
 * container holding an overlay menu, a front map layer and unit or notification previews.
 * Fragments are tagged with their class name, and most public methods find one by that tag and
 * forward a call to it. An invalid-session event triggers a token re-login from a stored account.
 * A successful re-login rebuilds the events service and notifies every registered SessionHandler.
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
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.google.android.gms.maps.model.LatLng;
import com.google.firebase.FirebaseApp;
import com.jalberix.internal.oauth_android.WialonAccountGeneral;
import com.jalberix.wialon_client.R;
import com.jalberix.wialon_client.WialonApp;
import com.jalberix.wialon_client.analytics.Analytics;
import com.jalberix.wialon_client.db.NotificationsDbHelper;
import com.jalberix.wialon_client.model.Event;
import com.jalberix.wialon_client.services.EventsService;
import com.jalberix.wialon_client.ui.adapters.ContentAdapter;
import com.jalberix.wialon_client.ui.adapters.TabListAdapter;
import com.jalberix.wialon_client.ui.fragments.FrontMapFragment;
import com.jalberix.wialon_client.ui.fragments.NotificationPreviewFragment;
import com.jalberix.wialon_client.ui.fragments.NotificationsFragment;
import com.jalberix.wialon_client.ui.fragments.SecondaryMenuFragment;
import com.jalberix.wialon_client.ui.fragments.SlidingMenuFragment;
import com.jalberix.wialon_client.ui.fragments.UnitPreviewFragment;
import com.jalberix.wialon_client.ui.fragments.UnitsFragment;
import com.jalberix.wialon_client.ui.fragments.base.BaseHeaderFragment;
import com.jalberix.wialon_client.ui.fragments.base.BaseMapFragment;
import com.jalberix.wialon_client.ui.fragments.dialogs.OkCancelDialogFragment;
import com.jalberix.wialon_client.ui.views.timeline.OnAttachEventListener;
import com.jalberix.wialon_client.ui.views.timeline.PopupEventEntity;
import com.jalberix.wialon_client.ui.views.timeline.TimelineFragment;
import com.jalberix.wialon_client.utils.LocalSettings;
import com.jalberix.wialon_client.utils.PushUtils;
import com.jalberix.wialon_client.utils.SessionHandler;
import com.jalberix.wialon_client.utils.UIUtils;
import com.jalberix.wialon_client.utils.Utils;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.wialon.core.EventHandler;
import com.wialon.core.Session;
import com.wialon.item.User;
import com.wialon.remote.handlers.ResponseHandler;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends AppCompatActivity {
	/**
	 * Intent extra with the name of the user who was current when this activity was created or
	 * last refreshed. restoreSession uses it to pick the account, and onNewIntent compares it with
	 * the session user to detect a change of user.
	 */
	private static final String WIALON_CUR_USER_KEY = "wialon_cur_user_key";
	/**
	 * Bundle key for whether the sliding menu was open. It is written in onSaveInstanceState and
	 * read in onRestoreInstanceState.
	 */
	private static final String MENU_IS_OPEN_KEY = "menu_is_open_key";

	/**
	 * True only between a successful onResume and the next onPause. Callbacks check it to decide
	 * whether to touch the UI, restore a session or finish.
	 */
	private boolean mIsActivityVisible;
	private SlidingMenu mMenu;
	private EventsService mEventsService;
	/**
	 * Pixel width of the screen edge that opens the menu by swipe, converted from 20 dp in
	 * addSlidingMenu. setMenuTouchModeEnabled switches between this value and 0.
	 */
	private int slidingMenuTouch;
	private BroadcastReceiver plugInControlReceiver;

	private BroadcastReceiver mChangeLocaleReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A locale change ends the whole process, not only this activity, so every component
			// of the app stops with it.
			android.os.Process.killProcess(android.os.Process.myPid());
		}
	};

	/**
	 * Registered for Session.events.invalidSession in onCreate and removed in onDestroy. The base
	 * URL is read before logout so it is still at hand for restoreSession, which re-initialises
	 * the session with it when needed.
	 */
	private EventHandler mSessionEventHandler = new EventHandler() {
		@Override
		public void onEvent(Enum eventType, Object source, Object data, Object extra) {
			final String baseUrl = Session.getInstance().getBaseUrl();

			Session.getInstance().logout(new ResponseHandler() { });
			// When the user is watching and the server is known, a token re-login is tried.
			// Otherwise the activity finishes, and runOnUiThread makes finish run on the UI thread
			// whichever thread delivers the event.
			if (mIsActivityVisible && baseUrl != null) {
				restoreSession(baseUrl);
			} else {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						finish();
					}
				});
			}
		}
	};

	/**
	 * Two-stage result of the token login in restoreSession. After login,
	 * LoginActivity.doPostLoginInitialization runs. Only when that also succeeds and the activity
	 * is visible does onNewIntent(null) fire, and its null intent takes the branch that rebuilds
	 * the events service and notifies session handlers. Either failure opens the login screen.
	 */
	private ResponseHandler mRestoreCallback = new ResponseHandler() {
		@Override
		public void onSuccess(String response) {
			super.onSuccess(response);
			LoginActivity.doPostLoginInitialization(new ResponseHandler() {
				@Override
				public void onSuccess(String response) {
					super.onSuccess(response);
					if (mIsActivityVisible) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								onNewIntent(null);
							}
						});
					}
				}

				@Override
				public void onFailure(int statusCode, Throwable error) {
					super.onFailure(statusCode, error);
					goToLoginScreen(false);
				}
			});
		}

		@Override
		public void onFailure(int statusCode, Throwable error) {
			super.onFailure(statusCode, error);
			goToLoginScreen(false);
		}
	};

	/**
	 * Keeps the unread-notification indicators in step with the notifications database. onResume
	 * registers it and calls onChange once directly, so the indicators are right before any
	 * database change occurs.
	 */
	NotificationsDbHelper.NotificationsObserver mNotificationsObserver
			= new NotificationsDbHelper.NotificationsObserver() {
		@Override
		public void onChange() {
			User currUser = Session.getInstance().getCurrUser();
			final int count;
			// The count is for the current server hash and user id. At 0, the system notification
			// whose id is the user id (as int) is cancelled and every notifications_indicator view
			// is hidden; any other count shows them. With no current user this part is skipped,
			// but the sliding menu count is still refreshed.
			if (currUser != null) {
				count = NotificationsDbHelper.getInstance(MainActivity.this).
						getUnreadNotificationsCount(PushUtils.getCurrentServerHashCode(), currUser.getId());
				if (count == 0) {
					((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).
							cancel(currUser.getId().intValue());
				}

				// View visibility is changed inside runOnUiThread, so the update is applied on the
				// UI thread whichever thread calls onChange.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						List<View> viewList = UIUtils.getViewsById(getWindow().getDecorView(),
								R.id.notifications_indicator);
						if (viewList != null && viewList.size() > 0) {
							for (View view : viewList) {
								view.setVisibility(count == 0 ? View.GONE : View.VISIBLE);
							}
						}
					}
				});
			}

			SlidingMenuFragment slidingMenuFragment = getSlidingMenuFragment();
			if (slidingMenuFragment != null) {
				slidingMenuFragment.refreshNotificationCount();
			}
		}

		@Override
		public void onNew(long id) {
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Stale notifications are removed on a separate thread, so database work does not run
		// inside activity creation.
		new Thread(new Runnable() {
			@Override
			public void run() {
				NotificationsDbHelper.getInstance(MainActivity.this).clearOutOfDateNotifications();
			}
		}).start();

		// Records the current user name in this activity's own intent; restoreSession and
		// onNewIntent read it back later.
		User user = Session.getInstance().getCurrUser();
		if (user != null) {
			getIntent().putExtra(MainActivity.WIALON_CUR_USER_KEY, user.getName());
		}

		if (mEventsService != null) {
			mEventsService.destroy();
		}

		mEventsService = new EventsService();
		setContentView(R.layout.activity_main);

		// Fragments are built only on first creation; after recreation the FragmentManager
		// restores them under the same class-name tags. The units list goes into the content
		// container. The secondary container gets the overlay menu, hidden at once, plus the front
		// map fragment. Both list fragments are registered as session handlers.
		if (savedInstanceState == null) {
			SecondaryMenuFragment secondaryMenuFragment = new SecondaryMenuFragment();
			mSessionHandlers.add(secondaryMenuFragment);

			Bundle bundle = new Bundle();
			bundle.putString("header_title_text", getString(R.string.unit));
			secondaryMenuFragment.setArguments(bundle);

			UnitsFragment unitsFragment = new UnitsFragment();
			mSessionHandlers.add(unitsFragment);

			bundle = new Bundle();
			// Index 0 of sliding_menu_names titles the units list; index 2 titles the notification
			// screens elsewhere in this class.
			bundle.putString("header_title_text",
					getResources().getStringArray(R.array.sliding_menu_names)[0]);
			unitsFragment.setArguments(bundle);

			FragmentManager fragmentManager = getFragmentManager();
			FrontMapFragment frontMapFragment = new FrontMapFragment();
			fragmentManager
					.beginTransaction()
					.disallowAddToBackStack()
					.add(R.id.content_container, unitsFragment, UnitsFragment.class.getName())
					.add(R.id.secondary_menu_container, secondaryMenuFragment, SecondaryMenuFragment.class.getName())
					.hide(secondaryMenuFragment)
					.add(R.id.secondary_menu_container, frontMapFragment, FrontMapFragment.class.getName())
					.commit();
		}

		// addSlidingMenu must run here because onRestoreInstanceState and onSaveInstanceState,
		// which come after onCreate, use mMenu.
		addInvalidateSessionListener();
		addSlidingMenu();

		pushesCheck();

		// Handles a launch from a push notification. Without a session id the login flow restarts
		// and carries the flag. With one, a Handler on this thread opens the notifications list
		// 1000 later, after onCreate has returned and the fragment commits above have run.
		if (getIntent().getBooleanExtra("push_notification_show", false)) {
			if (Session.getInstance().getId() == null) {
				restart();
			} else {
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						showNotifications();

					}
				}, 1000);
			}
		}

		// Both receivers are unregistered in onDestroy. The power receiver keeps the screen-on
		// flag in step with charging while block-screen mode is 0.
		registerReceiver(mChangeLocaleReceiver, new IntentFilter(Intent.ACTION_LOCALE_CHANGED));
		plugInControlReceiver = new PlugInControlReceiver();
		registerReceiver(plugInControlReceiver, new IntentFilter() {
			{
				addAction(Intent.ACTION_POWER_CONNECTED);
				addAction(Intent.ACTION_POWER_DISCONNECTED);
			}
		});
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Reapplied on every start because onStop always clears the keep-screen-on flag.
		int blockScreen_mode = LocalSettings.getBlockScreenMode(this);
		initScreenMode(blockScreen_mode);
	}

	/**
	 * Set flag or clear flag FLAG_KEEP_SCREEN_ON
	 */
	public void initScreenMode(int mode) {
		// Mode 0 keeps the screen on only while the device is charging at this moment, and
		// PlugInControlReceiver follows later plug changes. Mode 1 always keeps the screen on and
		// mode 2 never does. Any other value leaves the window flag as it was; for example, mode 3
		// after onStop leaves the flag cleared.
		switch (mode) {
			case 0:
				if (Utils.isCharging(this)) {
					getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				} else {
					getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				}
				break;
			case 1:
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				break;
			case 2:
				getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				break;
			default:
				break;
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Cleared whenever the activity stops, so the screen can sleep; onStart sets it again from
		// the saved mode.
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	/**
	 * Runs only when Google Play services are available. An empty stored registration id means
	 * first registration, after which the user is asked to enable notifications. A stored but
	 * invalid id triggers the battery-optimisation prompt once, guarded by a LocalSettings flag,
	 * and then a silent re-registration.
	 */
	public void pushesCheck() {
		if (PushUtils.checkPlayServices(this)) {
			final String regId = PushUtils.getRegistrationId(getApplicationContext());
			if (regId.isEmpty()) {
				PushUtils.registerInBackground(getApplicationContext(), new ResponseHandler() {
					@Override
					public void onSuccess(String result) {
						requestEnablingNotification(result);
					}
				});
			} else {
				if (!PushUtils.isRegistrationIdValid(getApplicationContext())) {
					if (!LocalSettings.isBatteryOptimisationDialogShown(getApplicationContext())) {
						UIUtils.disableBatteryOptimizations(this);
						LocalSettings.setBatteryOptimisationDialogShown(getApplicationContext(), true);
					}

					PushUtils.registerInBackground(getApplicationContext(), new ResponseHandler() {
						@Override
						public void onSuccess(String result) {
							// The old id is captured in regId, so the server-side record is
							// updated only when re-registration returned a different id.
							if (!regId.equals(result)) {
								PushUtils.updateUserPushAppIfNeeded(regId, result);
							}
						}
					});
				}
			}
		}
	}

	/**
	 * Shown after a first push registration. Pressing OK opens the battery prompt and marks it as
	 * shown, so pushesCheck will not show it again. It then opens the dialog about other remote
	 * apps before attaching the registration id to the Wialon user.
	 */
	public void requestEnablingNotification(final String registrationId) {
		UIUtils.showOkCancelDialog(this, R.string.app_name, R.string.notifications_dialog_phrase, R.string.ok,
				new OkCancelDialogFragment.BtnListener() {
					@Override
					public void onPressed() {
						UIUtils.disableBatteryOptimizations(MainActivity.this);
						LocalSettings.setBatteryOptimisationDialogShown(getApplicationContext(), true);

						UIUtils.showSameRemoteAppsDialog(MainActivity.this, new Runnable() {
							@Override
							public void run() {
								// FirebaseApp.getInstance() throws IllegalStateException when no
								// default Firebase app is initialised; that outcome selects the
								// "gcm" type instead of "fcm".
								try {
									FirebaseApp.getInstance();
									PushUtils.addPushAppToWialonUser(getApplicationContext(), registrationId, "fcm");
								} catch (IllegalStateException ex) {
									PushUtils.addPushAppToWialonUser(getApplicationContext(), registrationId, "gcm");
								}
							}
						}, true);
					}
				});
	}

	/**
	 * Both show and hide commit without a back-stack entry, so Back never undoes them. Both do
	 * nothing when the front map fragment is not attached.
	 */
	public void showFrontMapFragment() {
		FrontMapFragment frontMapFragment = getFrontMapFragment();
		if (frontMapFragment != null) {
			FragmentManager fragmentManager = getFragmentManager();
			FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
			fragmentTransaction.disallowAddToBackStack();
			fragmentTransaction.show(frontMapFragment);
			fragmentTransaction.commit();
		}
	}

	public void hideFrontMapFragment() {
		FrontMapFragment frontMapFragment = getFrontMapFragment();
		if (frontMapFragment != null) {
			FragmentManager fragmentManager = getFragmentManager();
			FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
			fragmentTransaction.disallowAddToBackStack();
			fragmentTransaction.hide(frontMapFragment);
			fragmentTransaction.commit();
		}
	}

	/**
	 * These getters depend on fragments being added with their class name as tag; a fragment added
	 * under any other tag is not found, and they return null.
	 */
	public FrontMapFragment getFrontMapFragment() {
		return (FrontMapFragment) getFragmentManager().
				findFragmentByTag(FrontMapFragment.class.getName());
	}

	private SlidingMenuFragment getSlidingMenuFragment() {
		return (SlidingMenuFragment) getFragmentManager().
				findFragmentByTag(SlidingMenuFragment.class.getName());
	}

	public SecondaryMenuFragment getSecondaryMenuFragment() {
		return (SecondaryMenuFragment) getFragmentManager().
				findFragmentByTag(SecondaryMenuFragment.class.getName());
	}

	/**
	 * Returns 0 when the overlay menu fragment is not attached.
	 */
	public int getHeaderContainerHeight() {
		SecondaryMenuFragment secondaryMenuFragment = getSecondaryMenuFragment();
		if (secondaryMenuFragment != null) {
			return secondaryMenuFragment.getHeaderContainerHeight();
		}

		return 0;
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

		boolean isMenuOpen = false;
		if (savedInstanceState != null) {
			isMenuOpen = savedInstanceState.getBoolean(MENU_IS_OPEN_KEY, false);
		}

		// Reopens the menu if it was open at save time and selects the entry matching the restored
		// content fragment. mMenu is already set because addSlidingMenu runs in onCreate, before
		// this callback.
		if (isMenuOpen) {
			mMenu.showMenu();
			getSlidingMenuFragment().updateSelectedPosition(getCurrentContentFragment());
		}
	}

	/**
	 * Looks up accounts of this app's account type and requests a full-access token for the
	 * matching account. With no remembered user name it goes straight to the login screen.
	 */
	private void restoreSession(final String baseUrl) {
		String username = getIntent().getStringExtra(WIALON_CUR_USER_KEY);
		if (username != null) {
			AccountManager accountManager = AccountManager.get(this);
			String type = getString(R.string.wialon_account_type);
			Account[] accounts = accountManager.getAccountsByType(type);
			for (Account account : accounts) {
				// Accounts are matched by the user name before the backslash of "user\\server"
				// and only the first match is used. If none matches, nothing further happens here.
				if (account.name.split("\\\\")[0].equals(username)) {
					accountManager.getAuthToken(account, "token_type_full_access",
							new Bundle(), this, new AccountManagerCallback<Bundle>() {
								@Override
								public void run(AccountManagerFuture<Bundle> future) {
									try {
										Bundle bundle = future.getResult();
										String token = bundle.getString(AccountManager.KEY_AUTHTOKEN);
										// The token comes from KEY_AUTHTOKEN, or else from the
										// "key_token_extra" extra; with neither, the user must log
										// in again. An exception from getResult, such as a
										// cancelled or failed request, also leads to the login
										// screen.
										if (token == null) {
											token = bundle.getString("key_token_extra");
											if (token == null) {
												goToLoginScreen(false);
												return;
											}
										}

										// The session is initialised with the saved base URL only
										// if it is not initialised already. It is then logged in
										// by token, and mRestoreCallback handles the result.
										if (!Session.getInstance().isInitialized()) {
											Session.getInstance().initSession(baseUrl);
										}

										Session.getInstance().loginToken(token, "wialon_mobile_client",
												"org.example.trackerapp", mRestoreCallback);

									} catch (Exception ex) {
										ex.printStackTrace();
										goToLoginScreen(false);
									}
								}
							}, null);

					// Stops at the first matching account, so at most one token request is made.
					break;
				}
			}
		} else {
			goToLoginScreen(false);
		}
	}

	private void addInvalidateSessionListener() {
		Session.getInstance().addListener(mSessionEventHandler, Session.events.invalidSession);
	}

	/**
	 * Map calls are forwarded to the fragment tagged with the configured map class name. If that
	 * fragment is not added yet or is not a BaseMapFragment, the call is dropped. The map methods
	 * below follow the same pattern.
	 */
	public void setMapCenter(double lat, double lng) {
		Fragment fragment = getFragmentManager().findFragmentByTag(WialonApp.getMapFragmentClass().getName());
		if (fragment != null && fragment instanceof BaseMapFragment) {
			((BaseMapFragment) fragment).centerMap(lat, lng);
		}
	}

	public void setMapCenterWithMarkerPadding(double lat, double lng) {
		Fragment fragment = getFragmentManager().findFragmentByTag(WialonApp.getMapFragmentClass().getName());
		if (fragment != null && fragment instanceof BaseMapFragment) {
			((BaseMapFragment) fragment).centerMapWithMarkerPadding(lat, lng);
		}
	}

	public void setMapCenterWithCustomPadding(double lat, double lng, int left, int top, int right, int bottom) {
		Fragment fragment = getFragmentManager().findFragmentByTag(WialonApp.getMapFragmentClass().getName());
		if (fragment != null && fragment instanceof BaseMapFragment) {
			((BaseMapFragment) fragment).centerMapWithCustomPadding(lat, lng, left, top, right, bottom);
		}
	}

	public void setMapPadding(int left, int top, int right, int bottom, boolean centerMapWithPadding) {

		Fragment fragment = getFragmentManager().findFragmentByTag(WialonApp.getMapFragmentClass().getName());
		if (fragment != null && fragment instanceof BaseMapFragment) {
			((BaseMapFragment) fragment).setMapPadding(left, top, right, bottom, centerMapWithPadding);
		}
	}

	public void setSecondaryMenuVisibility(boolean visible) {
		setSecondaryMenuVisibility(visible, null);
	}

	/**
	 * The header type is written into the overlay menu's arguments under key_header_type before
	 * the transaction; a null headerType leaves any earlier value in place.
	 * FragmentTransaction.commit throws IllegalStateException once the activity state is saved,
	 * and that exception is caught here and logged.
	 */
	public void setSecondaryMenuVisibility(boolean visible, BaseHeaderFragment.HeaderType headerType) {
		try {
			SecondaryMenuFragment secondaryMenuFragment = getSecondaryMenuFragment();
			if (secondaryMenuFragment != null) {
				if (headerType != null) {
					Bundle bundle = secondaryMenuFragment.getArguments();
					bundle.putString("key_header_type", headerType.name());
				}

				FragmentManager fragmentManager = getFragmentManager();
				FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
				fragmentTransaction.disallowAddToBackStack();
				if (visible) {
					fragmentTransaction.show(secondaryMenuFragment);
				} else {
					fragmentTransaction.hide(secondaryMenuFragment);
				}

				fragmentTransaction.commit();
			}
		} catch (IllegalStateException ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Passing false sets the margin to 0, which stops the menu opening by swipe from the edge;
	 * passing true restores the 20 dp margin. The call is ignored while mMenu is null.
	 */
	public void setMenuTouchModeEnabled(boolean enabled) {
		if (mMenu != null) {
			mMenu.setTouchmodeMarginThreshold(enabled ? slidingMenuTouch : 0);
		}
	}

	/**
	 * Also hides the soft keyboard, so opening the menu from a text field does not leave the
	 * keyboard over it.
	 */
	public void toggleMenu(View v) {
		if (mMenu != null) {
			mMenu.toggle(true);
			UIUtils.hideSoftKeyboard(this);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		try {
			outState.putBoolean(MENU_IS_OPEN_KEY, mMenu.isMenuShowing());
			super.onSaveInstanceState(outState);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Builds the left sliding menu around the activity content: 250 dp wide, opened from a 20 dp
	 * edge margin, with a shadow and 0.35 fade on both menu and content, scrolling behind at half
	 * speed. Its content is a new FrameLayout with id menu_container. SlidingMenuFragment is
	 * placed into it with its class-name tag and registered as a session handler.
	 */
	private void addSlidingMenu() {
		mMenu = new SlidingMenu(this);
		mMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);

		slidingMenuTouch = (int) UIUtils.dpToPx(20);
		setMenuTouchModeEnabled(true);

		mMenu.setBehindWidth((int)UIUtils.dpToPx(250));
		mMenu.setAboveOffset(0);
		mMenu.setFadeEnabled(true);
		mMenu.setShadowWidthRes(R.dimen.sliding_menu_shadow_width);
		mMenu.setShadowDrawable(R.drawable.sliding_menu_shadow);
		mMenu.setContentFadeEnabled(true);
		mMenu.setFadeDegree(0.35f);
		mMenu.setContentFadeDegree(0.35f);
		mMenu.setMode(SlidingMenu.LEFT);
		mMenu.setBehindScrollScale(0.5f);
		mMenu.attachToActivity(this, SlidingMenu.SLIDING_CONTENT);

		FrameLayout slidingMenu = new FrameLayout(this);
		slidingMenu.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		slidingMenu.setId(R.id.menu_container);

		mMenu.setMenu(slidingMenu);

		SlidingMenuFragment menuFragment = new SlidingMenuFragment();
		mSessionHandlers.add(menuFragment);
		getFragmentManager().beginTransaction().
				replace(R.id.menu_container, menuFragment, SlidingMenuFragment.class.getName()).
				commit();

		// On open, every menu_toggle ImageView shows its close icon: the Integer drawable stored
		// under close_button_key if present, else menu_close. The selected menu entry is then
		// synced to the current content fragment, and a failure there is only logged. On close,
		// the icons return to the menu drawable.
		mMenu.setOnOpenListener(new SlidingMenu.OnOpenListener() {
			@Override
			public void onOpen() {
				List<View> views = UIUtils.getViewsById(getWindow().getDecorView(), R.id.menu_toggle);
				if (views != null) {
					for (View view : views) {
						if (view instanceof ImageView) {
							Object tag = view.getTag(R.id.close_button_key);
							if (tag != null && tag instanceof Integer) {
								((ImageView) view).setImageResource((Integer) tag);
							} else {
								((ImageView) view).setImageResource(R.drawable.menu_close);
							}
						}
					}
				}

				try {
					getSlidingMenuFragment().updateSelectedPosition(getCurrentContentFragment());
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		});

		mMenu.setOnCloseListener(new SlidingMenu.OnCloseListener() {
			@Override
			public void onClose() {
				List<View> views = UIUtils.getViewsById(getWindow().getDecorView(), R.id.menu_toggle);
				if (views != null) {
					for (View view : views) {
						if (view instanceof ImageView) {
							((ImageView) view).setImageResource(R.drawable.menu);
						}
					}
				}
			}
		});
	}

	/**
	 * Closes the menu without animation, then removes the active account. In the callback, the
	 * temporary stored user name is blanked, the session is logged out, the events service is
	 * destroyed and map resources are freed. The login screen then opens with the splash skipped.
	 */
	public void logout(View view) {
		if (mMenu != null) {
			mMenu.showContent(false);
		}

		WialonAccountGeneral.removeAppActiveAccount(this, getString(R.string.wialon_account_type),
				new AccountManagerCallback<Bundle>() {
					@Override
					public void run(AccountManagerFuture<Bundle> future) {
						try {
							getSharedPreferences("shared_preferences_key", MODE_PRIVATE).edit().
									putString("shared_preferences_tmp_user", "").commit();

							// Logout is sent only when the account manager passed a future.
							if (future != null) {
								Session.getInstance().logout(new ResponseHandler() { });
							}

							if (mEventsService != null) {
								mEventsService.destroy();
							}

							try {
								// getMapFragment returns the attached map fragment, or builds and
								// registers a new one when none is attached.
								BaseMapFragment mapFragment = getMapFragment();
								if (mapFragment != null) {
									mapFragment.clearMapResources();
								}
							} catch (Exception e) {
								e.printStackTrace();
							}

							goToLoginScreen(true);
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					}
				});
	}

	/**
	 * Back is handled in priority order: close an open menu; pop the fragment back stack; leave
	 * the overlay menu for the units list; drop a notification or unit preview and return to
	 * notifications; leave a notifications list that has a back button for its recorded previous
	 * screen. Otherwise the task goes to the background instead of finishing.
	 */
	@Override
	public void onBackPressed() {
		if (mMenu.isMenuShowing()) {
			mMenu.showContent();
		} else if (getFragmentManager().getBackStackEntryCount() > 0) {
			back(null);
		} else if (getSecondaryMenuFragment() != null &&
				getSecondaryMenuFragment().isVisible() && getSecondaryMenuFragment().hasBackButton()) {

			Fragment unitsFragment = getFragmentManager().findFragmentByTag(UnitsFragment.class.getName());
			switchContent(unitsFragment);

			clearEventsOnMap();
			// Running pending transactions first applies the content switch before the timeline is
			// hidden on the map.
			getFragmentManager().executePendingTransactions();
			changeTimelineVisibility(false);
		} else if (getFragmentManager().findFragmentByTag(NotificationPreviewFragment.class.getName()) != null) {
			clearEventsOnMap();
			Fragment notificationsFragment = getFragmentManager().findFragmentByTag(NotificationsFragment.class.getName());
			switchContent(notificationsFragment);

			FragmentManager fragmentManager = getFragmentManager();
			fragmentManager.
					beginTransaction().
					disallowAddToBackStack().
					remove(fragmentManager.findFragmentByTag(NotificationPreviewFragment.class.getName())).
					commit();
			fragmentManager.executePendingTransactions();
		} else if (getFragmentManager().findFragmentByTag(UnitPreviewFragment.class.getName()) != null) {
			clearEventsOnMap();

			Fragment notificationsFragment = getFragmentManager().findFragmentByTag(NotificationsFragment.class.getName());
			switchContent(notificationsFragment);

			FragmentManager fragmentManager = getFragmentManager();
			fragmentManager.
					beginTransaction().
					disallowAddToBackStack().
					remove(fragmentManager.findFragmentByTag(UnitPreviewFragment.class.getName())).
					commit();
			fragmentManager.executePendingTransactions();
		} else if (getCurrentContentFragment() != null && getCurrentContentFragment() instanceof NotificationsFragment &&
				((BaseHeaderFragment) getCurrentContentFragment()).hasBackButton()) {
			// prev_fragment holds the class name stored by switchToUnitNotifications, defaulting
			// to UnitsFragment. If it names the map class, the map is reopened on this list's
			// unit_id_key together with the overlay menu. Otherwise that fragment is switched back
			// in by tag.
			String prevFragmentTag = getCurrentContentFragment().getArguments().
					getString("prev_fragment", UnitsFragment.class.getName());

			Fragment fragment = getFragmentManager().findFragmentByTag(prevFragmentTag);
			if (WialonApp.getMapFragmentClass().isInstance(fragment)) {
				long unitId = getCurrentContentFragment().getArguments().getLong("unit_id_key");
				switchToUnitAtMapAndSecondaryMenu(unitId,
						BaseHeaderFragment.HeaderType.MENU_TITLE_MAP);
			} else {
				switchContent(fragment);
			}

			getFragmentManager().executePendingTransactions();
		} else {
			moveTaskToBack(true);
		}
	}

	public void initMapLayer(int type) {
		Fragment fragment = getFragmentManager().findFragmentByTag(WialonApp.getMapFragmentClass().getName());
		if (fragment != null && fragment instanceof BaseMapFragment) {
			((BaseMapFragment) fragment).initMapLayer(type);
		}
	}

	public void changeUnitNamesVisibilityOnMap(boolean makeVisible) {
		Fragment fragment = getFragmentManager().findFragmentByTag(WialonApp.getMapFragmentClass().getName());
		if (fragment != null && fragment instanceof BaseMapFragment) {
			((BaseMapFragment) fragment).changeUnitNamesVisibilityOnMap(makeVisible);
		}
	}

	public void changeUnitIconsVisibilityOnMap(boolean makeVisible) {
		Fragment fragment = getFragmentManager().findFragmentByTag(WialonApp.getMapFragmentClass().getName());
		if (fragment != null && fragment instanceof BaseMapFragment) {
			((BaseMapFragment) fragment).changeUnitIconsVisibilityOnMap(makeVisible);
		}
	}

	public void groupUnitsOnMap(boolean makeGrouped) {
		Fragment fragment = getFragmentManager().findFragmentByTag(WialonApp.getMapFragmentClass().getName());
		if (fragment != null && fragment instanceof BaseMapFragment) {
			((BaseMapFragment) fragment).groupUnitsOnMap(makeGrouped);
		}
	}

	public void changeGeofencesVisibility(boolean makeVisible) {
		Fragment fragment = getFragmentManager().findFragmentByTag(WialonApp.getMapFragmentClass().getName());
		if (fragment != null && fragment instanceof BaseMapFragment) {
			((BaseMapFragment) fragment).changeGeofencesVisibility(makeVisible);
		}
	}

	/**
	 * Returns the attached map fragment, or creates one through WialonApp, registers it for
	 * new-session callbacks and gives it an empty Bundle. Callers write unit_id_key and
	 * notification_id_key straight into getArguments(), so the Bundle must exist. A newly created
	 * fragment is not added here; switchContent adds it under its class-name tag.
	 */
	private BaseMapFragment getMapFragment() {
		BaseMapFragment mapFragment = (BaseMapFragment) getFragmentManager().
				findFragmentByTag(WialonApp.getMapFragmentClass().getName());
		if (mapFragment == null) {
			mapFragment = WialonApp.getMapFragment();
			mSessionHandlers.add(mapFragment);

			Bundle bundle = new Bundle();
			mapFragment.setArguments(bundle);
		}

		return mapFragment;
	}

	public void drawEvent(Event event) {
		Fragment fragment = getFragmentManager().findFragmentByTag(WialonApp.getMapFragmentClass().getName());
		if (fragment != null && fragment instanceof BaseMapFragment) {
			((BaseMapFragment) fragment).drawEvent(event);
		}
	}

	public void addTimelineEvent(PopupEventEntity entity, int eventHash, OnAttachEventListener l) {
		Fragment fragment = getFragmentManager().findFragmentByTag(WialonApp.getMapFragmentClass().getName());
		if (fragment != null && fragment instanceof BaseMapFragment) {
			((BaseMapFragment) fragment).addTimelineEvent(entity, eventHash, l);
		}
	}

	public void removeTimelineEvent(boolean needToClearAll, int eventHash) {
		Fragment fragment = getFragmentManager().findFragmentByTag(WialonApp.getMapFragmentClass().getName());
		if (fragment != null && fragment instanceof BaseMapFragment) {
			((BaseMapFragment) fragment).removeTimelineEvent(needToClearAll, eventHash);
		}
	}

	public void showTimelineEvents() {
		Fragment fragment = getFragmentManager().findFragmentByTag(WialonApp.getMapFragmentClass().getName());
		if (fragment != null && fragment instanceof BaseMapFragment) {
			((BaseMapFragment) fragment).showTimelineEvent();
		}
	}

	public void hideTimelineEvent() {
		Fragment fragment = getFragmentManager().findFragmentByTag(WialonApp.getMapFragmentClass().getName());
		if (fragment != null && fragment instanceof BaseMapFragment) {
			((BaseMapFragment) fragment).hideTimelineEvent();
		}
	}

	public void collapseBottomMenu() {
		SecondaryMenuFragment secondaryMenuFragment = getSecondaryMenuFragment();
		if (secondaryMenuFragment != null) {
			secondaryMenuFragment.collapseBottomMenu();
		}
	}

	/**
	 * Cluster menus belong to the front map fragment, not the map itself; both calls are ignored
	 * when that fragment is absent.
	 */
	public void openClusterMarkersMenu(LatLng from, List<Long> unitIds) {
		FrontMapFragment frontMapFragment = getFrontMapFragment();
		if (frontMapFragment != null) {
			frontMapFragment.openClusterMenu(from, unitIds);
		}
	}

	public void closeClusterMarkersMenu() {
		FrontMapFragment frontMapFragment = getFrontMapFragment();
		if (frontMapFragment != null) {
			frontMapFragment.closeClusterMenu();
		}
	}

	public void centerOnUnit(LatLng position, boolean needMovePinSlightly) {
		Fragment fragment = getFragmentManager().findFragmentByTag(WialonApp.getMapFragmentClass().getName());
		if (fragment != null && fragment instanceof BaseMapFragment) {
			((BaseMapFragment) fragment).centerOnUnit(position, needMovePinSlightly);
		}
	}

	/**
	 * Unpacks the LatLng, because BaseMapFragment.centerMap takes latitude and longitude
	 * separately.
	 */
	public void centerMap(LatLng position) {
		Fragment fragment = getFragmentManager().findFragmentByTag(WialonApp.getMapFragmentClass().getName());
		if (fragment != null && fragment instanceof BaseMapFragment) {
			((BaseMapFragment) fragment).centerMap(position.latitude, position.longitude);
		}
	}

	public void centerOnUnit(long unitId) {
		Fragment fragment = getFragmentManager().findFragmentByTag(WialonApp.getMapFragmentClass().getName());
		if (fragment != null && fragment instanceof BaseMapFragment) {
			((BaseMapFragment) fragment).centerOnUnit(unitId);
		}
	}

	public void clearEventsOnMap() {
		Fragment fragment = getFragmentManager().findFragmentByTag(WialonApp.getMapFragmentClass().getName());
		if (fragment != null && fragment instanceof BaseMapFragment) {
			((BaseMapFragment) fragment).clearEventsOnMap();
		}
	}

	public void changeTimelineVisibility(boolean isVisible) {
		Fragment fragment = getFragmentManager().findFragmentByTag(WialonApp.getMapFragmentClass().getName());
		if (fragment != null && fragment instanceof BaseMapFragment) {
			((BaseMapFragment) fragment).changeTimelineVisibilityStatus(isVisible);
		}
	}

	public void centerOnEvent(PopupEventEntity event) {
		Fragment fragment = getFragmentManager().findFragmentByTag(WialonApp.getMapFragmentClass().getName());
		if (fragment != null && fragment instanceof BaseMapFragment) {
			((BaseMapFragment) fragment).centerOnEvent(event);
		}
	}

	/**
	 * Returns false when no map fragment is attached.
	 */
	public boolean isCenterOnAllUnitsMode() {
		Fragment fragment = getFragmentManager().findFragmentByTag(WialonApp.getMapFragmentClass().getName());
		if (fragment != null && fragment instanceof BaseMapFragment) {
			return ((BaseMapFragment) fragment).isCenterOnAllUnitsMode();
		}

		return false;
	}

	/**
	 * Shows the map for one notification. unit_id_key is set to -1 to clear any selected unit. The
	 * map replaces the content without a back-stack entry and hides its menu button. A
	 * NotificationPreviewFragment titled with sliding_menu_names[2] is added to the secondary
	 * container, and the overlay menu is hidden. executePendingTransactions applies all of this
	 * before returning, so a later lookup by tag finds the preview at once.
	 */
	public void switchToNotificationAtMap(long notificationId) {
		BaseMapFragment fragment = getMapFragment();

		Bundle arguments = fragment.getArguments();
		arguments.putLong("unit_id_key", -1L);
		arguments.putLong("notification_id_key", notificationId);

		switchContent(fragment, false);

		fragment.setMenuButtonVisibility(false);

		NotificationPreviewFragment notificationPreviewFragment = new NotificationPreviewFragment();

		Bundle bundle = new Bundle();
		bundle.putString("header_title_text",
				getResources().getStringArray(R.array.sliding_menu_names)[2]);
		bundle.putLong("notification_id_key", notificationId);
		notificationPreviewFragment.setArguments(bundle);

		FragmentManager fragmentManager = getFragmentManager();
		fragmentManager.beginTransaction().
				disallowAddToBackStack().
				add(R.id.secondary_menu_container, notificationPreviewFragment,
						NotificationPreviewFragment.class.getName()).
				commit();

		setSecondaryMenuVisibility(false, BaseHeaderFragment.HeaderType.MENU_TITLE_MAP);
		fragmentManager.executePendingTransactions();
	}

	/**
	 * The overlay menu is shown with BACK_TITLE and pending transactions are run before
	 * unit_id_key is set on it. Only then is updateActiveUnit called on both fragments. A
	 * UnitPreviewFragment for the same unit, keyed by "KEY_UNIT_ID", is then added above them.
	 */
	public void switchToUnitAtMap(long unitId) {
		BaseMapFragment fragment = getMapFragment();
		fragment.getArguments().putLong("unit_id_key", unitId);

		switchContent(fragment, false);

		setSecondaryMenuVisibility(true, BaseHeaderFragment.HeaderType.BACK_TITLE);
		getFragmentManager().executePendingTransactions();

		SecondaryMenuFragment secondaryMenuFragment = getSecondaryMenuFragment();
		secondaryMenuFragment.getArguments().putLong("unit_id_key", unitId);
		secondaryMenuFragment.updateActiveUnit();
		fragment.updateActiveUnit();

		fragment.setMenuButtonVisibility(false);

		UnitPreviewFragment unitPreviewFragment = new UnitPreviewFragment();

		Bundle bundle = new Bundle();
		bundle.putLong("KEY_UNIT_ID", unitId);
		unitPreviewFragment.setArguments(bundle);

		FragmentManager fragmentManager = getFragmentManager();
		fragmentManager.beginTransaction().
				disallowAddToBackStack().
				add(R.id.secondary_menu_container, unitPreviewFragment,
						UnitPreviewFragment.class.getName()).
				commit();

		fragmentManager.executePendingTransactions();
	}

	/**
	 * Works like switchToUnitAtMap, but uses the caller's header type and adds no preview
	 * fragment. onBackPressed uses it to return from a notifications list to the map.
	 */
	public void switchToUnitAtMapAndSecondaryMenu(long unitId, BaseHeaderFragment.HeaderType headerType) {
		BaseMapFragment fragment = getMapFragment();
		fragment.getArguments().putLong("unit_id_key", unitId);

		switchContent(fragment);

		setSecondaryMenuVisibility(true, headerType);
		getFragmentManager().executePendingTransactions();

		SecondaryMenuFragment secondaryMenuFragment = getSecondaryMenuFragment();
		secondaryMenuFragment.getArguments().putLong("unit_id_key", unitId);
		secondaryMenuFragment.updateActiveUnit();
		fragment.updateActiveUnit();

		fragment.setMenuButtonVisibility(false);
	}

	/**
	 * Changes the unit shown without switching fragments. It requires the overlay menu fragment to
	 * be attached.
	 */
	public void updateUnitAtMapAndSecondaryMenu(long unitId) {
		BaseMapFragment fragment = getMapFragment();
		fragment.getArguments().putLong("unit_id_key", unitId);
		fragment.updateActiveUnit();

		SecondaryMenuFragment secondaryMenuFragment = getSecondaryMenuFragment();
		secondaryMenuFragment.getArguments().putLong("unit_id_key", unitId);
		secondaryMenuFragment.updateActiveUnit();

		getFragmentManager().executePendingTransactions();
	}

	/**
	 * Analytics record where the map was opened from, checked in this order: notifications list,
	 * units list, then a notification preview or the overlay menu in the secondary container. Any
	 * other source records nothing.
	 */
	public void switchToMapWithAllUnits(View view) {
		BaseMapFragment fragment = getMapFragment();
		if (getCurrentContentFragment() instanceof NotificationsFragment) {
			WialonApp.getAnalytics(this).onMapFromEvent(Analytics.MapFromParam.NOTIFICATIONS_LIST);
		} else if (getCurrentContentFragment() instanceof UnitsFragment) {
			WialonApp.getAnalytics(this).onMapFromEvent(Analytics.MapFromParam.UNITS_LIST);
		} else if (getCurrentOverlayContentFragment() instanceof NotificationPreviewFragment) {
			WialonApp.getAnalytics(this).onMapFromEvent(Analytics.MapFromParam.UNIT_NOTIFICATION);
		} else if (getCurrentOverlayContentFragment() instanceof SecondaryMenuFragment) {
			WialonApp.getAnalytics(this).onMapFromEvent(Analytics.MapFromParam.UNIT_TRACKING);
		}

		SecondaryMenuFragment menuFragment = getSecondaryMenuFragment();
		if (menuFragment != null) {
			TimelineFragment timelineFragment = menuFragment.getTimeline();
			if (timelineFragment != null) {
				timelineFragment.clearCheckedEvents();
			}
		}

		// Resets the map to show all units. Timeline checks and map events are cleared, and the
		// unit and notification ids are set to -1. The overlay menu is hidden with MENU_TITLE_MAP,
		// any preview fragments are removed and the back stack is emptied. Only after all this is
		// the menu button shown again.
		fragment.removeTimelineEvent(true, -1);
		fragment.getArguments().putLong("unit_id_key", -1);
		fragment.getArguments().putLong("notification_id_key", -1);

		switchContent(fragment);

		setSecondaryMenuVisibility(false, BaseHeaderFragment.HeaderType.MENU_TITLE_MAP);
		getFragmentManager().executePendingTransactions();

		FragmentManager fragmentManager = getFragmentManager();
		if (fragmentManager.findFragmentByTag(NotificationPreviewFragment.class.getName()) != null) {
			fragmentManager.
					beginTransaction().
					disallowAddToBackStack().
					remove(fragmentManager.findFragmentByTag(NotificationPreviewFragment.class.getName())).
					commit();
		}

		if (fragmentManager.findFragmentByTag(UnitPreviewFragment.class.getName()) != null) {
			fragmentManager.
					beginTransaction().
					disallowAddToBackStack().
					remove(fragmentManager.findFragmentByTag(UnitPreviewFragment.class.getName())).
					commit();
		}

		clearEventsOnMap();
		clearBackStack(view);

		UIUtils.hideSoftKeyboard(this);

		fragment.updateActiveUnit();
		fragment.setMenuButtonVisibility(true);
	}

	/**
	 * A fresh NotificationsFragment is built on every call, after any existing one is removed. Its
	 * arguments therefore carry this call's tab item, header type and prev_fragment. prev_fragment
	 * is the class name of the content being left, which onBackPressed reads.
	 */
	public void switchToUnitNotifications(TabListAdapter.TabListItem tabListItem,
										  BaseHeaderFragment.HeaderType headerType) {
		Fragment fragment = getFragmentManager().findFragmentByTag(NotificationsFragment.class.getName());
		if (fragment != null) {
			getFragmentManager().beginTransaction().remove(fragment).commit();
		}

		fragment = new NotificationsFragment();
		Bundle bundle = new Bundle();
		bundle.putString("header_title_text",
				getResources().getStringArray(R.array.sliding_menu_names)[2]);
		fragment.setArguments(bundle);

		fragment.getArguments().putSerializable("tab_list_item", tabListItem);
		if (getCurrentContentFragment() != null) {
			fragment.getArguments().putString("prev_fragment",
					getCurrentContentFragment().getClass().getName());
		}

		fragment.getArguments().putString("key_header_type", headerType.name());

		switchContent(fragment, false);

		// Previews are removed in their own transactions after the content switch is committed,
		// and executePendingTransactions applies them all together.
		fragment = getFragmentManager().findFragmentByTag(NotificationPreviewFragment.class.getName());
		if (fragment != null) {
			getFragmentManager().beginTransaction().disallowAddToBackStack().remove(fragment).commit();
		}

		fragment = getFragmentManager().findFragmentByTag(UnitPreviewFragment.class.getName());
		if (fragment != null) {
			getFragmentManager().beginTransaction().disallowAddToBackStack().remove(fragment).commit();
		}

		try {
			getFragmentManager().executePendingTransactions();
		} catch (NullPointerException ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Swapping content detaches the current fragment instead of removing it, so it keeps its state
	 * and can be attached again later. The new fragment is attached if it is detached, or added
	 * under its class-name tag if it was never added. A fragment of the same class as the current
	 * one only closes the menu. Any exception, including one from a null current or target
	 * fragment, is logged and nothing is switched.
	 */
	public void switchContent(final Fragment fragment, boolean addToBackStack) {
		try {
			Fragment prevFragment = getCurrentContentFragment();

			if (!prevFragment.getClass().equals(fragment.getClass())) {
				// When the menu is open it is closed first. A BaseHeaderFragment with arguments is
				// told through delayed_content_show to wait. The one-shot OnClosedListener then
				// calls showContent once the menu has closed, if the activity is visible, and
				// removes itself.
				if (mMenu.isMenuShowing()) {
					mMenu.showContent();

					if (fragment instanceof BaseHeaderFragment && fragment.getArguments() != null) {
						fragment.getArguments().putBoolean("delayed_content_show", true);

						mMenu.setOnClosedListener(new SlidingMenu.OnClosedListener() {
							@Override
							public void onClosed() {
								if (mIsActivityVisible) {
									((BaseHeaderFragment) fragment).showContent();
								}

								mMenu.setOnClosedListener(null);
							}
						});
					}
				}

				FragmentManager fragmentManager = getFragmentManager();
				FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
				if (!addToBackStack) {
					fragmentTransaction.disallowAddToBackStack();
				} else {
					fragmentTransaction.addToBackStack(null);
				}

				fragmentTransaction.detach(prevFragment);

				if (fragment.isDetached()) {
					fragmentTransaction.attach(fragment);
				} else if (!fragment.isAdded()) {
					fragmentTransaction.add(R.id.content_container, fragment, fragment.getClass().getName());
				}

				fragmentTransaction.commit();
			} else {
				hideMenuIfNeeded();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public void hideMenuIfNeeded() {
		if (mMenu.isMenuShowing()) {
			mMenu.showContent();
		}
	}

	public void switchContent(Fragment fragment) {
		switchContent(fragment, false);
	}

	/**
	 * The current content is the fragment in content_container. Overlays and previews sit in
	 * secondary_menu_container, which getCurrentOverlayContentFragment returns.
	 */
	public Fragment getCurrentContentFragment() {
		return getFragmentManager().findFragmentById(R.id.content_container);
	}

	public Fragment getCurrentOverlayContentFragment() {
		return getFragmentManager().findFragmentById(R.id.secondary_menu_container);
	}

	/**
	 * Pops every back-stack entry, back to the state with no entries.
	 */
	public void clearBackStack(View view) {
		FragmentManager fragmentManager = getFragmentManager();
		fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
	}

	/**
	 * popBackStack is asynchronous, so the popped state is applied on a later pass of the main
	 * looper.
	 */
	public void back(View view) {
		UIUtils.hideSoftKeyboard(this);

		FragmentManager fragmentManager = getFragmentManager();
		fragmentManager.popBackStack();
	}

	private void goToLoginScreen(boolean skipSplash) {
		Intent intent = new Intent(this, LoginActivity.class);
		if (skipSplash) {
			intent.putExtra("skip_splash", true);
		}

		// Request code 1. onActivityResult finishes this activity when this request is cancelled.
		startActivityForResult(intent, 1);
	}

	/**
	 * Hands control back to LoginActivity, forwarding the push_notification_show flag from this
	 * intent, then finishes this activity.
	 */
	private void restart() {
		Intent intent = new Intent(MainActivity.this, LoginActivity.class);
		intent.putExtra("push_notification_show",
				getIntent().getBooleanExtra("push_notification_show", false));
		startActivity(intent);
		finish();
	}

	@Override
	public void onResume() {
		super.onResume();

		// A missing session id or current user restarts through login. In that case visibility and
		// the polling interval stay unchanged.
		if (Session.getInstance().getId() == null ||
				Session.getInstance().getCurrUser() == null) {
			restart();
		} else {
			mIsActivityVisible = true;

			// Event polling is 10 * 1000 = 10000 while visible. onPause sets 2 * 60 * 1000 =
			// 120000, twelve times longer.
			int evtPollInterval = 10 * 1000;
			Session.getInstance().setEvtPollInterval(evtPollInterval);
			NotificationsDbHelper.getInstance(this).addObserver(mNotificationsObserver);
			mNotificationsObserver.onChange();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Stops unit-state updates and unregisters the observer when the activity leaves the
		// foreground; onResume registers the observer again.
		if (mEventsService != null) {
			mEventsService.stopUpdatingUnitsStates();
		}

		mIsActivityVisible = false;

		int evtPollInterval = 2 * 60 * 1000;
		Session.getInstance().setEvtPollInterval(evtPollInterval);
		try {
			NotificationsDbHelper.getInstance(this).removeObserver(mNotificationsObserver);
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		ContentAdapter.clear();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Undoes the registrations made in onCreate and later: the invalid-session listener, the
		// session handler list, all notification observers and both broadcast receivers.
		Session.getInstance().removeListener(mSessionEventHandler, Session.events.invalidSession);

		mSessionHandlers.clear();
		NotificationsDbHelper.getInstance(this).clearObservers();

		unregisterReceiver(mChangeLocaleReceiver);
		unregisterReceiver(plugInControlReceiver);
	}

	public EventsService getEventsService() {
		return mEventsService;
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		// The first branch runs when intent is null (as from mRestoreCallback), when it lacks
		// push_notification_show, or when it has the flag but notifications are already the
		// content. That branch rebuilds the events service and notifies every session handler
		// after 100. Only a push intent arriving while other content is shown goes to
		// showNotifications; for example, a push tap while the units list is shown opens the
		// notifications list.
		if ((getCurrentContentFragment() != null &&
				getCurrentContentFragment().getClass().getName().equals(NotificationsFragment.class.getName()) &&
				intent != null && intent.getBooleanExtra("push_notification_show", false)) ||
				(intent == null) || !intent.getBooleanExtra("push_notification_show", false)) {
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					if (mEventsService != null) {
						mEventsService.destroy();
					}

					mEventsService = new EventsService();

					hideMenuIfNeeded();

					// If the remembered name differs from the session user, the new name is stored
					// and the units list becomes the content again. A null remembered name skips
					// this check.
					User user = Session.getInstance().getCurrUser();
					if (user != null) {
						String checkedUser = getIntent().getStringExtra(WIALON_CUR_USER_KEY);
						if (checkedUser != null && !checkedUser.equals(user.getName())) {
							getIntent().putExtra(MainActivity.WIALON_CUR_USER_KEY, user.getName());
							switchContent(getFragmentManager().findFragmentByTag(UnitsFragment.class.getName()));
							getFragmentManager().executePendingTransactions();
						}
					}

					for (SessionHandler handler : mSessionHandlers) {
						handler.onNewSession();
					}
				}
			}, 100);
		} else {
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					showNotifications();
				}
			}, 100);
		}
	}

	/**
	 * Handlers added here receive onNewSession from onNewIntent; the list is cleared in onDestroy.
	 */
	public void addSessionHandler(SessionHandler sessionHandler) {
		mSessionHandlers.add(sessionHandler);
	}

	/**
	 * Clears the push flag on this activity's own intent. It then opens the notifications list for
	 * all units (tab id -1) with the map-style header.
	 */
	private void showNotifications() {
		getIntent().putExtra("push_notification_show", false);
		switchToUnitNotifications(new TabListAdapter.TabListItem(-1L, getString(R.string.all_units)),
				BaseHeaderFragment.HeaderType.MENU_TITLE_MAP);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 1 is the login screen started by goToLoginScreen. The result is still
		// forwarded to the current content fragment, even after finish is requested.
		if (requestCode == 1 && resultCode == Activity.RESULT_CANCELED) {
			finish();
		}

		if (getCurrentContentFragment() != null) {
			getCurrentContentFragment().onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * Initialised when the activity object is constructed, before onCreate, although it is
	 * declared here. It holds the fragments that receive onNewSession after a session restore or a
	 * change of user.
	 */
	private List<SessionHandler> mSessionHandlers = new ArrayList<>();

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Mirrors mode 0 of initScreenMode for later plug events: connecting power keeps the screen on
	 * and disconnecting clears the flag. Other modes ignore the broadcast.
	 */
	private class PlugInControlReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			int blockScreen_mode = LocalSettings.getBlockScreenMode(context);
			if (blockScreen_mode == 0) {
				String action = intent.getAction();
				if (action.equals(Intent.ACTION_POWER_CONNECTED)) {
					getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				} else if (action.equals(Intent.ACTION_POWER_DISCONNECTED)) {
					getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				}
			}
		}
	}
}

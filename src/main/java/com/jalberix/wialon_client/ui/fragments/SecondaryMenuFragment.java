/*
 * Shows one unit in a panel that slides up over the map. The panel has a header with the unit's
 * name, icon, address, motion state, ignition and the age of its last message. It also has a
 * swipe-out row of action buttons and a tab pager with info and events fragments, plus a timeline
 * fragment for server versions that are not old. updateActiveUnit looks up the unit id from the
 * fragment arguments in the session, attaches listeners to the unit and hands it to the nested
 * TabsAdapter and each tab fragment. Unit events, session server updates, events-service polling
 * and the notifications database all lead to updateUnitInfoAtUi or updateUnitInfoExtraAtUi, which
 * redraw the header. onHiddenChanged registers these sources when the fragment is shown and
 * removes them when it is hidden, while layout listeners pass the panel and header sizes to the
 * activity as map padding.
 */
package com.jalberix.wialon_client.ui.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.support.v13.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Spanned;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.jalberix.wialon_client.R;
import com.jalberix.wialon_client.analytics.Analytics;
import com.jalberix.wialon_client.db.NotificationsDbHelper;
import com.jalberix.wialon_client.model.Event;
import com.jalberix.wialon_client.model.UnitState;
import com.jalberix.wialon_client.services.EventServiceHandler;
import com.jalberix.wialon_client.ui.MainActivity;
import com.jalberix.wialon_client.ui.adapters.TabListAdapter;
import com.jalberix.wialon_client.ui.commands.UnitCommandsFragment;
import com.jalberix.wialon_client.ui.fragments.base.BaseHeaderFragment;
import com.jalberix.wialon_client.ui.fragments.base.BaseUnitFragment;
import com.jalberix.wialon_client.ui.fragments.unit.UnitEventsFragment;
import com.jalberix.wialon_client.ui.fragments.unit.UnitInfoFragment;
import com.jalberix.wialon_client.ui.views.SlidingUpLayout;
import com.jalberix.wialon_client.ui.views.SwipingLeftLayout;
import com.jalberix.wialon_client.ui.views.timeline.TimelineFragment;
import com.jalberix.wialon_client.utils.AddressUtils;
import com.jalberix.wialon_client.utils.BitmapUtils;
import com.jalberix.wialon_client.utils.PushUtils;
import com.jalberix.wialon_client.utils.SessionHandler;
import com.jalberix.wialon_client.utils.TimeUtils;
import com.jalberix.wialon_client.utils.UIUtils;
import com.jalberix.wialon_client.utils.UnitEventsUtils;
import com.jalberix.wialon_client.utils.UnitUtils;
import com.squareup.picasso.Picasso;
import com.wialon.core.EventHandler;
import com.wialon.core.Session;
import com.wialon.item.Item;
import com.wialon.item.ItemIcon;
import com.wialon.item.Unit;
import com.wialon.item.User;
import com.wialon.messages.UnitData;

import java.text.DateFormat;
import java.util.ArrayList;

/**
 * Implements SessionHandler so that onNewSession can rebind the unit and adjust the tab set
 * whenever the session changes.
 */
public class SecondaryMenuFragment extends BaseHeaderFragment implements SessionHandler {

    /**
     * Argument flag: when true, the swipe-out action row in the panel header is opened once, after
     * the first layout of the panel content.
     */
    public static final String KEY_KEEP_SWIPE_MENU_OPEN = "KEY_KEEP_SWIPE_MENU_OPEN";
    /**
     * Argument key that holds the ordinal of the SlidingUpLayout state; onSaveInstanceState writes
     * it and onRestoreInstanceState reads it back.
     */
    private static final String KEY_SLIDING_PANEL_STATE = "key_sliding_panel_state";
    /**
     * Passed to the events service every time polling of unit states is started, both on a new
     * session and when the fragment is shown.
     */
    private static final int EVENT_SERVICE_DELAY = 10000;
    /**
     * Tab indices follow the order in which setContent adds the tabs: info first, events second,
     * then the optional timeline.
     */
    public static final int TAB_INFO_POSITION = 0;
    public static final int TAB_EVENTS_POSITION = 1;
    public static final int TAB_TIMELINE_POSITION = 2;

    /**
     * Makes the first panel layout after creation open the panel, instead of applying a saved
     * state.
     */
    private boolean mIsFirstTimeLoaded = true;

    /**
     * Pixel height of the panel header, which is the part of the panel left visible above the
     * bottom edge after positioning.
     */
    private int mSlidingPanelHeaderHeight;
    private SlidingUpLayout mSlidingUpLayout;
    private ViewGroup mSlidingUpPanel;
    private ViewGroup mSlidingUpPanelHeader;
    private ViewGroup mBackView;
    private ViewGroup mPanelContent;
    private int mImageSize;
    private DateFormat mTimeFormat;
    /**
     * Static, so every instance shares the phrases and colour loaded by the most recent setContent
     * call.
     */
    private static String[] intervalPhrases;
    private static int mMetricColor;
    /**
     * Base bitmaps from which the motion and parking state images are built; they are decoded
     * again on every setContent.
     */
    private Bitmap mListMotion, mListParking;

    /**
     * Set after the panel content has had its first layout; updateActiveUnit only toggles the
     * swipe row closed once this is true.
     */
    private boolean mSwipeMenuInitialized;
    private TextView mReportButton;
    private TextView mCommandButton;
    private TextView mNotificationsButton;
    private TextView mLocatorButton;

    /**
     * Unit events that trigger a full header redraw; they are always registered and removed
     * together with mUnitEventHandler.
     */
    private static Enum[] handlingUnitsEvents = {
            Unit.events.changePosition, Item.events.changeName, ItemIcon.events.changeIcon
    };
    private Unit mUnit;
    private ViewPager mViewPager;
    private TabsAdapter mTabsAdapter;

    private TabHost mTabHost;

    /**
     * Rebinds the unit, restarts state polling and matches the timeline tab to the new session's
     * server version. With two tabs, the timeline is added only when the version is not old. With
     * more than two tabs and an old version, it is removed. Any other combination leaves the tabs
     * unchanged.
     */
    @Override
    public void onNewSession() {
        // Looking up the unit and changing tabs both need an attached fragment.
        if (!isAdded()) {
            return;
        }
        updateActiveUnit();
        getEventsService().startUpdatingUnitsStates(mEventServiceHandler, EVENT_SERVICE_DELAY);
        if (mTabHost != null && mTabsAdapter != null) {
            int currentCount = mTabsAdapter.getCount();
            if (currentCount == 2 && UnitUtils.isWsdkVersionOld(Session.getInstance().getAjaxVersion())) {
                return;
            }
            if (currentCount == 2 && !UnitUtils.isWsdkVersionOld(Session.getInstance().getAjaxVersion())) {
                Class clss = TimelineFragment.class;
                mTabsAdapter.addTab(mTabHost.newTabSpec(clss.getName()).setIndicator(getTabIndicator(getActivity(),
                        R.string.page_title_timeline)), clss, null);
            } else if (currentCount > 2 && UnitUtils.isWsdkVersionOld(Session.getInstance().getAjaxVersion())) {
                // Moves the selection off the timeline before removing it, so the TabHost is not
                // left on the index being deleted.
                mTabHost.setCurrentTab(TAB_EVENTS_POSITION);
                mTabsAdapter.removeTab(TAB_TIMELINE_POSITION);
            }
        }
    }

    /**
     * Callback from the events service after it updates unit states; exceptions from the redraw
     * are printed and swallowed instead of being thrown back into the service.
     */
    private EventServiceHandler mEventServiceHandler = new EventServiceHandler() {
        @Override
        public void onUnitStatesChanged() {
            try {
                updateUnitInfoAtUi();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Enables the notifications button only when the database holds at least one notification for
     * this server hash, the current user and the bound unit. The count is read on the calling
     * thread, and only the button change is posted to the UI thread. Does nothing when there is no
     * current user or no bound unit.
     */
    private NotificationsDbHelper.NotificationsObserver mNotificationsObserver
            = new NotificationsDbHelper.NotificationsObserver() {
        @Override
        public void onChange() {
            User u = Session.getInstance().getCurrUser();
            if (u != null && mUnit != null) {
                final int count = NotificationsDbHelper.getInstance(mActivity)
                        .getNotificationsCount(PushUtils.getCurrentServerHashCode(),
                                u.getId(), mUnit.getId());
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mNotificationsButton.setEnabled(count > 0);
                    }
                });
            }
        }
    };

    /**
     * Converts a 60 dp icon size to pixels for the Picasso request; for example, a density of 2.0
     * gives 120 px. This reads mActivity, so it relies on that field being set once super.onAttach
     * returns.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mImageSize = (int) (60.0f * mActivity.getResources().getDisplayMetrics().density);
        mTimeFormat = TimeUtils.getDeviceDefaultTimeFormat(activity);
    }

    /**
     * The header style comes from the key_header_type argument. A missing, empty or unknown name
     * falls back to MENU_TITLE_MAP, because valueOf throws for names that are not in the enum and
     * that exception is caught here.
     */
    @Override
    protected HeaderType getHeaderType() {
        String headerType = getArguments().getString("key_header_type");
        if (headerType != null && !headerType.isEmpty()) {
            try {
                return HeaderType.valueOf(headerType);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return HeaderType.MENU_TITLE_MAP;
    }

    /**
     * Called when the Fragment is visible to the user.  This is generally
     * tied to Activity.onResume of the containing
     * Activity's lifecycle.
     */
    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Builds the whole panel: it loads shared resources, finds the panel views, creates the tab
     * adapter with two or three tabs, and wires one-shot and ongoing layout listeners and the
     * action buttons. mUnit may still be null here, in which case updateActiveUnit fills the
     * header later.
     */
    @Override
    protected View setContent(LayoutInflater inflater, ViewGroup container) {
        setHeaderBackgroundColor(getResources().getColor(R.color.main_white));

        intervalPhrases = getResources().getStringArray(R.array.time_intervals_short);
        mMetricColor = getResources().getColor(R.color.metric_color);
        mListMotion = BitmapFactory.decodeResource(getResources(), R.drawable.list_motion);
        mListParking = BitmapFactory.decodeResource(getResources(), R.drawable.list_parking);

        mSlidingUpLayout = (SlidingUpLayout) inflater.inflate(R.layout.fragment_secondary_menu,
                container, false);
        mSlidingUpPanel = (ViewGroup) mSlidingUpLayout.findViewById(R.id.sliding_up_panel);
        mBackView = (ViewGroup) mSlidingUpLayout.findViewById(R.id.back_view);
        mSlidingUpPanelHeader = (ViewGroup) mSlidingUpLayout.findViewById(R.id.sliding_up_panel_header);
        mPanelContent = (ViewGroup) mSlidingUpLayout.findViewById(R.id.panel_content);

        mSlidingPanelHeaderHeight = getResources()
                .getDimensionPixelSize(R.dimen.secondary_menu_header_height);
        // Back hides the event cache view and the timeline, then hands off to the activity's
        // normal back handling.
        setOnBackClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mActivity != null) {
                    UIUtils.setVisibility(false, getActivity().findViewById(R.id.eventCache));
                    ((MainActivity) getActivity()).changeTimelineVisibility(false);
                    getActivity().onBackPressed();
                }
            }
        });

        // Fills the header right away if a unit was already bound before the view was rebuilt.
        if (mUnit != null) {
            updateUnitInfoAtUi();
        }

        mTabHost = (TabHost) mSlidingUpLayout.findViewById(android.R.id.tabhost);
        mTabHost.setup();

        mViewPager = (ViewPager) mSlidingUpLayout.findViewById(R.id.pager);
        // A limit of two keeps every page of the at most three tabs instantiated, so getFragment
        // and getTimeline can reach all of them.
        mViewPager.setOffscreenPageLimit(2);

        // Receives the current mUnit, which may still be null; updateActiveUnit later passes in
        // the real unit through updateUnit.
        mTabsAdapter = new TabsAdapter(getActivity(), mTabHost, mViewPager, mUnit);
        Class clss = UnitInfoFragment.class;
        mTabsAdapter.addTab(mTabHost.newTabSpec(clss.getName()).setIndicator(getTabIndicator(getActivity(),
                R.string.page_title_info)), clss, null);
        clss = UnitEventsFragment.class;
        mTabsAdapter.addTab(mTabHost.newTabSpec(clss.getName()).setIndicator(getTabIndicator(getActivity(),
                R.string.page_title_events)), clss, null);

        // The timeline tab is added only when the server reports a version that UnitUtils does not
        // treat as old; a null version skips it.
        if (Session.getInstance().getAjaxVersion() != null && !UnitUtils.isWsdkVersionOld(Session.getInstance().getAjaxVersion())) {
            clss = TimelineFragment.class;
            mTabsAdapter.addTab(mTabHost.newTabSpec(clss.getName()).setIndicator(getTabIndicator(getActivity(),
                    R.string.page_title_timeline)), clss, null);
        }
        // Events is the tab shown first.
        mTabHost.setCurrentTab(TAB_EVENTS_POSITION);
        // One-shot: once the back view has a size, the panel takes the same size, is anchored to
        // the bottom and is pushed down by its height minus the header height, so only the header
        // shows. For example, a 1000 px back view with a 120 px header gives a bottom margin of
        // -880. The saved panel state is applied at this point, and the listener then removes
        // itself.
        mBackView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                FrameLayout.LayoutParams newParams = new FrameLayout.LayoutParams(v.getWidth(), v.getHeight(), (Gravity.BOTTOM));
                newParams.bottomMargin = -(v.getHeight() - mSlidingPanelHeaderHeight);
                mSlidingUpPanel.setLayoutParams(newParams);
                onRestoreInstanceState();
                mBackView.removeOnLayoutChangeListener(this);
            }
        });

        // One-shot: fixes the content at its first measured size, opens the swipe row if the
        // arguments ask for it, and marks the swipe row as ready for updateActiveUnit.
        mPanelContent.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                       int oldLeft, int oldTop, int oldRight, int oldBottom) {
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(v.getWidth(), v.getHeight());
                mPanelContent.setLayoutParams(params);
                if (getArguments() != null && getArguments().getBoolean(KEY_KEEP_SWIPE_MENU_OPEN, false)) {
                    // Posted, so the toggle runs after this layout callback has returned rather
                    // than in the middle of it.
                    mSlidingUpPanelHeader.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if (mSlidingUpPanelHeader != null) {
                                    ((SwipingLeftLayout) mSlidingUpPanelHeader).toggle(true, false);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
                mSwipeMenuInitialized = true;
                mPanelContent.removeOnLayoutChangeListener(this);
            }
        });

        // Ongoing: every time the panel's bounds change, its new height becomes the map's bottom
        // padding; only the bottom argument carries a measured value.
        mSlidingUpPanel.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                       int oldLeft, int oldTop, int oldRight, int oldBottom) {
                if (oldLeft != left || oldRight != right || oldTop != top || oldBottom != bottom) {
                    ((MainActivity) mActivity).setMapPadding(-1, -1, -1,
                            bottom - top, false);
                }
            }
        });

        // Tapping the icon re-centres the map on the unit. Each tab fragment reselects the unit,
        // the bottom menu collapses, and 170 ms later the activity centres on the unit's last
        // position. Nothing happens without a unit, a known position or the adapter.
        mSlidingUpPanelHeader.findViewById(R.id.icon).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mUnit != null) {
                    UnitData.Position position = mUnit.getPosition();

                    if (position != null && mTabsAdapter != null) {
                        final LatLng latLng = new LatLng(position.getLatitude(), position.getLongitude());

                        for (int i = 0; i < mTabsAdapter.getCount(); i++) {
                            if (mTabsAdapter.getFragment(i) != null) {
                                mTabsAdapter.getFragment(i).reselectUnit(mUnit);
                            }
                        }
                        ((MainActivity) getActivity()).collapseBottomMenu();
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        ((MainActivity) getActivity())
                                                .centerOnUnit(latLng, true);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }, 170);
                    }
                }
            }
        });

        mReportButton = (TextView) mSlidingUpLayout.findViewById(R.id.button_reports);
        // Only shows a toast with the unit name followed by the word Report.
        mReportButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mUnit != null) {
                    UIUtils.showToast(getActivity(), mUnit.getName() + " Report");
                }
            }
        });
        mCommandButton = (TextView) mSlidingUpLayout.findViewById(R.id.button_commands);
        // Records the analytics event, opens the command screen for this unit, then animates the
        // swipe row closed.
        mCommandButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mUnit != null) {
                    getAnalytics().onActionButtonsEvent(Analytics.ActionButtonsParam.COMMANDS);
                    ((MainActivity) getActivity()).switchContent(UnitCommandsFragment.create(mUnit.getId()), true);
                    ((SwipingLeftLayout) mSlidingUpPanelHeader).toggle(false, true);
                }
            }
        });

        mNotificationsButton = (TextView) mSlidingUpLayout.findViewById(R.id.button_notifications);
        // Records the analytics event and opens the unit's notification list with a back-style
        // header.
        mNotificationsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() != null && mUnit != null) {
                    getAnalytics().onActionButtonsEvent(Analytics.ActionButtonsParam.NOTIFICATIONS);
                    ((MainActivity) getActivity()).switchToUnitNotifications(
                            new TabListAdapter.TabListItem(mUnit.getId(), mUnit.getName()),
                            HeaderType.BACK_TITLE_MAP);
                }
            }
        });
        mLocatorButton = (TextView) mSlidingUpLayout.findViewById(R.id.button_locator);
        // Records the analytics event, shows the locator link dialog for this unit's id, and
        // closes the swipe row.
        mLocatorButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() != null && mUnit != null) {
                    getAnalytics().onActionButtonsEvent(Analytics.ActionButtonsParam.LOCATOR);
                    UIUtils.showLinkDurationDialog(getActivity(), mUnit.getId());
                    ((SwipingLeftLayout) mSlidingUpPanelHeader).toggle(false, true);
                }
            }
        });
        return mSlidingUpLayout;
    }

    /**
     * Returns the timeline only while exactly three tab fragments are instantiated; otherwise it
     * returns null, for example when the timeline tab is absent or its page has not been created
     * yet.
     */
    public TimelineFragment getTimeline() {
        if (mTabsAdapter != null && mTabsAdapter.mFragments.size() == 3) {
            return (TimelineFragment) mTabsAdapter.mFragments.get(TAB_TIMELINE_POSITION);
        }
        return null;
    }


    /**
     * Any of the handlingUnitsEvents on the bound unit redraws the whole header on the UI thread.
     */
    private EventHandler mUnitEventHandler = new EventHandler() {
        @Override
        public void onEvent(Enum eventType, Object sender, Object data, Object callbackData) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateUnitInfoAtUi();
                }
            });
        }
    };

    /**
     * Server updates refresh only the state, ignition and age parts of the header. Passing null
     * makes updateUnitInfoExtraAtUi read the unit's current position itself.
     */
    private EventHandler mServerUpdatedHandler = new EventHandler() {
        @Override
        public void onEvent(Enum eventType, Object sender, Object data, Object callbackData) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (isAdded()) {
                        updateUnitInfoExtraAtUi(null);
                    }
                }
            });
        }
    };

    /**
     * After the unit's command set changes, enables the commands button only when at least one
     * command is available.
     */
    private EventHandler mChangeCommandsEventHandler = new EventHandler() {
        @Override
        public void onEvent(Enum eventType, Object sender, Object data, Object callbackData) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (isAdded() && mCommandButton != null && mUnit != null) {
                        if (UnitUtils.getAvailableCommands(mUnit).size() > 0) {
                            mCommandButton.setEnabled(true);
                        } else {
                            mCommandButton.setEnabled(false);
                        }
                    }
                }
            });
        }
    };

    /**
     * Applies the panel state after the back view's first layout. The first time, it always opens
     * the panel. Later, it matches the saved ordinal against 0, 1 and 2, and a missing value (-1)
     * or any other number leaves the layout as it is.
     */
    private void onRestoreInstanceState() {
        if (mIsFirstTimeLoaded) {
            mSlidingUpLayout.setInitialState(SlidingUpLayout.State.Opened);
            mIsFirstTimeLoaded = false;
        } else if (getArguments().getInt(KEY_SLIDING_PANEL_STATE, -1) == 0) {
            mSlidingUpLayout.setState(SlidingUpLayout.State.Closed);
        } else if (getArguments().getInt(KEY_SLIDING_PANEL_STATE, -1) == 1) {
            mSlidingUpLayout.setState(SlidingUpLayout.State.Opened);
        } else if (getArguments().getInt(KEY_SLIDING_PANEL_STATE, -1) == 2) {
            mSlidingUpLayout.setState(SlidingUpLayout.State.FullyOpened);
        }
    }

    /**
     * Reads the pager position, which the adapter's two listeners keep equal to the TabHost's
     * current tab.
     */
    public int getCurrentTab(){
        return mViewPager.getCurrentItem();
    }

    /**
     * Only steps the panel down from FullyOpened to Opened; Closed and Opened panels are left
     * alone.
     */
    public void collapseBottomMenu() {
        if (mSlidingUpLayout != null && mSlidingUpLayout.getState() == SlidingUpLayout.State.FullyOpened) {
                mSlidingUpLayout.setState(SlidingUpLayout.State.Opened);
        }
    }

    /**
     * Stores the panel state in the fragment arguments rather than in the state bundle, so
     * onRestoreInstanceState can read it from getArguments when the view is rebuilt.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        getArguments().putInt(KEY_SLIDING_PANEL_STATE, mSlidingUpLayout.getState().ordinal());
    }

    /**
     * Inflates a tab label without a parent; the TabHost attaches it when the tab spec is added.
     */
    private View getTabIndicator(Context context, int title) {
        View view = LayoutInflater.from(context).inflate(R.layout.view_tab_layout, null);
        TextView tv = (TextView) view.findViewById(R.id.tab_text);
        tv.setText(title);
        return view;
    }

    /**
     * Redraws the header from mUnit: name, icon, address, commands button, notifications button
     * and then the extra state info. The address comes from the per-position cache when it has an
     * entry. Otherwise the unit's previous address, or an empty string, is shown while an
     * asynchronous lookup runs, and the lookup's result replaces the text on the UI thread.
     */
    private void updateUnitInfoAtUi() {
        if (mUnit != null) {

            ((TextView) mSlidingUpPanelHeader.findViewById(R.id.name)).setText(mUnit.getName());

            Picasso.with(mActivity).load(mUnit.getIconUrl(mImageSize))
                    .into(((ImageView) mSlidingUpPanelHeader.findViewById(R.id.icon)));
            UnitData.Position position = mUnit.getPosition();
            if (position != null) {
                final LatLng latLng = new LatLng(position.getLatitude(), position.getLongitude());

                if (AddressUtils.UiAddressesCache.get(latLng) != null) {
                    ((TextView) mSlidingUpPanelHeader.findViewById(R.id.address)).
                            setText(AddressUtils.UiAddressesCache.get(latLng));
                } else {
                    if (AddressUtils.unitPreviousAddresses.get(mUnit) != null) {
                        ((TextView) mSlidingUpPanelHeader.findViewById(R.id.address))
                                .setText(AddressUtils.unitPreviousAddresses.get(mUnit));
                    } else {
                        ((TextView) mSlidingUpPanelHeader.findViewById(R.id.address)).setText("");
                    }

                    AddressUtils.resolveAddress(latLng, mUnit, new AddressUtils.AddressCallback() {
                        @Override
                        public void onAddressResolved(LatLng latLng, Unit u, final Spanned address) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    ((TextView) mSlidingUpPanelHeader.findViewById(R.id.address))
                                            .setText(address);
                                }
                            });
                        }
                    });
                }
            }
            // Guards the case where setContent calls this before the buttons have been looked up.
            if (mUnit != null && mCommandButton != null) {
                mCommandButton.setEnabled(UnitUtils.getAvailableCommands(mUnit).size() > 0);
            }

            // Runs the notifications query directly, so the button reflects the unit that is bound
            // now.
            mNotificationsObserver.onChange();
            // Passes on the position already read, so both parts of the header use the same one.
            updateUnitInfoExtraAtUi(position);
        }
    }

    /**
     * Fills the state row of the header; a null position is replaced by the unit's current
     * position, which is how server updates call it.
     */
    private void updateUnitInfoExtraAtUi(UnitData.Position position){
        if (mUnit != null) {
            if (position == null) {
                position = mUnit.getPosition();
            }
            // The ignition map holds a Boolean per unit id: true shows the on icon, while false or
            // a missing entry clears the image with resource 0.
            if (getEventsService().getUnitsIgnitions().get(mUnit.getId()) != null) {
                ((ImageView) mSlidingUpPanelHeader.findViewById(R.id.ignition_status))
                        .setImageResource(getEventsService().getUnitsIgnitions()
                                .get(mUnit.getId()) ? R.drawable.sensor_on : 0);
            } else {
                ((ImageView) mSlidingUpPanelHeader.findViewById(R.id.ignition_status)).setImageResource(0);
            }
            // The detailed row needs a state, a position and state.from. The start time and the
            // duration come from that start event, measured against server time, and a trip or
            // stop state also shows the distance.
            UnitState state = getEventsService().getUnitsStates().get(mUnit.getId());
            if (state != null && position != null && state.from != null) {
                mSlidingUpPanelHeader.findViewById(R.id.unit_info_above).setVisibility(View.VISIBLE);
                mSlidingUpPanelHeader.findViewById(R.id.current_status_no_data).setVisibility(View.GONE);
                ((TextView) mSlidingUpPanelHeader.findViewById(R.id.start)).setText(state.getStartAt(mMetricColor, mTimeFormat));
                ((TextView) mSlidingUpPanelHeader.findViewById(R.id.duration)).setText(UnitEventsUtils.getFormattedEventDuration(
                        (Session.getInstance().getServerTime() - state.from.t),
                        intervalPhrases,
                        mMetricColor));
                ((ImageView) mSlidingUpPanelHeader.findViewById(R.id.state_status))
                        .setImageBitmap(state.getStateDrawable(mListMotion, mListParking,
                                UnitUtils.getFormattedSpeed(position.getSpeed(),
                                        getResources())));
                // states 1 and 2 show the distance covered, the others a blue marker
                if (state.state == Event.STATE_TRIP || state.state == Event.STATE_STOP) {
                    ((ImageView) mSlidingUpPanelHeader.findViewById(R.id.activity_status)).setImageResource(R.drawable.unit_circle_state_green);
                    mSlidingUpPanelHeader.findViewById(R.id.distance).setVisibility(View.VISIBLE);
                    ((TextView) mSlidingUpPanelHeader.findViewById(R.id.distance))
                            .setText(UnitEventsUtils.getFormattedEventDistance(state.getDistanceWithMetric(), mMetricColor));
                } else {
                    ((ImageView) mSlidingUpPanelHeader.findViewById(R.id.activity_status))
                            .setImageResource(R.drawable.unit_circle_state_blue);
                    mSlidingUpPanelHeader.findViewById(R.id.distance).setVisibility(View.GONE);
                }
            } else {
                mSlidingUpPanelHeader.findViewById(R.id.unit_info_above).setVisibility(View.GONE);
                mSlidingUpPanelHeader.findViewById(R.id.current_status_no_data).setVisibility(View.VISIBLE);

                if (position != null) {
                    ((ImageView) mSlidingUpPanelHeader.findViewById(R.id.state_status))
                            .setImageBitmap(BitmapUtils.getSpeedBitmap(mListMotion, UnitUtils.getFormattedSpeed(position.getSpeed(), getResources())));
                    ((ImageView) mSlidingUpPanelHeader.findViewById(R.id.activity_status))
                            .setImageResource(R.drawable.unit_circle_state_gray);
                } else {
                    ((ImageView) mSlidingUpPanelHeader.findViewById(R.id.state_status)).setImageBitmap(null);
                    ((ImageView) mSlidingUpPanelHeader.findViewById(R.id.activity_status)).setImageResource(0);
                    ((ImageView) mSlidingUpPanelHeader.findViewById(R.id.ignition_status)).setImageResource(0);
                }
            }

            if (position != null) {
                mSlidingUpPanelHeader.findViewById(R.id.last_message_time_ago).setVisibility(View.VISIBLE);
                ((TextView) mSlidingUpPanelHeader.findViewById(R.id.last_message_time_ago))
                        .setText(TimeUtils.getRudeTimeAgo(getActivity(),
                                Session.getInstance().getServerTime(), position.getTime()));
                // The badge colour depends on the difference between server time and the message
                // time: up to 300 gives green, up to 3600 yellow, up to 86400 orange, and anything
                // larger gray. For example, a difference of 4000 is past 3600 but within 86400, so
                // the badge is orange.
                int res = R.drawable.ago_gray;
                long duration = Session.getInstance().getServerTime() - position.getTime();
                if (duration <= 300) {
                    res = R.drawable.ago_green;
                } else if (duration <= 3600) {
                    res = R.drawable.ago_yellow;
                } else if (duration <= 86400) {
                    res = R.drawable.ago_orange;
                }
                mSlidingUpPanelHeader.findViewById(R.id.last_message_time_ago).setBackgroundResource(res);
                // 7 * 24 * 60 * 60 is 604800; at or above that value, the icons set earlier are
                // cleared, so this check must stay after them.
                if (duration >= 7 * 24 * 60 * 60) {
                    ((ImageView) mSlidingUpPanelHeader.findViewById(R.id.ignition_status)).setImageResource(0);
                    ((ImageView) mSlidingUpPanelHeader.findViewById(R.id.activity_status)).setImageResource(0);
                    ((ImageView) mSlidingUpPanelHeader.findViewById(R.id.state_status)).setImageBitmap(null);
                }
            } else {
                // Without a position, there is no message time to show.
                mSlidingUpPanelHeader.findViewById(R.id.last_message_time_ago).setVisibility(View.GONE);
            }
        }
    }

    /**
     * Central place where the fragment starts and stops its live updates. It first removes the
     * notification and unit preview fragments, refreshes the header, and tells each tab fragment
     * the new visibility and current tab. Polling, unit listeners, the notifications observer, the
     * server listener and the header size listener are added in the shown branch and removed in
     * the hidden branch, so keep them paired when changing either branch.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (getActivity() != null) {
            Fragment notificationPreviewFragment = getActivity().getFragmentManager()
                    .findFragmentByTag(NotificationPreviewFragment.class.getName());
            if (notificationPreviewFragment != null) {
                getActivity().getFragmentManager().beginTransaction()
                        .disallowAddToBackStack()
                        .remove(notificationPreviewFragment)
                        .commit();
            }
            Fragment unitPreviewFragment = getActivity().getFragmentManager()
                    .findFragmentByTag(UnitPreviewFragment.class.getName());
            if (unitPreviewFragment != null) {
                getActivity().getFragmentManager().beginTransaction()
                        .disallowAddToBackStack()
                        .remove(unitPreviewFragment)
                        .commit();
            }
        }
        forceUpdateHeader();
        // Also tells the activity whether the timeline is the current page, so the timeline is
        // only visible while its tab is selected.
        if (mTabsAdapter != null && mTabHost != null) {
            for (int i = 0; i < mTabsAdapter.getCount(); i++) {
                BaseUnitFragment fragment = mTabsAdapter.getFragment(i);
                if (fragment != null) {
                    fragment.onVisibilityChange(!hidden, mTabHost.getCurrentTab());
                }
            }
            ((MainActivity) getActivity()).changeTimelineVisibility(getCurrentTab() == TAB_TIMELINE_POSITION);
        }
        if (mActivity != null) {
            if (hidden) {
                getEventsService().stopUpdatingUnitsStates();
                // Unit listeners exist only when a unit is bound, so their removal is skipped in
                // the same case.
                if (mUnit != null) {
                    mUnit.removeListener(mUnitEventHandler, handlingUnitsEvents);
                    mUnit.removeListener(mChangeCommandsEventHandler, Unit.events.changeCommands);
                }
                NotificationsDbHelper.getInstance(mActivity).removeObserver(mNotificationsObserver);
                // headerSizeListener was added by forceUpdateMapPaddings when the fragment was
                // shown.
                if (getHeaderContainerView() != null) {
                    getHeaderContainerView().removeOnLayoutChangeListener(headerSizeListener);
                }
                ((MainActivity) mActivity).setMapPadding(0, 0, 0, 0, false);
                Session.getInstance().removeListener(mServerUpdatedHandler, Session.events.serverUpdated);
            } else {
                getEventsService().startUpdatingUnitsStates(mEventServiceHandler, EVENT_SERVICE_DELAY);
                Session.getInstance().addListener(mServerUpdatedHandler, Session.events.serverUpdated);
                if (mUnit != null) {
                    mUnit.addListener(mUnitEventHandler, handlingUnitsEvents);
                    mUnit.addListener(mChangeCommandsEventHandler, Unit.events.changeCommands);
                    // Sets the commands button straight away, because changeCommands events missed
                    // while hidden were not received.
                    mCommandButton.setEnabled(UnitUtils.getAvailableCommands(mUnit).size() > 0);
                }
                NotificationsDbHelper.getInstance(mActivity).addObserver(mNotificationsObserver);
                // Re-applies both paddings now, since the panel and header may already be laid out
                // and then no layout change would report their sizes.
                forceUpdateMapPaddings();
            }
        }
    }

    /**
     * Sets the map's top padding to the header height and its bottom padding to the panel height,
     * using 0 for a view that is missing. It also subscribes headerSizeListener, so later header
     * size changes update the top padding.
     */
    public void forceUpdateMapPaddings() {
        int headerSize = 0;
        if (getHeaderContainerView() != null) {
            getHeaderContainerView().addOnLayoutChangeListener(headerSizeListener);
            headerSize = getHeaderContainerView().getHeight();
        }
        int footerSize = mSlidingUpPanel != null ? mSlidingUpPanel.getHeight() : 0;
        ((MainActivity) mActivity).setMapPadding(-1, headerSize, -1, footerSize, true);
    }

    /**
     * While attached to an activity, sends the header's new height as the map's top padding
     * whenever the header's bounds change.
     */
    private View.OnLayoutChangeListener headerSizeListener = new View.OnLayoutChangeListener() {
        @Override
        public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
            if (mActivity != null) {
                if (left != oldLeft || right != oldRight || top != oldTop || bottom != oldBottom) {
                    ((MainActivity) mActivity).setMapPadding(-1, bottom - top, -1, -1, true);
                }
            }
        }
    };

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Binds the unit named by the unit_id_key argument. If it is the unit already bound, the
     * header is redrawn and each tab fragment reselects it. If it is a different Unit, the
     * listeners move from the old unit to the new one, and the adapter and tab fragments receive
     * it. Any other result, including no item for the id, leaves the current binding unchanged.
     * mTabsAdapter is used without a check, so setContent must have run first.
     */
    public void updateActiveUnit() {
        // Closes an open swipe row before switching units, but only after the panel content has
        // had its first layout.
        if (mSlidingUpPanelHeader != null && mSwipeMenuInitialized ) {
            ((SwipingLeftLayout) mSlidingUpPanelHeader).toggle(false, false);
        }

        long unitId = getArguments().getLong("unit_id_key", 0);

        Item item = Session.getInstance().getItem(unitId);

        if (mUnit != null && mUnit.equals(item)) {

            updateUnitInfoAtUi();
            mTabsAdapter.updateUnit(mUnit);
            for (int i = 0; i < mTabsAdapter.getCount(); i++) {
                if (mTabsAdapter.getFragment(i) != null) {
                    mTabsAdapter.getFragment(i).reselectUnit(mUnit);
                }
            }
            return;
        }

        if (item != null && item instanceof Unit) {
            if (mUnit != null) {
                mUnit.removeListener(mUnitEventHandler, handlingUnitsEvents);
                mUnit.removeListener(mChangeCommandsEventHandler, Unit.events.changeCommands);
            }
            mUnit = (Unit) item;
            mTabsAdapter.updateUnit(mUnit);
            mUnit.addListener(mUnitEventHandler, handlingUnitsEvents);
            mUnit.addListener(mChangeCommandsEventHandler, Unit.events.changeCommands);

            for (int i = 0; i < mTabsAdapter.getCount(); i++) {
                if (mTabsAdapter.getFragment(i) != null) {
                    mTabsAdapter.getFragment(i).updateUnit(mUnit);
                }
            }
            updateUnitInfoAtUi();
            return;
        }
    }

    /**
     * Height taken from the panel's layout bounds, or 0 while the fragment is not visible.
     */
    public int getSlidingUpPanelHeight() {
        return isVisible() ? mSlidingUpPanel.getBottom() - mSlidingUpPanel.getTop() : 0;
    }

    /**
     * Returns 0 when the header container is missing or not VISIBLE, so callers can add it to
     * padding directly.
     */
    public int getHeaderContainerHeight() {
        if (getHeaderContainerView() != null && getHeaderContainerView().getVisibility() == View.VISIBLE) {
            return getHeaderContainerView().getHeight();
        }
        return 0;
    }

    /**
     * Drives both the TabHost strip and the ViewPager from one list of TabInfo entries. The
     * TabHost holds empty placeholder content while the pager shows the real fragments, and the
     * tab and page listeners keep the two selected indices equal. Fragments that have been created
     * are tracked by position in mFragments, so the outer fragment can reach them.
     */
    public class TabsAdapter extends FragmentPagerAdapter
            implements TabHost.OnTabChangeListener, ViewPager.OnPageChangeListener {
        private final Context mContext;
        private final TabHost mTabHost;
        private final ViewPager mViewPager;
        private final ArrayList<TabInfo> mTabs = new ArrayList<>();
        /**
         * Holds only pages the pager has instantiated: instantiateItem adds entries and
         * destroyItem removes them, so a lookup can return null.
         */
        private final SparseArray<BaseUnitFragment> mFragments = new SparseArray<>();
        /**
         * Unit given to every newly created tab fragment in getItem; the outer fragment keeps it
         * current through updateUnit.
         */
        private Unit mUnit;

        /**
         * The TabHost needs content for every tab; an empty view with zero minimum size leaves the
         * real content to the pager.
         */
        class DummyTabFactory implements TabHost.TabContentFactory {
            private final Context mContext;

            public DummyTabFactory(Context context) {
                mContext = context;
            }

            @Override
            public View createTabContent(String tag) {
                View v = new View(mContext);
                v.setMinimumWidth(0);
                v.setMinimumHeight(0);
                return v;
            }
        }

        final class TabInfo {
            private final String tag;
            private final Class<?> clss;
            private final Bundle args;

            TabInfo(String _tag, Class<?> _class, Bundle _args) {
                tag = _tag;
                clss = _class;
                args = _args;
            }
        }

        /**
         * Registers itself as the pager's adapter and as both the tab-change and page-change
         * listener.
         */
        public TabsAdapter(Activity activity, TabHost tabHost, ViewPager pager, Unit u) {
            super(activity.getFragmentManager());
            mContext = activity;
            mTabHost = tabHost;
            mViewPager = pager;
            mTabHost.setOnTabChangedListener(this);
            mViewPager.setAdapter(this);
            mViewPager.setOnPageChangeListener(this);
            mUnit = u;
        }


        public void updateUnit(Unit u) {
            mUnit = u;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // super.instantiateItem can return a fragment that already exists in the fragment
            // manager as well as a new one; either way, it is recorded under its position.
            BaseUnitFragment fragment = (BaseUnitFragment) super.instantiateItem(container, position);
            mFragments.put(position, fragment);
            return fragment;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            mFragments.remove(position);
            super.destroyItem(container, position, object);
        }

        /**
         * Tabs are appended, so each tab's position is its index in mTabs; notifyDataSetChanged
         * lets the pager pick up the new page count.
         */
        public void addTab(TabHost.TabSpec tabSpec, Class<?> clss, Bundle args) {
            tabSpec.setContent(new DummyTabFactory(mContext));
            String tag = tabSpec.getTag();

            TabInfo info = new TabInfo(tag, clss, args);
            mTabs.add(info);
            mTabHost.addTab(tabSpec);
            notifyDataSetChanged();
        }

        /**
         * Removes the tab entry and its view from the strip, forgets any fragment recorded at that
         * index, then refreshes the layout and the pager.
         */
        public void removeTab(int index) {
            mTabs.remove(index);
            mTabHost.getTabWidget().removeView(
                    mTabHost.getTabWidget().getChildTabViewAt(index));
            mTabHost.requestLayout();
            mTabHost.invalidate();
            if (mFragments.get(index) != null) {
                mFragments.remove(index);
            }
            notifyDataSetChanged();
        }


        @Override
        public int getCount() {
            return mTabs.size();
        }

        public BaseUnitFragment getFragment(int position) {
            return mFragments.get(position);
        }

        /**
         * The pager calls this only when no fragment exists for the position; it creates the
         * fragment from the tab's class and gives it the current unit.
         */
        @Override
        public BaseUnitFragment getItem(int position) {
            TabInfo info = mTabs.get(position);
            BaseUnitFragment tabFragment = (BaseUnitFragment)
                    Fragment.instantiate(mContext, info.clss.getName(), info.args);
            tabFragment.updateUnit(mUnit);

            Bundle bundle = new Bundle();
            tabFragment.setArguments(bundle);
            return tabFragment;
        }

        /**
         * Moves the pager to the selected tab, then tells each existing tab fragment whether it is
         * now selected by comparing tabId with the class name used as the tab tag. The timeline
         * also receives the event cache views before it is notified.
         */
        @Override
        public void onTabChanged(String tabId) {
            int position = mTabHost.getCurrentTab();
            mViewPager.setCurrentItem(position);
            if (getFragment(TAB_INFO_POSITION) != null) {
                ((UnitInfoFragment) getFragment(TAB_INFO_POSITION))
                        .onTabChanged(tabId.equals(UnitInfoFragment.class.getName()));
            }
            if (getFragment(TAB_TIMELINE_POSITION) != null) {
                ((TimelineFragment) getFragment(TAB_TIMELINE_POSITION))
                        .setEventCacheButton(getEventCache(), getCacheStub());
                ((TimelineFragment) getFragment(TAB_TIMELINE_POSITION))
                        .onTabChanged(tabId.equals(TimelineFragment.class.getName()));
            }
            if (getFragment(TAB_EVENTS_POSITION) != null) {
                ((UnitEventsFragment) getFragment(TAB_EVENTS_POSITION))
                        .onTabChanged(tabId.equals(UnitEventsFragment.class.getName()));
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        /**
         * Selects the matching tab while descendant focus is blocked, so the tab views do not take
         * focus during the switch, then restores the previous focusability. The resulting
         * onTabChanged call moves the pager to the position it is already on.
         */
        @Override
        public void onPageSelected(int position) {
            TabWidget widget = mTabHost.getTabWidget();
            int oldFocusability = widget.getDescendantFocusability();
            widget.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
            mTabHost.setCurrentTab(position);
            widget.setDescendantFocusability(oldFocusability);
        }
    }

}

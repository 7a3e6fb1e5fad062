/*
 * Shows the current user's stored push notifications as a horizontal strip of tabs, grouped by
 * unit or by notification name, above a vertical list of the notifications for the selected tab.
 * loadCursorData does the database work on a worker thread. It builds the tab items from the
 * unfiltered cursor and narrows the cursor when a tab other than the adapter's first item is
 * selected. It then marks the selected tab as read and hands everything to updateAdaptersAtUi,
 * which swaps the data on the UI thread. Radio buttons change displayMode, tab clicks change
 * mSelectedTabItem, and swiping a row deletes it. A database observer reloads the list while the
 * fragment is resumed. displayMode and mSelectedTabItem are shared between worker and UI threads.
 */
package com.jalberix.wialon_client.ui.fragments;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.jalberix.wialon_client.R;
import com.jalberix.wialon_client.analytics.Analytics;
import com.jalberix.wialon_client.db.NotificationsDbHelper;
import com.jalberix.wialon_client.ui.MainActivity;
import com.jalberix.wialon_client.ui.adapters.ContentAdapter;
import com.jalberix.wialon_client.ui.adapters.TabListAdapter;
import com.jalberix.wialon_client.ui.adapters.TabListAdapter.TabListItem;
import com.jalberix.wialon_client.ui.fragments.base.BaseHeaderFragment;
import com.jalberix.wialon_client.ui.views.CircularProgressView;
import com.jalberix.wialon_client.ui.views.utils.NotificationsSwipeToDismissListener;
import com.jalberix.wialon_client.utils.PushUtils;
import com.wialon.core.Session;
import com.wialon.item.User;

import it.sephiroth.android.library.widget.AbsHListView;
import it.sephiroth.android.library.widget.HListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class NotificationsFragment extends BaseHeaderFragment {

    /**
     * Delay in milliseconds before re-applying the tab selection and restoring the content scroll
     * position; postDelayed makes these run after the current UI pass that changed the adapters.
     */
    private static final long APPLY_ITEM_SELECTION_DELAY = 100L;

    /**
     * Created on the main thread in onCreate; onDestroy removes every pending callback so delayed
     * selection and scroll runnables do not run after destruction.
     */
    private Handler mHandler;

    private ContentAdapter mContentAdapter;
    private ListView mContentList;
    private CircularProgressView mProgress;
    private TextView mEmptyTextView;

    private HListView mTabList;
    private TabListAdapter mTabListAdapter;

    /**
     * Read and written both on the UI thread (clicks, radio buttons) and from the delete success
     * callback.
     */
    private TabListItem mSelectedTabItem;
    /**
     * Chooses how tabs are grouped: UNIT uses unit_id plus the unit name from the row's params
     * JSON, NOTIFICATION uses the notification_name column. Set to UNIT when the view is created
     * and changed only by the radio buttons.
     */
    private DisplayMode displayMode;

    /**
     * Registered only between onResume and onPause; reloads the current tab without scrolling
     * either list. The null check skips reloads that would arrive before setContent has built the
     * adapter.
     */
    private NotificationsDbHelper.NotificationsObserver mObserver = new NotificationsDbHelper.NotificationsObserver() {
        @Override
        public void onChange() {
            if (mContentAdapter != null) {
                loadCursorData(mSelectedTabItem, false, false);
            }
        }
    };

    @Override
    protected HeaderType getHeaderType() {
        // Missing or empty values, and names that HeaderType.valueOf rejects, fall back to
        // MENU_TITLE_MAP; valueOf failures are only logged.
        String type = getArguments().getString("key_header_type");
        if (type != null && !type.isEmpty()) {
            try {
                return HeaderType.valueOf(type);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return HeaderType.MENU_TITLE_MAP;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mHandler = new Handler();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mHandler.removeCallbacksAndMessages(null);
    }

    @Override
    protected View setContent(LayoutInflater inflater, ViewGroup container) {
        View notificationsView = inflater.inflate(R.layout.fragment_notifications, container, false);
        // Each button is tagged with its DisplayMode, which FilterCheckedListener reads back when
        // the button becomes checked.
        initRadioButton(notificationsView.findViewById(R.id.byNotifications), DisplayMode.NOTIFICATION);
        initRadioButton(notificationsView.findViewById(R.id.byUnits), DisplayMode.UNIT);
        mContentList = (ListView) notificationsView.findViewById(R.id.notifications_list);
        mProgress = (CircularProgressView) notificationsView.findViewById(R.id.progress);
        mEmptyTextView = (TextView) notificationsView.findViewById(R.id.empty);
        // The adapter starts without a cursor; the first data arrives from loadCursorData.
        mContentAdapter = new ContentAdapter(getActivity(), null);
        mContentList.setAdapter(mContentAdapter);
        mContentList.setOnItemClickListener(new ContentItemClickListener());
        displayMode = DisplayMode.UNIT;

        initTabList(notificationsView);

        // The content list stays hidden behind the spinner until updateAdaptersAtUi hides the
        // progress.
        showHideProgress(true);
        // A tab item passed in the arguments preselects that tab and scrolls the strip to it. It
        // is removed after use, so a later recreation of the view starts at the first tab instead.
        boolean scrollToSelectedUnit = getArguments().containsKey("tab_list_item");
        if (scrollToSelectedUnit) {
            mSelectedTabItem = (TabListItem) getArguments().getSerializable("tab_list_item");
            getArguments().remove("tab_list_item");
        } else {
            mSelectedTabItem = mTabListAdapter.getFirstItem();
        }
        // The tab strip scrolls only for a preselected item, but the content list always starts at
        // the top on the first load.
        loadCursorData(mSelectedTabItem, scrollToSelectedUnit, true);

        setOnBackClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });

        // Rows can only be swiped to the left. The same listener also supplies the list's scroll
        // listener.
        NotificationsSwipeToDismissListener onTouchListener =
                new NotificationsSwipeToDismissListener(mContentList, new DismissCallbacksListener());
        onTouchListener.setSwipeViewId(R.id.notification_container);
        onTouchListener.setRightSwipeEnabled(false);
        mContentList.setOnTouchListener(onTouchListener);
        mContentList.setOnScrollListener(onTouchListener.makeScrollListener());
        // Tapping the linked span inside a row opens that unit on the map by id; the cast requires
        // the host activity to be MainActivity.
        mContentAdapter.setSpannableClickListener(new ContentAdapter.SpannableClickListener() {
            @Override
            public void onSpannedTextClick(long id) {
                ((MainActivity) getActivity()).switchToUnitAtMap(id);
            }
        });

        return notificationsView;
    }

    private void initRadioButton(View button, DisplayMode displayMode) {
        ((RadioButton) button).setOnCheckedChangeListener(new FilterCheckedListener());
        button.setTag(displayMode);
    }

    private void loadCursorData(final TabListItem selectedTabItem,
                                final boolean scrollTabListAfter, final boolean scrollContentListAfter) {
        // With no current user nothing is loaded or posted, so the progress spinner stays visible.
        runOnWorkerThread(new Runnable() {
            @Override
            public void run() {
                Cursor cursor;
                User user = Session.getInstance().getCurrUser();
                if (user != null) {
                    long userId = user.getId();
                    NotificationsDbHelper dbHelper = NotificationsDbHelper.getInstance(getActivity());

                    // The unfiltered cursor is always queried first because the tab strip must
                    // list every unit or name, not just those in the selected tab.
                    Cursor allCursor = dbHelper.getNotificationsCursor(PushUtils.getCurrentServerHashCode(), userId, -1);
                    List<TabListItem> tabListItems = getTabList(allCursor);

                    // For the first tab the unfiltered cursor itself is displayed. For any other
                    // tab it is closed and replaced by a query filtered to that tab.
                    if (!mTabListAdapter.isFirstItem(selectedTabItem)) {
                        allCursor.close();
                        allCursor = loadTabItems(userId, selectedTabItem);
                    }
                    cursor = allCursor;

                    // Marking as read happens here on the worker thread, before the result is
                    // posted to the UI.
                    dbHelper.markAsReadNotifications(PushUtils.getCurrentServerHashCode(), userId, selectedTabItem.getId());
                    updateAdaptersAtUi(cursor, selectedTabItem, scrollTabListAfter, tabListItems, scrollContentListAfter);
                }
            }
        });
    }

    /**
     * Returns a new open cursor filtered by the selected tab: by item id in UNIT mode, by item
     * name in NOTIFICATION mode. The caller must close it or pass it to the adapter. Because the
     * switch covers both enum values, the throwing branch is reached only if displayMode is null
     * or a new value is added.
     */
    private Cursor loadTabItems(long userId, TabListItem selectedTabItem) {
        Cursor cursor;
        switch (displayMode) {
            case UNIT:
                cursor = NotificationsDbHelper.getInstance(getActivity())
                        .getNotificationsCursor(PushUtils.getCurrentServerHashCode(), userId, selectedTabItem.getId(), -1);
                break;
            case NOTIFICATION:
                cursor = NotificationsDbHelper.getInstance(getActivity())
                        .getNotificationsCursorByNotificationName(PushUtils.getCurrentServerHashCode(), userId, selectedTabItem.getName(), -1);
                break;
            default:
                throw new IllegalArgumentException(
                        String.format("No implementation for such display mode. [displayMode=%s]", displayMode)
                );
        }
        return cursor;
    }

    private void initTabList(View notificationsView) {
        mTabList = (HListView) notificationsView.findViewById(R.id.units_list);
        // Blank spacers as wide as getTabListMiddlePoint at both ends let the first and last tabs
        // scroll to the centre. The header spacer shifts every adapter index up by one list
        // position, hence the +1 and -1 elsewhere.
        mTabList.addFooterView(createTabListEmptyView(), null, false);
        mTabList.addHeaderView(createTabListEmptyView(), null, false);
        mTabList.setVisibility(View.INVISIBLE);
        mTabList.setStackFromRight(false);
        mTabList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        mTabList.setSelector(R.drawable.unit_at_notification_selector);

        // Four times the platform scroll friction makes flings on the tab strip stop sooner.
        float friction = ViewConfiguration.getScrollFriction() * 4;
        mTabList.setFriction(friction);

        mTabListAdapter = new TabListAdapter(getActivity());
        mTabList.setAdapter(mTabListAdapter);
        mTabList.setOnItemClickListener(new TabListItemClickListener());
        // Returning false leaves long clicks unconsumed.
        mTabList.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return false;
            }
        });
    }

    private View createTabListEmptyView() {
        View view = new View(getActivity());
        view.setLayoutParams(new AbsHListView.LayoutParams(getTabListMiddlePoint(), ViewGroup.LayoutParams.MATCH_PARENT));
        return view;
    }

    /**
     * Left offset that centres one tab: half the screen width minus half the tab width. For
     * example, a 1080 px screen and a 200 px tab give 540 - 100 = 440.
     */
    private int getTabListMiddlePoint() {
        Resources res = getResources();
        return (res.getDisplayMetrics().widthPixels / 2)
                - ((int) res.getDimension(R.dimen.notifications_unit_width) / 2);
    }

    private List<TabListItem> getTabList(Cursor cursor) {
        switch (displayMode) {
            case UNIT:
                return getUnitsList(cursor);
            case NOTIFICATION:
                return getNotificationsList(cursor);
            default:
                throw new IllegalArgumentException(
                        String.format("No implementation for such display mode. [displayMode=%s]", displayMode)
                );
        }
    }

    /**
     * Builds one tab per distinct unit_id, relying on TabListItem equality for contains. A row
     * with null params, non-object JSON, or no "unm" key adds nothing. A later row for the same
     * unit that does carry a name can still add the tab. The result is sorted by name, ignoring
     * case.
     */
    private List<TabListItem> getUnitsList(Cursor cursor) {
        List<TabListItem> unitsList = new ArrayList<>();
        TabListItem unitListItem;
        String params;
        JsonElement jsonElement;
        if (cursor.moveToFirst()) {
            do {
                unitListItem = new TabListItem(cursor.getLong(cursor.getColumnIndex("unit_id")));
                if (!unitsList.contains(unitListItem)) {
                    params = cursor.getString(cursor.getColumnIndex("params"));
                    if (params != null) {
                        jsonElement = Session.getInstance().getJsonParser().parse(params);
                        if (jsonElement != null && jsonElement.isJsonObject()
                                && jsonElement.getAsJsonObject().has("unm")) {
                            unitListItem.setName(jsonElement.getAsJsonObject().get("unm").getAsString());
                            unitsList.add(unitListItem);
                        }
                    }
                }
            } while (cursor.moveToNext());
        }
        Collections.sort(unitsList, new TabListItemsComparator());
        return unitsList;
    }

    /**
     * One tab per distinct non-empty notification_name, with duplicates found through TabListItem
     * equality, sorted by name ignoring case.
     */
    private List<TabListItem> getNotificationsList(Cursor cursor) {
        List<TabListItem> notificationsList = new ArrayList<>();
        TabListItem notificationListItem;
        String notificationName;
        if (cursor.moveToFirst()) {
            do {
                notificationName = cursor.getString(cursor.getColumnIndex("notification_name"));
                if (!TextUtils.isEmpty(notificationName)) {
                    notificationListItem = new TabListItem(notificationName);
                    if (!notificationsList.contains(notificationListItem)) {
                        notificationsList.add(notificationListItem);
                    }
                }
            } while (cursor.moveToNext());
        }
        Collections.sort(notificationsList, new TabListItemsComparator());
        return notificationsList;
    }

    private void updateAdaptersAtUi(final Cursor cursor, final TabListItem selectedTabItem, final boolean scrollTabList,
                                    final List<TabListItem> tabListItems, final boolean scrollNotificationListAfter) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The third argument tells the adapter whether a filtered tab, rather than the
                // first one, is being shown.
                mContentAdapter.changeCursor(cursor, displayMode, !mTabListAdapter.isFirstItem(selectedTabItem));
                mContentAdapter.notifyDataSetChanged();
                if (scrollNotificationListAfter) {
                    mContentList.setSelectionAfterHeaderView();
                }
                // The empty-state text appears exactly when the new cursor has no rows.
                mEmptyTextView.setVisibility(mContentAdapter.getCount() == 0 ? View.VISIBLE : View.GONE);
                mTabListAdapter.setItems(tabListItems);
                // Tab list positions are shifted by one because of the spacer header view
                final int index = mTabListAdapter.getPosition(selectedTabItem);
                // For example, a selected item at adapter index 2 sits at list position 3, because
                // the spacer header occupies position 0. A negative index skips the delayed scroll
                // below.
                final int pos = index + 1;
                mTabList.setItemChecked(pos, true);
                if (mTabList.getVisibility() == View.INVISIBLE) {
                    mTabList.setVisibility(View.VISIBLE);
                }
                showHideProgress(false);
                // Checking, selecting and centring are repeated after a delay, so they act on the
                // tab strip once its new items have been applied.
                if (scrollTabList && index >= 0) {
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mTabList.setItemChecked(pos, true);
                            mTabList.setSelection(pos);
                            smoothScrollToPositionFromLeft(pos);
                        }
                    }, APPLY_ITEM_SELECTION_DELAY);
                }
            }
        });
    }

    /**
     * Any exception thrown by the tab strip while scrolling is logged and ignored.
     */
    private void smoothScrollToPositionFromLeft(int position) {
        try {
            mTabList.smoothScrollToPositionFromLeft(position, getTabListMiddlePoint());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showHideProgress(boolean showProgress) {
        // Showing progress hides the content list at alpha 0 and shows the spinner at alpha 1;
        // hiding progress does the reverse.
        animateShowHideProgress(mContentList, showProgress ? View.GONE : View.VISIBLE, showProgress ? 0 : 1);
        animateShowHideProgress(mProgress, !showProgress ? View.GONE : View.VISIBLE, !showProgress ? 0 : 1);
    }

    /**
     * Visibility is set immediately and again when the fade ends. Nothing happens if the fragment
     * is not attached, since getResources would throw there and worker callbacks can arrive after
     * detachment.
     */
    private void animateShowHideProgress(final View view, final int visibility, float alpha) {
        if (isAdded()) {
            int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);
            view.setVisibility(visibility);
            view.animate()
                    .setDuration(shortAnimTime)
                    .alpha(alpha)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            view.setVisibility(visibility);
                        }
                    });
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The immediate onChange picks up any changes made while the observer was unregistered.
        NotificationsDbHelper.getInstance(getActivity()).addObserver(mObserver);
        mObserver.onChange();
    }

    @Override
    public void onPause() {
        super.onPause();
        NotificationsDbHelper.getInstance(getActivity()).removeObserver(mObserver);
    }

    @Override
    public void onDestroyView() {
        // Clears the adapter's cursor before the views go away.
        mContentAdapter.changeCursor(null, displayMode, false);
        super.onDestroyView();
    }

    public enum DisplayMode {
        UNIT, NOTIFICATION
    }

    /**
     * Orders by name ignoring case; both items must have non-null names.
     */
    private class TabListItemsComparator implements Comparator<TabListItem> {
        @Override
        public int compare(TabListItem lhs, TabListItem rhs) {
            return lhs.getName().compareToIgnoreCase(rhs.getName());
        }
    }

    private class FilterCheckedListener implements CompoundButton.OnCheckedChangeListener {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Only the newly checked button acts, so switching modes triggers one reload, not one
            // per button.
            if (isChecked) {
                displayMode = (DisplayMode) buttonView.getTag();
                mTabListAdapter.setDisplayMode(displayMode);
                getAnalytics().onNotificationsFilterEvent(determineParamByDisplayMode(displayMode));
                // Position 1 is the first real tab after the spacer header. The selection then
                // resets to the adapter's first item.
                mTabList.setItemChecked(1, true);
                mSelectedTabItem = mTabListAdapter.getFirstItem();
                loadCursorData(mSelectedTabItem, false, false);
            }
        }

        /**
         * Both enum values are mapped, so null is returned only for an unmapped future value.
         */
        private Analytics.NotificationsFilterParam determineParamByDisplayMode(DisplayMode displayMode) {
            Analytics.NotificationsFilterParam param = null;
            switch (displayMode) {
                case UNIT:
                    param = Analytics.NotificationsFilterParam.BY_UNIT;
                    break;
                case NOTIFICATION:
                    param = Analytics.NotificationsFilterParam.BY_NOTIFICATIONS;
                    break;
            }
            return param;
        }
    }

    private class TabListItemClickListener implements HListView.OnItemClickListener {
        @Override
        public void onItemClick(it.sephiroth.android.library.widget.AdapterView<?> parent, View view, int position, long id) {
            // Subtracting one turns the list position into an adapter index. Tapping the tab that
            // is already selected does nothing.
            if (mSelectedTabItem.equals(mTabListAdapter.getItem(position - 1))) {
                return;
            }
            smoothScrollToPositionFromLeft(position);
            showHideProgress(true);
            mSelectedTabItem = (TabListItem) mTabListAdapter.getItem(position - 1);
            loadCursorData(mSelectedTabItem, false, true);
        }
    }

    private class ContentItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The row is opened on the map only when its params are a JSON object with both "x"
            // and "y".
            NotificationsDbHelper.Notification notification = NotificationsDbHelper.getInstance(mActivity).getNotification(id);
            if (notification != null && notification.params != null) {
                JsonElement jsonElement = Session.getInstance().getJsonParser().parse(notification.params);
                if (jsonElement != null && jsonElement.isJsonObject()
                        && jsonElement.getAsJsonObject().has("x")
                        && jsonElement.getAsJsonObject().has("y")) {
                    ((MainActivity) getActivity()).switchToNotificationAtMap(id);
                }
            }
        }
    }

    private class DismissCallbacksListener implements NotificationsSwipeToDismissListener.DismissCallbacks {
        @Override
        public boolean canDismiss(int position) {
            return true;
        }

        @Override
        public void onDismiss(ListView listView, int[] reversedPositions) {
            for (int position : reversedPositions) {
                if (position < mContentAdapter.getCount()) {
                    Cursor cursor = (Cursor) mContentAdapter.getItem(position);
                    if (cursor != null) {
                        // The adapter item is a cursor positioned on the dismissed row; its _id
                        // identifies the stored notification.
                        long id = cursor.getLong(cursor.getColumnIndex("_id"));
                        deleteNotification(id);
                        return;
                    }
                }
            }
        }

        /**
         * Runs the delete on a worker thread and refreshes the lists only after it succeeds.
         */
        private void deleteNotification(final long id) {
            runOnWorkerThread(new Runnable() {
                @Override
                public void run() {
                    NotificationsDbHelper.getInstance(getActivity())
                            .deleteNotification(id, new NotificationsDbHelper.NotificationsHandler() {
                                @Override
                                public void onSuccess() {
                                    boolean scrollTabListAfter = false;
                                    // After a deletion empties a filtered tab, the selection falls
                                    // back to the first tab and the strip scrolls to it. The
                                    // temporary count cursor is closed either way, and the first
                                    // tab needs no check.
                                    if (!mTabListAdapter.isFirstItem(mSelectedTabItem)) {
                                        Cursor cursor = loadTabItems(Session.getInstance().getCurrUser().getId(), mSelectedTabItem);
                                        if (cursor.getCount() == 0) {
                                            scrollTabListAfter = true;
                                        }
                                        if (scrollTabListAfter) {
                                            mSelectedTabItem = mTabListAdapter.getFirstItem();
                                        }
                                        cursor.close();
                                    }
                                    final boolean finalScrollTabListAfter = scrollTabListAfter;
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Captured before reloading so the list can return to
                                            // roughly the same place after the row disappears,
                                            // instead of the top where the reload's
                                            // scrollContentListAfter flag sends it.
                                            final int firstVisiblePosition = mContentList.getFirstVisiblePosition();
                                            loadCursorData(mSelectedTabItem, finalScrollTabListAfter, true);
                                            if (mHandler != null) {
                                                mHandler.postDelayed(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        if (mContentList != null) {
                                                            mContentList.setSelectionFromTop(firstVisiblePosition, 0);
                                                        }
                                                    }
                                                }, APPLY_ITEM_SELECTION_DELAY);
                                            }
                                        }
                                    });
                                }
                            });
                }
            });
        }
    }

}

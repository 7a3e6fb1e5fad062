/*
 * Runs a bottom-sheet dialog where the user assigns events from a list to filter tabs, so that
 * each event sits on at most one tab and each tab holds at most one event. setData must be called
 * before the dialog is set up, because setupDialog reads the source selections to label the tabs
 * and seed the list. Tab clicks change the adapter's current tab, and list clicks toggle an event
 * on that tab through the adapter's id-to-tab map. On dismissal that map is turned back into a
 * per-tab array and passed to the Callback, together with whether it differs from the starting
 * array.
 */
package com.jalberix.wialon_client.ui.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.CoordinatorLayout;
import android.support.v7.app.AppCompatDialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.jalberix.wialon_client.R;
import com.jalberix.wialon_client.model.ShortEvent;
import com.jalberix.wialon_client.ui.views.timeline.DisableBottomSheetDialog;
import com.jalberix.wialon_client.ui.views.timeline.FilterTab;
import com.jalberix.wialon_client.ui.views.timeline.TimelineUtils;
import com.jalberix.wialon_client.ui.views.utils.OnBottomSheetEnabledListener;
import com.jalberix.wialon_client.utils.UIUtils;
import com.wialon.item.Unit;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FilterBottomSheetFragment extends AppCompatDialogFragment {
    private Unit unit;
    private List<ShortEvent> shortEvents;
    /**
     * Tag of the tab to select when the sheet opens; findViewWithTag matches it with equals, so it
     * has to be the same kind of object as the layout's tab tags.
     */
    private Object sourceSelectedTabTag;
    /**
     * Indexed by tab position; a null slot means that tab starts with no event.
     */
    private ShortEvent[] sourceSelectedEvents;
    private ShortEvent[] newSelectedEvents;
    private Callback callback;
    private ViewGroup tabsContainer;
    private FilterAdapter adapter;
    private ListView listView;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Uses DisableBottomSheetDialog so that initFilterList can pass its behavior to the list's
        // scroll listener.
        return new DisableBottomSheetDialog(getActivity(), getTheme());
    }

    @Override
    public void setupDialog(Dialog dialog, int style) {
        super.setupDialog(dialog, style);
        View contentView = View.inflate(getContext(), R.layout.fragment_filter_bottom_sheet, null);
        dialog.setContentView(contentView);
        initFilterTabs(contentView);
        initFilterList(contentView, (DisableBottomSheetDialog) dialog);
        View bottomSheetContainer = contentView.findViewById(R.id.bottomSheet);
        // Makes the sheet as tall as the screen minus the status bar.
        bottomSheetContainer.getLayoutParams().height = UIUtils.getScreenHeight((Activity) getContext()) - UIUtils.getStatusBarHeight((Activity) getContext());
        // The inflated view's parent carries the CoordinatorLayout params that hold the
        // BottomSheetBehavior.
        CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) ((View) contentView.getParent()).getLayoutParams();
        CoordinatorLayout.Behavior behavior = params.getBehavior();
        // With this callback, dragging the sheet to hidden dismisses the fragment, which also runs
        // onDismiss and reports the result.
        if (behavior != null && behavior instanceof BottomSheetBehavior) {
            ((BottomSheetBehavior) behavior).setBottomSheetCallback(new FilterBottomSheetCallback());
        }
    }

    /**
     * Each tab's label comes from sourceSelectedEvents at child position i, and its color from its
     * numeric tag, so the array needs at least as many slots as there are tabs.
     */
    private void initFilterTabs(View contentView) {
        tabsContainer = (ViewGroup) contentView.findViewById(R.id.tabsContainer);
        FilterTab.OnClickListener onTabClickListener = new FilterTabClickListener();
        for (int i = 0; i < tabsContainer.getChildCount(); i++) {
            FilterTab filterTab = (FilterTab) tabsContainer.getChildAt(i);
            filterTab.setOnClickListener(onTabClickListener);
            filterTab.setColor(TimelineUtils.TIMELINE_COLORS.get(Integer.parseInt((String) filterTab.getTag())));
            filterTab.setName(sourceSelectedEvents[i] == null ? getString(R.string.timeline_filter_not_chosen) : sourceSelectedEvents[i].getName());
        }
    }

    private void initFilterList(View contentView, DisableBottomSheetDialog dialog) {
        // Without a unit, no adapter is built and no tab is selected.
        if (unit != null) {
            adapter = new FilterAdapter();
            adapter.setData(shortEvents.toArray(new ShortEvent[shortEvents.size()]), sourceSelectedEvents);
            listView = (ListView) contentView.findViewById(R.id.filterListView);
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(new FilterListItemClickListener());
            listView.setOnScrollListener(new OnBottomSheetEnabledListener(dialog.getDisableBottomSheetBehavior()));
            // select also pushes the tab's number into the adapter, which drives row enabling and
            // tick colors.
            select(getFilterTabByTag(sourceSelectedTabTag));
        }
    }

    public void setListener(Callback callback) {
        this.callback = callback;
    }

    /**
     * Stores the references as given and does nothing else; the views are built later in
     * setupDialog.
     */
    public void setData(Unit unit, Object selectedTabTag, ShortEvent[] sourceSelectedEvents, List<ShortEvent> shortEvents) {
        this.unit = unit;
        this.shortEvents = shortEvents;
        this.sourceSelectedTabTag = selectedTabTag;
        this.sourceSelectedEvents = sourceSelectedEvents;
    }

    private FilterTab getFilterTabByTag(Object tag) {
        return (FilterTab) tabsContainer.findViewWithTag(tag);
    }

    /**
     * Siblings are deselected by comparing tags, so only the tapped tab stays highlighted. This
     * method does not refresh the list; the tab click listener does that.
     */
    public void select(FilterTab selectedTab) {
        selectedTab.selectTab(true);
        adapter.setSelectedTab(Integer.parseInt((String) selectedTab.getTag()));
        ViewGroup container = (ViewGroup) selectedTab.getParent();
        for (int i = 0; i < container.getChildCount(); i++) {
            FilterTab currentTab = (FilterTab) container.getChildAt(i);
            if (!selectedTab.getTag().equals(currentTab.getTag())) {
                currentTab.selectTab(false);
            }
        }
    }

    /**
     * Rebuilds a four-slot array indexed by tab number by walking the displayed events and
     * checking the map. For example, the map {7→2} puts event 7 into slot 2. Tabs with no event
     * stay null, and mapped ids that are missing from the list are dropped.
     */
    private ShortEvent[] findSelectedEvents() {
        ShortEvent[] events = new ShortEvent[4];
        for (ShortEvent event : adapter.values) {
            if (adapter.assigned.containsKey(event.getId())) {
                events[adapter.assigned.get(event.getId())] = event;
            }
        }
        return events;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (callback != null) {
            newSelectedEvents = findSelectedEvents();
            // deepEquals compares slot by slot with equals, so clearing one tab (event to null) is
            // enough to report a change.
            callback.onDone(newSelectedEvents, !Arrays.deepEquals(sourceSelectedEvents, newSelectedEvents));
        }
    }

    private class FilterTabClickListener implements FilterTab.OnClickListener {
        @Override
        public void onClick(View v) {
            select((FilterTab) v);
            adapter.setSelectedTab(Integer.parseInt((String) v.getTag()));
            // Redraws every row so the enabled state and the tick marks follow the new current
            // tab.
            adapter.notifyDataSetChanged();
        }
    }

    private class FilterListItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Rows for events held by another tab are disabled in getView, so clicks on them do
            // nothing.
            if (view.isEnabled()) {
                ShortEvent event = (ShortEvent) adapter.getItem(position);
                adapter.assignToCurrentTab(event);
                // After the toggle, null means the event was just removed from the current tab, so
                // that tab's label goes back to "not chosen". Otherwise the event now belongs to
                // the tab it maps to.
                Integer tabIndex = adapter.assigned.get(event.getId());
                if (tabIndex == null) {
                    getFilterTabByTag(String.valueOf(adapter.selectedTab)).setName(getString(R.string.timeline_filter_not_chosen));
                } else {
                    getFilterTabByTag(String.valueOf(tabIndex)).setName(event.getName());
                }
            }
        }
    }

    private class FilterBottomSheetCallback extends BottomSheetBehavior.BottomSheetCallback {
        @Override
        public void onStateChanged(@NonNull View bottomSheet, int newState) {
            if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                dismiss();
            }
        }

        @Override
        public void onSlide(@NonNull View bottomSheet, float slideOffset) {

        }
    }

    private class FilterAdapter extends BaseAdapter {
        /**
         * All events in display order; selectedTab is the number parsed from the current tab's
         * tag.
         */
        private ShortEvent[] values = new ShortEvent[0];
        private int selectedTab;
        // event id -> index of the filter tab it is assigned to
        private Map<Integer, Integer> assigned = new HashMap<>();

        /**
         * Maps each non-null source event's id to its array index. Existing entries are not
         * cleared, and an event appearing twice keeps its later index.
         */
        public void setData(ShortEvent[] values, ShortEvent[] events) {
            this.values = values;
            for (int i = 0; i < events.length; i++) {
                ShortEvent event = events[i];
                if (event != null) {
                    assigned.put(event.getId(), i);
                }
            }
            notifyDataSetChanged();
        }

        public void setSelectedTab(int selectedTab) {
            this.selectedTab = selectedTab;
        }

        public void assignToCurrentTab(ShortEvent event) {
            int eventId = event.getId();
            // Tapping the event already on the current tab removes it. Otherwise the tab's
            // previous event is released first, so the tab never holds two events.
            if (assigned.containsKey(eventId) && assigned.get(eventId) == selectedTab) {
                assigned.remove(eventId);
            } else {
                removeSelectedEventIfNeeded();
                assigned.put(eventId, selectedTab);
            }
            notifyDataSetChanged();
        }

        /**
         * Stops at the first match, because each tab maps to at most one event.
         */
        private void removeSelectedEventIfNeeded() {
            // -999999 marks that no event is assigned to the current tab
            int eventIdToRemove = -999999;
            for (Map.Entry<Integer, Integer> entry : assigned.entrySet()) {
                if (entry.getValue() == selectedTab) {
                    eventIdToRemove = entry.getKey();
                    break;
                }
            }
            if (eventIdToRemove != -999999) {
                assigned.remove(eventIdToRemove);
            }
        }

        @Override
        public int getCount() {
            return values.length;
        }

        @Override
        public Object getItem(int position) {
            return values[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView textView = (TextView) UIUtils.inflateUsingConvertView(getActivity(), convertView, R.layout.item_event_filter);
            final ShortEvent event = values[position];
            textView.setText(event.getName());
            // Both branches set the enabled state and the drawable, because a recycled convertView
            // may still carry the previous row's state.
            if (isEventAssignedToFilter(event)) {
                // An assigned row is clickable only on its own tab; the tick is tinted with the
                // color of the tab it belongs to.
                textView.setEnabled(isCurrentFilter(event));
                int color = TimelineUtils.TIMELINE_COLORS.get(assigned.get(event.getId()));
                Drawable drawable = getResources().getDrawable(R.drawable.apply);
                drawable = UIUtils.tintColorMutate(drawable, color);
                textView.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null);
            } else {
                textView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                textView.setEnabled(true);
            }

            return textView;
        }

        private boolean isEventAssignedToFilter(ShortEvent event) {
            return assigned.containsKey(event.getId());
        }

        private boolean isCurrentFilter(ShortEvent event) {
            // Unboxes the mapped Integer; it is only called after containsKey has been checked.
            return selectedTab == assigned.get(event.getId());
        }
    }

    public interface Callback {
        /**
         * selectedEvents is indexed by tab number; isChanged is false when every slot equals the
         * starting one.
         */
        void onDone(ShortEvent[] selectedEvents, boolean isChanged);
    }
}

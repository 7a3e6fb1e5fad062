/*
 * Shows one unit's events as a vertical list of days, each row a TimelineView that draws event
 * pairs in up to four type columns, under a horizontal strip of past days. updateUnit subscribes
 * to the unit's sensor data, then prepareStatistics reads the chosen event types from the unit's
 * stored custom property and loadEvents fetches one day on a worker thread. EventsLoadListener
 * groups the result into PairTime items, and LoadingResultRunnable adds them to TimelineAdapter on
 * the UI thread. Dragging past the list's edges loads older or newer days, and scrolling keeps the
 * strip checked on the top day. Events picked from a row's popup go into checkedEvents and are
 * passed to MainActivity for drawing on the map.
 */
package com.jalberix.wialon_client.ui.views.timeline;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.jalberix.wialon_client.R;
import com.jalberix.wialon_client.analytics.Analytics;
import com.jalberix.wialon_client.model.Event;
import com.jalberix.wialon_client.model.ShortEvent;
import com.jalberix.wialon_client.ui.MainActivity;
import com.jalberix.wialon_client.ui.fragments.FilterBottomSheetFragment;
import com.jalberix.wialon_client.ui.fragments.base.BaseUnitFragment;
import com.jalberix.wialon_client.ui.fragments.events.Load;
import com.jalberix.wialon_client.utils.LocalSettings;
import com.jalberix.wialon_client.utils.TimeUtils;
import com.jalberix.wialon_client.utils.UIUtils;
import com.jalberix.wialon_client.utils.UnitEventsUtils;
import com.jalberix.wialon_client.utils.maps.LatLngComp;
import com.jalberix.wialon_client.utils.maps.PolyUtil;
import com.wialon.core.EventHandler;
import com.wialon.core.MessagesLoader;
import com.wialon.core.Session;
import com.wialon.extra.UpdateSpec;
import com.wialon.item.Unit;
import com.wialon.remote.handlers.ResponseHandler;

import it.sephiroth.android.library.widget.HListView;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class TimelineFragment extends BaseUnitFragment {

    private static final String ARG_EVENT_CUSTOM_PROPERTY = "arg_event_custom_property";
    public static final int EVENT_TEXT_SMALL = 8;
    private static final int HIDE_PROGRESS = 8;
    public static final int EVENT_TEXT_BIG = 15;
    /**
     * Upper bound on checkedEvents, checked in PopupItemClickListener before a new event is added.
     */
    public static final int MAX_EVENTS_COUNT_ON_MAP = 10;
    private DaysAdapter daysAdapter;
    private TimelineAdapter timelineAdapter;
    private HListView daysListView;
    private View progress;
    private TimelineListView timelineListView;
    /**
     * Unit whose timeline is shown; it stays null until updateUnit, and loadEvents does nothing
     * while it is null.
     */
    private Unit unit;
    private ViewGroup statisticsContainer;
    private final FilterBottomSheetListener filterListener = new FilterBottomSheetListener();

    /**
     * Events the user picked for the map, in pick order. EventsGetter hands this same list to
     * popup adapters and the basket popup receives it too, so every clear or remove here is what
     * those views read next.
     */
    private final List<PopupEventEntity> checkedEvents = new ArrayList<>();
    private TimelinePopupAdapter timelinePopupAdapter;
    /**
     * Set each time a row popup opens, from the tapped column's color and slot.
     */
    private int selectedColor;
    private String selectedMetricType;
    private View eventCacheWrapper;
    private PopupWindow eventCachePopupWindow;

    /**
     * True from loadEvents until LoadingResultRunnable runs; the touch listener starts no new load
     * while it is set, so a stream of MOVE events triggers only one load.
     */
    private boolean isLoading;
    /**
     * Day offset to the scaled start of its loaded interval, written by EventsLoadListener after
     * each load.
     */
    private Map<Integer, Long> dayTimeFrom = new HashMap<>();
    /**
     * The four statistic slots, indexed by column and slot position; a null entry means no type is
     * chosen for that slot. updateStatisticsViews looks up a view tagged "0" to "3" for each
     * index, so the layout must carry one StatisticView per slot.
     */
    private ShortEvent[] events = new ShortEvent[4];

    private View headerProgress;
    private View footerProgress;
    /**
     * Days back from today of the day being shown, 0 being today. The days strip stores days in
     * the opposite order, so its adapter position is daysAdapter.getCount() - 1 -
     * selectedDayPosition.
     */
    private int selectedDayPosition;
    /**
     * Created without running on the first updateUnit and run by onViewCreated, so a unit set
     * before the view exists loads once the view is ready; each later updateUnit runs it at once.
     */
    private Runnable updateUnitRunnable;
    private List<Enum> mHandlingEvents;
    private OnAttachEventListener attachEventListener = new AttachEventListener();
    /**
     * False from the moment an event is sent to MainActivity for drawing until AttachEventListener
     * hears back; popup clicks and basket changes are ignored meanwhile, so only one attach is in
     * flight.
     */
    private boolean isAttachingCompleted = true;
    private View cacheStub;

    /**
     * For each timeline color value, ten Boolean flags, one per event allowed on the map (see
     * MAX_EVENTS_COUNT_ON_MAP). TimelineUtils.chooseToneColor and removeToneColor work on these
     * flags for non-fill, non-theft events, and removeAllToneColor resets them. The keys are the
     * color values, not the slot numbers used in TIMELINE_COLORS.
     */
    private Map<Integer, Boolean[]> assignedColors = new HashMap<Integer, Boolean[]>() {{
        for (Map.Entry<Integer, Integer> entry : TimelineUtils.TIMELINE_COLORS.entrySet()) {
            int val = entry.getValue();
            put(val, new Boolean[]{
                    false,
                    false,
                    false,
                    false,
                    false,
                    false,
                    false,
                    false,
                    false,
                    false
            });
        }
    }};
    /**
     * Marker numbers handed out so far to checked fill and theft events, one list per state;
     * getMarkerIndex appends to these and clearAllMarkers replaces them with empty lists.
     */
    private final Map<Integer, LinkedList<Integer>> markersIndexes = new HashMap<Integer, LinkedList<Integer>>() {{
        put(Event.ST_FILLED, new LinkedList<Integer>());
        put(Event.ST_THEFT, new LinkedList<Integer>());
    }};

    /**
     * Builds the days strip, the timeline list and the statistic slots before the fragment
     * receives a unit; the full-screen progress container is toggled by showProgress.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_timeline, container, false);
        initDays(rootView);
        initTimeline(rootView);
        initStatisticViews(rootView);
        progress = rootView.findViewById(R.id.progress_container);
        return rootView;
    }

    /**
     * Called from outside with the basket button and its stub, which are always shown or hidden
     * together. Until this runs eventCacheWrapper is null, which is why several callers check it
     * before use.
     */
    public void setEventCacheButton(View view, View cacheStub) {
        eventCacheWrapper = view;
        this.cacheStub = cacheStub;
        eventCacheWrapper.setOnClickListener(new EventCacheClickListener());
    }

    /**
     * Runs a load that updateUnit queued before the view existed.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (updateUnitRunnable != null) {
            updateUnitRunnable.run();
        }
    }

    /**
     * Each child of the statistics container must be a StatisticView whose tag is its slot index
     * as a String. The parsed tag picks its color from TIMELINE_COLORS, the same lookup
     * getPopupListView makes by column, so slot i and timeline column i share a color.
     */
    private void initStatisticViews(View rootView) {
        statisticsContainer = (ViewGroup) rootView.findViewById(R.id.statistics);

        StatisticViewClickListener clickListener = new StatisticViewClickListener();

        for (int i = 0; i < statisticsContainer.getChildCount(); i++) {
            StatisticView view = (StatisticView) statisticsContainer.getChildAt(i);
            view.setOnClickListener(clickListener);
            view.setColor(TimelineUtils.TIMELINE_COLORS.get(Integer.parseInt((String) view.getTag())));
        }
    }

    /**
     * Drops the map selection locally: checked list, tone flags and marker numbers are reset and
     * the basket is hidden. MainActivity is not called here.
     */
    public void clearCheckedEvents() {
        checkedEvents.clear();
        TimelineUtils.removeAllToneColor(assignedColors);
        clearAllMarkers();
        if (eventCacheWrapper != null) {
            UIUtils.setVisibility(false, eventCacheWrapper, cacheStub);
        }
    }

    /**
     * Stacking from the right puts the last position, which is today, at the right edge; checking
     * and selecting that position starts the strip on today. Scroll friction is raised fourfold so
     * flings over the strip stop sooner.
     */
    private void initDays(View rootView) {
        daysListView = (HListView) rootView.findViewById(R.id.daysListView);
        daysListView.setStackFromRight(true);
        daysListView.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
        daysListView.setSelector(R.drawable.view_day_selector);
        daysListView.setOnItemClickListener(new DayItemClickListener());
        daysListView.setAdapter(daysAdapter = new DaysAdapter(rootView.getContext()));
        daysListView.setItemChecked(daysAdapter.getCount() - 1, true);
        daysListView.setSelection(daysAdapter.getCount() - 1);
        daysListView.setFriction(ViewConfiguration.getScrollFriction() * 4);
    }

    /**
     * The header and footer progress rows are added before setAdapter and removed right after.
     * This makes the ListView wrap the adapter in a HeaderViewListAdapter, so showHeader and
     * showFooter can add and remove them later; on older Android versions adding a header after
     * setAdapter throws.
     */
    private void initTimeline(View rootView) {
        headerProgress = UIUtils.inflate(getActivity(), R.layout.view_listview_progress);
        headerProgress.setBackgroundColor(Color.parseColor("#f9f9f9"));
        headerProgress.findViewById(R.id.divider).setVisibility(View.INVISIBLE);

        footerProgress = UIUtils.inflate(getActivity(), R.layout.view_listview_progress);
        footerProgress.setBackgroundColor(Color.parseColor("#f9f9f9"));
        footerProgress.setBackgroundColor(Color.parseColor("#f9f9f9"));

        timelineListView = (TimelineListView) rootView.findViewById(R.id.timelineListView);
        timelineListView.setOnTouchListener(new EventsListTouchListener());
        timelineListView.setOnScrollListener(new TimelineScrollListener());
        timelineListView.setOnScaleChangeListener(new ScaleChangeListener());
        timelineListView.addHeaderView(headerProgress);
        timelineListView.addFooterView(footerProgress);
        timelineListView.setAdapter(timelineAdapter = new TimelineAdapter(rootView.getContext()));
        timelineListView.removeHeaderView(headerProgress);
        timelineListView.removeFooterView(footerProgress);
    }

    private StatisticView getStatisticViewByTag(Object tag) {
        return (StatisticView) statisticsContainer.findViewWithTag(tag);
    }

    /**
     * A new unit always starts on today: offset 0 and the strip's last item checked. The adapters
     * are null only before onCreateView, and then the reset waits until initDays sets the strip to
     * today anyway.
     */
    @Override
    public void updateUnit(Unit item) {
        unit = item;
        if (daysAdapter != null && daysListView != null) {
            selectedDayPosition = 0;
            daysListView.setItemChecked(daysAdapter.getCount() - 1, true);
            daysListView.setSelection(daysAdapter.getCount() - 1);
        }

        // The first call only stores the runnable for onViewCreated to run; every later call
        // subscribes and reloads straight away.
        if (updateUnitRunnable == null) {
            updateUnitRunnable = new UpdateUnitRunnable();
        } else {
            updateUnitRunnable.run();
        }
    }

    /**
     * The stored property has the form "ids positions", with both halves separated by '|'. For
     * "5|7 0|3" this half gives [5, 7]. An empty property yields one empty token, which fails
     * parseInt and falls back to trip, fill and theft.
     */
    private Integer[] getDisplayedTypesIds() {
        try {
            String[] defaultString = LocalSettings.getCustomProperty(getActivity(), unit.getId()).split(" ")[0].split("\\|");
            Integer[] types = new Integer[defaultString.length];
            for (int i = 0; i < defaultString.length; i++) {
                types[i] = Integer.parseInt(defaultString[i]);
            }
            return types;
        } catch (NumberFormatException e) {
            return new Integer[]{Event.ST_TRIP, Event.ST_FILLED, Event.ST_THEFT};
        }
    }

    /**
     * Second half of the stored property: the slot for each id, in the same order as
     * getDisplayedTypesIds. For "5|7 0|3" this gives [0, 3], and the fallback [0, 1, 2] pairs with
     * the fallback ids.
     */
    private Integer[] getDisplayedTypesIdsPositions() {
        try {
            String[] defaultString = LocalSettings.getCustomProperty(getActivity(), unit.getId()).split(" ")[1].split("\\|");
            Integer[] types = new Integer[defaultString.length];
            for (int i = 0; i < defaultString.length; i++) {
                types[i] = Integer.parseInt(defaultString[i]);
            }
            return types;
        } catch (NumberFormatException e) {
            return new Integer[]{0, 1, 2};
        }
    }

    /**
     * Re-subscribes to sensor data for the current unit. When a listener set is present, a spec
     * with mode 2 is queued ahead of the mode-1 spec and the handler is detached, then attached
     * again. A null unit throws at getSensorPlugin and is caught, so nothing is sent and nothing
     * loads.
     */
    private void updateDataFlags() {
        try {
            List<UpdateSpec> updateSpecs = new ArrayList<>();
            if (unit != null && mHandlingEvents != null) {
                unit.removeListener(mUnitEventHandler, mHandlingEvents.toArray(new Enum[mHandlingEvents.size()]));
                updateSpecs.add(getUpdateSpec(unit, 2));
            }
            updateSpecs.add(getUpdateSpec(unit, 1));

            unit.getSensorPlugin();
            if (mUnitEventHandler != null && mHandlingEvents != null) {
                unit.addListener(mUnitEventHandler, mHandlingEvents.toArray(new Enum[mHandlingEvents.size()]));
            }

            // Both outcomes continue on the UI thread with the same two steps, so the timeline
            // still loads after a failed subscription, only preceded by a toast.
            Session.getInstance().updateDataFlags(updateSpecs.toArray(new UpdateSpec[updateSpecs.size()]), new ResponseHandler() {
                @Override
                public void onFailure(int status, Throwable throwable) {
                    super.onFailure(status, throwable);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (mActivity != null) {
                                UIUtils.showToast(mActivity, mActivity.getString(R.string.error_receiving_units_info));
                            }
                            prepareStatistics();
                            loadEvents(Load.NEW, selectedDayPosition);
                        }
                    });
                }

                @Override
                public void onSuccess(String s) {
                    super.onSuccess(s);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            prepareStatistics();
                            loadEvents(Load.NEW, selectedDayPosition);
                        }
                    });
                }
            });
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds the slots from the stored ids and positions. With ids [a, b] and positions [0, 3],
     * events becomes [a, null, null, b], and slots 1 and 2 show "not chosen". An id that no longer
     * matches any event leaves its slot null. The labels refresh first, then the adapter redraws
     * the columns.
     */
    private void prepareStatistics() {
        events = new ShortEvent[4];
        Integer[] ids = getDisplayedTypesIds();
        Integer[] idsPositions = getDisplayedTypesIdsPositions();

        for (int i = 0; i < ids.length; i++) {
            events[idsPositions[i]] = getShortEventById(ids[i]);
        }
        updateStatisticsViews();
        timelineAdapter.setEventsTypes(events);
    }

    /**
     * Rebuilds the candidate list on every call: the unit's sensor events with trip, fill and
     * theft put in front, in that order, since each insert goes at index 0. It returns the first
     * entry with the id, or null when none has it.
     */
    @Nullable
    private ShortEvent getShortEventById(int id) {
        List<ShortEvent> shortUnitEvents = UnitEventsUtils.getEventsNames(unit.getSensorPlugin().getProperties());
        shortUnitEvents.add(0, new ShortEvent(Event.ST_THEFT, getString(R.string.timeline_filter_theft), "", "lt"));
        shortUnitEvents.add(0, new ShortEvent(Event.ST_FILLED, getString(R.string.timeline_filter_filled), "", "lt"));
        shortUnitEvents.add(0, new ShortEvent(Event.ST_TRIP, getString(R.string.timeline_filter_trips), "", "km"));
        for (ShortEvent shortEvent : shortUnitEvents) {
            if (shortEvent.getId() == id) {
                return shortEvent;
            }
        }
        return null;
    }

    /**
     * Asks for the sensors data flag of one unit with the given mode; a null unit sends an empty
     * id array.
     */
    private UpdateSpec getUpdateSpec(Unit unit, int mode) {
        UpdateSpec spec = new UpdateSpec();
        spec.setType("col");
        spec.setFlags(Unit.dataFlag.sensors.getValue());
        spec.setData(unit != null ? new Long[]{unit.getId()} : new Long[0]);
        spec.setMode(mode);
        return spec;
    }

    /**
     * Loads day offset ind. NEW first empties the adapter and drops every checked event from the
     * map, the basket, the tone flags and the marker numbers, because those events belong to the
     * old day list. Scaling is switched off until LoadingResultRunnable, so ScaleChangeListener
     * cannot regroup dayPairs while a load is running.
     */
    private void loadEvents(Load type, int ind) {
        if (unit == null) {
            return;
        }
        if (type == Load.NEW && timelineAdapter != null) {
            timelineAdapter.clear();
            if (checkedEvents != null) {
                ((MainActivity) getActivity()).removeTimelineEvent(true, -1);
                checkedEvents.clear();
            }
            TimelineUtils.removeAllToneColor(assignedColors);
            clearAllMarkers();
            if (eventCacheWrapper != null) {
                UIUtils.setVisibility(false, eventCacheWrapper, cacheStub);
            }
        }

        if (timelineAdapter != null && timelineListView != null && daysListView != null) {
            showProgress(type, true);
        }
        isLoading = true;
        if (timelineListView != null) {
            timelineListView.setScalable(false);
        }
        runOnWorkerThread(new LoadRunnable(unit, ind, type));
    }

    /**
     * The days strip is disabled while any spinner shows. NEW hides the list behind the full
     * spinner, empties it and hides the slots. PREVIOUS shows the header spinner. TODAY_REFRESH on
     * an empty list uses the full spinner. NEXT, or TODAY_REFRESH with rows, uses the footer
     * spinner. The list is disabled while a header or footer spinner shows.
     */
    private void showProgress(Load type, boolean show) {
        daysListView.setEnabled(!show);

        if (show) {
            timelineListView.setVisibility(View.VISIBLE);
            if (type == Load.NEW) {
                timelineListView.setVisibility(View.INVISIBLE);
                UIUtils.setVisibility(true, progress);
                timelineAdapter.clear();
                timelineAdapter.notifyDataSetChanged();
                statisticsContainer.setVisibility(View.INVISIBLE);
            } else if (type == Load.PREVIOUS) {
                showHeader(true);
                timelineListView.setEnabled(false);
            } else if (type == Load.TODAY_REFRESH && timelineAdapter.getCount() == 0) {
                timelineListView.setVisibility(View.GONE);
                UIUtils.setVisibility(true, progress);
            } else {
                showFooter(true);
                timelineListView.setEnabled(false);
            }
        } else {
            // && binds tighter than ||, so this reads NEW or (TODAY_REFRESH with no rows).
            // LoadingResultRunnable hides the spinner before adding rows, so the count seen here
            // is still the one seen when the spinner was shown, and the same branch undoes it.
            if (type == Load.NEW || type == Load.TODAY_REFRESH && timelineAdapter.getCount() == 0) {
                timelineListView.setVisibility(View.VISIBLE);
                statisticsContainer.setVisibility(View.VISIBLE);
                UIUtils.setVisibility(false, progress);
            } else {
                // TODAY_REFRESH with rows lands here with NEXT and removes the footer it added.
                if (type == Load.PREVIOUS) {
                    timelineListView.setEnabled(true);
                    showHeader(false);
                } else {
                    timelineListView.setEnabled(true);
                    showFooter(false);
                }
            }
        }
    }

    private void showHeader(boolean show) {
        if (show) {
            timelineListView.addHeaderView(headerProgress);
        } else {
            timelineListView.removeHeaderView(headerProgress);
        }
    }

    /**
     * Jumping to the last position brings the footer spinner into view.
     */
    private void showFooter(boolean show) {
        if (show) {
            timelineListView.addFooterView(footerProgress);
            timelineListView.setSelection(timelineListView.getCount());
        } else {
            timelineListView.removeFooterView(footerProgress);
        }
    }

    /**
     * Each slot shows its event type's name, or the "not chosen" label for a null slot; values are
     * cleared.
     */
    private void updateStatisticsViews() {
        for (int i = 0; i < events.length; i++) {
            StatisticView view = (StatisticView) statisticsContainer.findViewWithTag(String.valueOf(i));
            view.setName(events[i] == null ? getString(R.string.timeline_filter_not_chosen) : events[i].getName());
            view.setValue("");
        }
    }

    /**
     * The basket shows only on the active tab and only when something is checked. On entering the
     * tab MainActivity clears the map's other events and shows the timeline events; on leaving, it
     * hides them and centres on the unit. Without an activity or a unit nothing happens.
     */
    public void onTabChanged(boolean activeTab) {
        if(getActivity() == null || unit == null) return;

        UIUtils.setVisibility(activeTab && !checkedEvents.isEmpty(), eventCacheWrapper, cacheStub);

        if (activeTab) {
            getAnalytics().onUnitTabsEvent(Analytics.UnitTabsParam.TIMELINE);
        }

        if (activeTab) {
            ((MainActivity) getActivity()).clearEventsOnMap();
            ((MainActivity) getActivity()).showTimelineEvents();
        } else {
            ((MainActivity) getActivity()).hideTimelineEvent();
            ((MainActivity) getActivity()).centerOnUnit(unit.getId());
        }
        ((MainActivity) getActivity()).changeTimelineVisibility(activeTab);
    }

    /**
     * Stores the current slots under the unit id, in the form getDisplayedTypesIds and
     * getDisplayedTypesIdsPositions read back.
     */
    private void updateUnitCustomProperty() {
        String customProperty = createEventCustomProperty();
        LocalSettings.setCustomProperty(getActivity(), unit.getId(), customProperty);
    }

    /**
     * Writes the non-null slots as ids, then a space, then their slot numbers. For [t, null, null,
     * h] the result is "t|h 0|3". A null last slot leaves a trailing '|', as in "a|b| 0|1|".
     * String.split drops trailing empty strings, so that reads back as [a, b] and [0, 1].
     */
    private String createEventCustomProperty() {
        if (events != null) {
            StringBuilder builder = new StringBuilder();
            StringBuilder orderBuilder = new StringBuilder();
            for (int i = 0; i < events.length; ++i) {
                if (events[i] != null) {
                    builder.append(events[i].getId());
                    orderBuilder.append(i);
                    if (i < events.length - 1) {
                        builder.append("|");
                        orderBuilder.append("|");
                    }
                }
            }
            builder.append(" ");
            builder.append(orderBuilder);
            return builder.toString();
        }

        return "";
    }

    public static TimelineView.Tag eventViewTag;

    /**
     * Adapter position of the row under the list's top-left corner, or
     * AdapterView.INVALID_POSITION when no row is there.
     */
    private int findFirstVisiblePosition() {
        return timelineListView.pointToPosition(0, 0);
    }

    /**
     * Items are plain positions, with today last. Position p shows the day count - 1 - p days
     * back, so with 100 items position 99 is today and position 0 is 99 days back. It starts with
     * STEP days, and increase adds STEP more.
     */
    private class DaysAdapter extends BaseAdapter {
        private DateFormat mDateFormat;
        private static final int STEP = 100;
        private int count = STEP;

        private class ViewHolder {
            private final TextView dateTextView;

            public ViewHolder(View view) {
                dateTextView = (TextView) view.findViewById(R.id.date_text);
            }

            void bind(int position, DateFormat dateFormat) {
                // Day offsets are passed to TimeUtils as negative numbers here and elsewhere in
                // this class, for example -2 for two days back.
                String date = TimeUtils.getDayInPast((count - position - 1) * -1, dateFormat);
                dateTextView.setText(date);
            }
        }

        public DaysAdapter(Context context) {
            mDateFormat = TimeUtils.getDeviceDefaultDateFormat(context);
        }

        public void increase() {
            count += STEP;
        }

        @Override
        public int getCount() {
            return count;
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view;
            // Inflates only when no recycled view is offered, and attaches the holder only to new
            // views; recycled views keep theirs and are just rebound.
            if (convertView == null) {
                view = LayoutInflater.from(getActivity()).inflate(R.layout.view_date, null);
            } else {
                view = convertView;
            }

            if (convertView == null) {
                view.setTag(new ViewHolder(view));
            }

            ViewHolder holder = (ViewHolder) view.getTag();
            holder.bind(position, mDateFormat);
            return view;
        }
    }

    /**
     * One row per loaded day. dayPositions holds day offsets in list order, with older days above,
     * because PREVIOUS loads go to the top and NEXT loads to the bottom. dayPairs maps each offset
     * to its grouped pairs. displayingStates and tabPositions are parallel lists: the type id of
     * each chosen slot and that slot's index.
     */
    public class TimelineAdapter extends BaseAdapter {

        private List<Integer> displayingStates = new ArrayList<>();
        private List<Integer> dayPositions = new ArrayList<>();
        private TreeMap<Integer, List<PairTime>> dayPairs = new TreeMap<>();
        private List<Integer> tabPositions = new ArrayList<>();

        private DateFormat mDateFormat;

        TimelineAdapter(Context context) {
            mDateFormat = TimeUtils.getDeviceDefaultDateFormat(context);
        }

        /**
         * A day not yet listed goes to the top or the bottom; a day already listed keeps its place
         * and has its pairs replaced, which is how TODAY_REFRESH updates today's row.
         */
        public void add(List<PairTime> timeline, int day, boolean atStart) {
            if (!dayPositions.contains(day)) {
                if (atStart) {
                    dayPositions.add(0, day);
                } else {
                    dayPositions.add(day);
                }
            }
            dayPairs.put(day, timeline);
            notifyDataSetChanged();
        }

        /**
         * For slots [trip, null, null, theft], displayingStates becomes [tripId, theftId] and
         * tabPositions becomes [0, 3].
         */
        public void setEventsTypes(ShortEvent[] events) {
            this.displayingStates.clear();
            this.tabPositions.clear();
            for (int i = 0; i < events.length; ++i) {
                if (events[i] != null) {
                    this.displayingStates.add(events[i].getId());
                    this.tabPositions.add(i);
                }
            }
            notifyDataSetChanged();
        }

        /**
         * Does not notify; callers notify, or showProgress does so right after for NEW.
         */
        public void clear() {
            dayPositions.clear();
            dayPairs.clear();
        }

        @Override
        public int getCount() {
            return dayPositions.size();
        }

        @Override
        public Object getItem(int position) {
            return dayPositions.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Day offset of a list position; an out-of-range position throws
         * IndexOutOfBoundsException, which onScroll catches.
         */
        int getDayPosition(int position) {
            return dayPositions.get(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View timelineView = UIUtils.inflateUsingConvertView(getActivity(), convertView, R.layout.item_timeline);
            if (convertView == null) {
                timelineView.setTag(new ViewHolder(timelineView));
            }

            ViewHolder holder = (ViewHolder) timelineView.getTag();
            holder.bind(position, mDateFormat);
            return timelineView;
        }

        private class ViewHolder {
            private final TimelineView timelineView;

            /**
             * The row view is itself the TimelineView; it receives the outer adapter.
             */
            ViewHolder(View view) {
                timelineView = (TimelineView) view;
                timelineView.setAdapter(timelineAdapter);
            }

            /**
             * Redraws the row from scratch. Each pair is classified by the timelineState of its
             * first event. Pairs whose type is not shown are skipped but keep their index i, so
             * the popup callback can index the full list. For a theft pair with displayingStates
             * [tripId, theftId], ind is 1 and the pair goes in column tabPositions[1] = 3.
             */
            void bind(int position, DateFormat dateFormat) {
                timelineView.reset();
                String date = TimeUtils.getDayInPast(dayPositions.get(position) * -1, dateFormat);
                timelineView.setDate(date);
                List<PairTime> list = dayPairs.get(dayPositions.get(position));
                for (int i = 0; i < list.size(); ++i) {
                    PairTime availablePair = list.get(i);
                    int ind = displayingStates.indexOf(availablePair.events.get(0).timelineState);
                    if (ind != -1) {
                        timelineView.add(availablePair, i, tabPositions.get(ind));
                    }
                }
                timelineView.setTimelineItemCallback(new TimelineItemsCallback(dayPairs.get(dayPositions.get(position))));
            }
        }
    }

    /**
     * Opens the filter sheet for the tapped slot, identified by its tag. It offers trip, fill and
     * theft plus the unit's sensor events that getAvailableShortEvents keeps, and passes the
     * current slots; the choice comes back through filterListener.
     */
    private class StatisticViewClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if (unit != null) {
                List<ShortEvent> shortUnitEvents = UnitEventsUtils.getAvailableShortEvents(UnitEventsUtils.getEventsNames(unit.getSensorPlugin().getProperties()));
                shortUnitEvents.add(0, new ShortEvent(Event.ST_THEFT, getString(R.string.timeline_filter_theft), "", "lt"));
                shortUnitEvents.add(0, new ShortEvent(Event.ST_FILLED, getString(R.string.timeline_filter_filled), "", "lt"));
                shortUnitEvents.add(0, new ShortEvent(Event.ST_TRIP, getString(R.string.timeline_filter_trips), "", "km"));
                FilterBottomSheetFragment fragment = new FilterBottomSheetFragment();
                fragment.setData(unit, v.getTag(), events, shortUnitEvents);
                fragment.setListener(filterListener);
                fragment.show(((AppCompatActivity) getActivity()).getSupportFragmentManager(), fragment.getTag());
            }
        }
    }

    /**
     * Converts a strip position to a day offset: with 100 items, position 97 is offset 2. The
     * scroll offset centres the item by assuming the average visible child width.
     */
    private class DayItemClickListener implements it.sephiroth.android.library.widget.AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(it.sephiroth.android.library.widget.AdapterView<?> parent, View view, int position, long id) {
            selectedDayPosition = daysAdapter.getCount() - position - 1;
            daysListView.smoothScrollToPositionFromLeft(position, daysListView.getWidth() / 2 - daysListView.getWidth() / daysListView.getChildCount() / 2);
            loadEvents(Load.NEW, selectedDayPosition);
        }
    }

    /**
     * Toggles one event from a row popup between the map selection and the popup list.
     */
    private class PopupItemClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if (!isAttachingCompleted) {
                return;
            }
            TimelinePopupAdapter adapter = (TimelinePopupAdapter) parent.getAdapter();
            PopupEventEntity entity = (PopupEventEntity) adapter.getItem(position);
            View indicator = view.findViewById(R.id.cacheIndicator);
            int checkedPosition = findCheckedPosition(entity.getEvent());

            // An event not yet checked is added only below the ten-event limit; at the limit a
            // toast is shown instead.
            if (checkedPosition == -1) {
                if (checkedEvents.size() < MAX_EVENTS_COUNT_ON_MAP) {
                    onPopupItemChecked(entity, position, adapter);
                } else {
                    UIUtils.showToast(getActivity(), getString(R.string.error_timeline_limit_events));
                }
            } else {
                // Removing the last checked event resets all tone flags and marker numbers.
                // Otherwise only a track event gives back its tone; fill and theft marker numbers
                // are not reused until the next full reset.
                checkedEvents.remove(checkedPosition);
                if (checkedEvents.size() == 0) {
                    UIUtils.setVisibility(false, eventCacheWrapper, cacheStub);
                    TimelineUtils.removeAllToneColor(assignedColors);
                    clearAllMarkers();
                } else if (entity.getEvent().timelineState != Event.ST_FILLED && entity.getEvent().timelineState != Event.ST_THEFT) {
                    TimelineUtils.removeToneColor(assignedColors, entity.getEventColor());
                }
                ((MainActivity) getActivity()).removeTimelineEvent(false, entity.getEvent().getHashCode());
                UIUtils.setVisibility(false, indicator);
                adapter.notifyDataSetChanged();
                ((TextView) eventCacheWrapper.findViewById(R.id.eventCache)).setText(String.valueOf(checkedEvents.size()));
            }
        }

        /**
         * Index of the first checked entry whose event isEqual to the given one, or -1.
         */
        private int findCheckedPosition(Event event) {
            for (int i = 0; i < checkedEvents.size(); ++i) {
                PopupEventEntity entity = checkedEvents.get(i);
                if (entity.getEvent().isEqual(event)) {
                    return i;
                }
            }
            return -1;
        }

        /**
         * Fill and theft events are added at once, if their start point is not (0, 0), with the
         * next marker number for their state. A start point of (0, 0) adds nothing and shows
         * nothing. Other events first fetch packed messages for their from-to time span, and are
         * added only after the track decodes. isAttachingCompleted is cleared before each attach,
         * so further clicks wait for MainActivity's reply.
         */
        private void onPopupItemChecked(final PopupEventEntity entity, int position, final BaseAdapter adapter) {
            final Event event = entity.getEvent();
            ((MainActivity) getActivity()).collapseBottomMenu();
            if (event.timelineState == Event.ST_FILLED || event.timelineState == Event.ST_THEFT) {
                if (event.from != null && (event.from.x != 0 || event.from.y != 0)) {
                    checkedEvents.add(entity);
                    UIUtils.setVisibility(true, eventCacheWrapper, cacheStub);
                    adapter.notifyDataSetChanged();
                    ((TextView) eventCacheWrapper.findViewById(R.id.eventCache)).setText(String.valueOf(checkedEvents.size()));
                    isAttachingCompleted = false;
                    entity.setMarkerIndex(getMarkerIndex(event.timelineState));
                    addTimelineEvent(entity, event.getHashCode(), attachEventListener);
                }
            } else {
                MessagesLoader messagesLoader = Session.getInstance().getMessagesLoader();
                if (messagesLoader != null) {
                    long fl = event.from.t;
                    long ft = event.to.t;
                    messagesLoader.getPackedMessages(unit.getId(), fl, ft, new ResponseHandler() {
                        @Override
                        public void onSuccess(String response) {
                            // The response must be a JSON object whose "messages" string is
                            // decoded with PolyUtil.decode into the event's track. An empty
                            // response or empty messages, a failed request or a missing loader
                            // each show the drawing error, and nothing is added.
                            if (!TextUtils.isEmpty(response) && Session.getInstance().getJsonParser().parse(response).isJsonObject()) {
                                String coordsList = Session.getInstance().getJsonParser().parse(response).getAsJsonObject().get("messages").getAsString();
                                final boolean flag = !TextUtils.isEmpty(coordsList);
                                final LatLngComp coordinates = flag ? PolyUtil.decode(coordsList) : null;
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Checked-list and view updates happen on the UI thread,
                                        // after a tone color is claimed for the track.
                                        if (flag) {
                                            int state = entity.getEvent().timelineState;
                                            if (state != Event.ST_FILLED && state != Event.ST_THEFT) {
                                                TimelineUtils.chooseToneColor(assignedColors, entity.getEventColor());
                                            } else {
                                                entity.setMarkerIndex(getMarkerIndex(state));
                                            }
                                            checkedEvents.add(entity);
                                            UIUtils.setVisibility(true, eventCacheWrapper, cacheStub);
                                            adapter.notifyDataSetChanged();
                                            ((TextView) eventCacheWrapper.findViewById(R.id.eventCache)).setText(String.valueOf(checkedEvents.size()));
                                            event.trackCoordinates = coordinates;
                                            isAttachingCompleted = false;
                                            addTimelineEvent(entity, event.getHashCode(), attachEventListener);
                                        } else {
                                            UIUtils.showError(getActivity(), getResources().getString(R.string.error_drawing_event));
                                        }
                                    }
                                });
                            } else {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        UIUtils.showError(getActivity(), getResources().getString(R.string.error_drawing_event));
                                    }
                                });
                            }
                        }

                        @Override
                        public void onFailure(int status, Throwable throwable) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    UIUtils.showError(getActivity(), getResources().getString(R.string.error_drawing_event));
                                }
                            });
                        }
                    });
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            UIUtils.showError(getActivity(), getResources().getString(R.string.error_drawing_event));
                        }
                    });
                }
            }
        }
    }

    /**
     * Holds one day's full pair list, so the listPosition a TimelineView reports indexes the same
     * list that ViewHolder.bind walked.
     */
    private class TimelineItemsCallback implements TimelineView.TimelineItemCallback {

        private final List<PairTime> pairs;

        TimelineItemsCallback(List<PairTime> pairs) {
            this.pairs = pairs;
        }

        /**
         * Builds the popup for one pair in one column. The color comes from the column index and
         * the metric type from the slot in events at that index, so events must still match the
         * columns drawn. Each popup gets a new click listener, and its adapter is kept in
         * timelinePopupAdapter.
         */
        @Override
        public ListView getPopupListView(TimelineView view, int listPosition, int typePosition) {
            List<Event> eventsPair = pairs.get(listPosition).events;
            final ListView listView = new ListView(getActivity());
            listView.setDivider(null);
            listView.setSelector(new StateListDrawable());
            listView.setOnItemClickListener(new PopupItemClickListener());

            selectedColor = TimelineUtils.TIMELINE_COLORS.get(typePosition);
            selectedMetricType = events[typePosition].getMetricType();
            List<PopupEventEntity> entities = toPopupEventEntities(eventsPair, selectedMetricType, selectedColor);

            listView.setAdapter(timelinePopupAdapter = new TimelinePopupAdapter(entities, events[typePosition], selectedColor));
            timelinePopupAdapter.setCheckedEventsGetter(new EventsGetter());
            return listView;
        }

        private List<PopupEventEntity> toPopupEventEntities(List<Event> eventsPair, String metricsType, int color) {
            List<PopupEventEntity> list = new ArrayList<>();
            for (Event event : eventsPair) {
                list.add(new PopupEventEntity(event, metricsType, color));
            }
            return list;
        }
    }

    /**
     * Lets a popup adapter read the current checked list, so it can mark entries already on the
     * map.
     */
    private class EventsGetter implements TimelinePopupAdapter.CheckedEventsGetter {
        @Override
        public List<PopupEventEntity> getCheckedEvents() {
            return checkedEvents;
        }
    }

    /**
     * Turns drags past the list's top or bottom edge, or any drag over an empty or hidden list,
     * into loads of neighbouring days.
     */
    private class EventsListTouchListener implements View.OnTouchListener {
        private float downY;
        /**
         * Pull distances in pixels: pulling down at the top must exceed 120, and a drag in either
         * direction at the bottom must exceed 250.
         */
        private static final float OVER_SCROLL_THRESHOLD_IN_PIXELS_TOP = 120;
        private static final float OVER_SCROLL_THRESHOLD_IN_PIXELS_BOTTOM = 250;

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Returning false during a pinch leaves the touch to the scaling gesture.
            if (timelineListView.isScaling()) {
                return false;
            }
            int firstVisiblePosition = findFirstVisiblePosition();
            boolean overScrolledTop = false, overScrolledBottom = false;
            boolean isEmpty = timelineListView.getVisibility() != View.VISIBLE || timelineListView.getCount() <= 0;

            if (!isEmpty) {
                // The top counts as reached only when the first row sits flush with the list's top
                // edge; the bottom counts when the last adapter row, header and footer included,
                // ends inside the list.
                overScrolledTop = firstVisiblePosition == 0 && timelineListView.getChildAt(0) != null && timelineListView.getChildAt(0).getTop() == 0;
                overScrolledBottom = timelineListView.getLastVisiblePosition() == timelineListView.getAdapter().getCount() - 1 && timelineListView.getChildAt(timelineListView.getChildCount() - 1).getBottom() <= timelineListView.getHeight();
            }

            if (overScrolledTop || overScrolledBottom || isEmpty) {
                switch (event.getAction()) {
                    // downY is recorded only when the DOWN happens at an edge or on an empty list;
                    // drags that start mid-list and reach an edge measure from an older downY.
                    case MotionEvent.ACTION_DOWN: {
                        downY = event.getY();
                        break;
                    }
                    case MotionEvent.ACTION_MOVE: {
                        float deltaY = event.getY() - downY;
                        if (deltaY == 0) {
                            break;
                        }

                        // Pulling down at the top loads the older day above; pulling at the bottom
                        // refreshes today when today is shown, or else loads the newer day.
                        if (overScrolledTop && deltaY > OVER_SCROLL_THRESHOLD_IN_PIXELS_TOP) {
                            if (!isLoading) {
                                loadEvents(Load.PREVIOUS, selectedDayPosition + 1);
                            }
                        } else if (overScrolledBottom && Math.abs(deltaY) > OVER_SCROLL_THRESHOLD_IN_PIXELS_BOTTOM) {
                            if (!isLoading) {
                                if (selectedDayPosition == 0) {
                                    loadEvents(Load.TODAY_REFRESH, selectedDayPosition);
                                } else {
                                    loadEvents(Load.NEXT, selectedDayPosition - 1);
                                }
                            }
                        } else if (isEmpty) {
                            if (!isLoading) {
                                // On an empty list, an upward drag loads the newer day or
                                // refreshes today. A downward drag decrements and then requests
                                // selectedDayPosition + 1: from 3 this becomes 2 and day 3 is
                                // requested as PREVIOUS, and EventsLoadListener sets the position
                                // back to 3.
                                if (deltaY < 0) {
                                    if (selectedDayPosition == 0) {
                                        loadEvents(Load.TODAY_REFRESH, selectedDayPosition);
                                    } else {
                                        loadEvents(Load.NEXT, selectedDayPosition - 1);
                                    }
                                } else {
                                    --selectedDayPosition;
                                    loadEvents(Load.PREVIOUS, selectedDayPosition + 1);
                                }
                            }
                        }
                    }
                }
            }
            // Touches are consumed only while the list is empty or hidden; otherwise the list
            // scrolls as usual.
            return isEmpty;
        }
    }

    private class ScaleChangeListener implements TimelineListView.OnScaleChangeListener {
        @Override
        public void onScaleLevelChanged(double scale, final long step) {
            // Regrouping rewrites dayPairs on the UI thread, using the start of day of the last
            // listed day's first pair. Loads disable scaling, so the two do not run together. An
            // empty pair list, or no listed day, is left as is.
            if (!timelineAdapter.dayPositions.isEmpty()) {
                List<PairTime> pairTime = timelineAdapter.dayPairs.get(timelineAdapter.dayPositions.get(timelineAdapter.dayPositions.size() - 1));
                if (pairTime.size() > 0) {
                    PairTime time = pairTime.get(0);
                    UnitEventsUtils.regroupEvents(timelineAdapter.dayPairs, TimeUtils.getStartOfDayMills(time.start), step);
                }
            }
            // Notifies even when no regrouping happened, so rows redraw for the new scale.
            timelineAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Keeps the days strip in step with the day at the top of the timeline list.
     */
    private class TimelineScrollListener implements AbsListView.OnScrollListener {
        private static final int SCROLL_DELAY_MILLIS = 150;
        Runnable runnable;

        /**
         * When scrolling settles, the strip is centred on the selected day after 150 ms. Any
         * earlier pending runnable is removed first, so only the last settle scrolls. The centring
         * offset uses the width of the strip's second child as the item width.
         */
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            if (timelineListView.isScaling()) {
                return;
            }
            if (timelineAdapter.getCount() > 0) {
                if (daysListView.getCheckedItemPosition() != -1) {
                    if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                        daysListView.removeCallbacks(runnable);
                        daysListView.postDelayed(runnable = new Runnable() {
                            @Override
                            public void run() {
                                int daysAdapterPosition = daysAdapter.getCount() - 1 - selectedDayPosition;
                                daysListView.smoothScrollToPositionFromLeft(
                                        daysAdapterPosition,
                                        (daysListView.getWidth() - daysListView.getChildAt(1).getWidth()) / 2
                                );
                            }
                        }, SCROLL_DELAY_MILLIS);
                    }
                }
            }
        }

        @Override
        public void onScroll(AbsListView view, final int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            if (timelineListView.isScaling()) {
                return;
            }
            try {
                if (timelineAdapter != null && daysListView != null && daysAdapter != null) {
                    if (timelineAdapter.getCount() > 0) {
                        if (daysListView != null && daysListView.getCheckedItemPosition() != -1) {
                            int dayPosition = timelineAdapter.getDayPosition(findFirstVisiblePosition());
                            if (dayPosition != (daysListView.getCount() - daysListView.getCheckedItemPosition()) - 1) {
                                selectedDayPosition = dayPosition;
                                daysListView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        int daysAdapterPosition = daysAdapter.getCount() - 1 - selectedDayPosition;
                                        daysListView.setItemChecked(daysAdapterPosition, true);
                                        daysListView.smoothScrollToPositionFromLeft(
                                                daysAdapterPosition,
                                                (daysListView.getWidth() - daysListView.getChildAt(1).getWidth()) / 2
                                        );
                                    }
                                });
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Applies a new slot choice from the filter sheet: the labels, stored property and columns are
     * updated, and every checked event is removed from the map, the basket, the tone flags and the
     * marker numbers. An unchanged choice leaves everything alone.
     */
    private class FilterBottomSheetListener implements FilterBottomSheetFragment.Callback {
        @Override
        public void onDone(ShortEvent[] newEvents, boolean selectionChanged) {
            if (selectionChanged) {
                events = newEvents;
                updateStatisticsViews();
                updateUnitCustomProperty();
                timelineAdapter.setEventsTypes(events);
                ((MainActivity) getActivity()).removeTimelineEvent(true, -1);
                TimelineUtils.removeAllToneColor(assignedColors);
                clearAllMarkers();
                checkedEvents.clear();
                if (eventCacheWrapper != null) {
                    UIUtils.setVisibility(false, eventCacheWrapper, cacheStub);
                }
            }
        }
    }

    /**
     * Shows the full spinner before subscribing, because the statistics and the first load follow
     * only when the subscription answers.
     */
    private class UpdateUnitRunnable implements Runnable {
        @Override
        public void run() {
            showProgress(Load.NEW, true);
            updateDataFlags();
        }
    }

    /**
     * Runs on a worker thread with the unit captured at the loadEvents call, so a later updateUnit
     * does not change which unit this load asks about.
     */
    private class LoadRunnable implements Runnable {
        private final Load type;
        private final Unit unit;
        private final int loadDayPosition;

        public LoadRunnable(Unit unit, int ind, Load type) {
            this.type = type;
            this.unit = unit;
            this.loadDayPosition = ind;
        }

        @Override
        public void run() {
            // Gets the interval for the day offset, passed as a negative number, and asks for
            // every available sensor event type; the shown types are filtered only when rows are
            // bound.
            long[] interval = TimeUtils.getEventInterval(loadDayPosition * -1);
            List<ShortEvent> shortEvents = UnitEventsUtils.getAvailableShortEvents(UnitEventsUtils.getEventsNames(unit.getSensorPlugin().getProperties()));
            UnitEventsUtils.loadTimelineEvents(getActivity(), unit, interval[0], interval[1], shortEvents, new EventsLoadListener(interval[0], interval[1], loadDayPosition, type));
        }
    }

    private class EventsLoadListener implements UnitEventsUtils.EventsCallbacks {
        private final long from, to;
        private final Load type;
        private final int loadDayPosition;

        /**
         * Both interval ends are multiplied by 1000 before grouping, so the pairs and dayTimeFrom
         * use the scaled values.
         */
        public EventsLoadListener(long from, long to, int loadDayPosition, Load type) {
            this.from = from * 1000;
            this.to = to * 1000;
            this.type = type;
            this.loadDayPosition = loadDayPosition;
        }

        /**
         * Groups the events with the list's current time step, then records the loaded day as
         * selected before posting the rows to the UI thread.
         */
        @Override
        public void onEventsLoaded(List<Event> events) {
            List<PairTime> pairs = UnitEventsUtils.generateTimelineItems(events, from, to, timelineListView.getTimeStep());
            selectedDayPosition = loadDayPosition;
            dayTimeFrom.put(selectedDayPosition, from);

            runOnUiThread(new LoadingResultRunnable(pairs, selectedDayPosition, type));
        }
    }

    private class LoadingResultRunnable implements Runnable {
        private final List<PairTime> pairs;
        private final int selectedDayPosition;
        private final Load type;

        public LoadingResultRunnable(List<PairTime> pairs, int selectedDayPosition, Load type) {
            this.pairs = pairs;
            this.selectedDayPosition = selectedDayPosition;
            this.type = type;
        }

        /**
         * The spinner is hidden before the rows are added, because showProgress decides which
         * spinner to undo from the adapter count before the load. Scaling is re-enabled here,
         * ending the window opened by loadEvents. Every load except NEXT puts its day at the top.
         */
        @Override
        public void run() {
            showProgress(type, false);
            isLoading = false;
            if (timelineListView != null) {
                timelineListView.setScalable(true);
            }
            timelineAdapter.add(pairs, selectedDayPosition, type != Load.NEXT);
            timelineAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Any reply, attached or not, ends the wait and lets popup clicks and basket changes through
     * again.
     */
    private class AttachEventListener implements OnAttachEventListener {
        @Override
        public void onEventAttached(boolean attached) {
            isAttachingCompleted = true;
        }
    }

    /**
     * Opens the basket popup listing checkedEvents, sized from the row count plus 40 dp and placed
     * below the button, shifted 100 px left. Outside touches dismiss it, and the transparent
     * background drawable is what lets PopupWindow react to them on older Android versions.
     */
    private class EventCacheClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            getAnalytics().onEventsBasketEvent();
            PopupEventsView eventsView = new PopupEventsView(getActivity());
            eventsView.setEvents(checkedEvents);
            eventsView.setOnEventItemClickListener(new PopupEventsViewItemClickListener());

            int width = getResources().getDimensionPixelSize(R.dimen.timeline_popup_container_width);
            int height = TimelineUtils.getListViewHeight(eventsView.getCount()) + (int) UIUtils.dpToPx(40);

            eventCachePopupWindow = new PopupWindow(eventsView, width, height, true);
            eventCachePopupWindow.setOutsideTouchable(true);
            eventCachePopupWindow.setFocusable(true);
            eventCachePopupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

            int[] viewLocation = new int[2];
            view.getLocationOnScreen(viewLocation);

            eventCachePopupWindow.showAtLocation(getView(), Gravity.NO_GRAVITY, viewLocation[0] - 100, viewLocation[1] + view.getHeight());

            eventsView.setOnEventsCountChangedListener(new PopupEventsView.OnEventsCountChangedListener() {
                @Override
                public void onCountChanged(boolean removeAll, PopupEventEntity eventEntity) {
                    // Changes made while an attach is pending are ignored and the popup stays
                    // open. Removing one track event gives back its tone; fill and theft marker
                    // numbers stay taken.
                    if (isAttachingCompleted) {
                        int size = checkedEvents.size();
                        if (removeAll) {
                            ((MainActivity) getActivity()).removeTimelineEvent(true, -1);
                            TimelineUtils.removeAllToneColor(assignedColors);
                            clearAllMarkers();
                            checkedEvents.clear();
                        } else {
                            ((MainActivity) getActivity()).removeTimelineEvent(false, eventEntity.getEvent().getHashCode());
                            int state = eventEntity.getEvent().timelineState;
                            if (state != Event.ST_FILLED && state != Event.ST_THEFT) {
                                TimelineUtils.removeToneColor(assignedColors, eventEntity.getEventColor());
                            }
                        }

                        if (size == 0) {
                            UIUtils.setVisibility(false, eventCacheWrapper, cacheStub);
                            TimelineUtils.removeAllToneColor(assignedColors);
                            clearAllMarkers();
                        } else {
                            UIUtils.setVisibility(true, eventCacheWrapper, cacheStub);
                            ((TextView) eventCacheWrapper.findViewById(R.id.eventCache)).setText(String.valueOf(size));
                        }
                        eventCachePopupWindow.dismiss();
                    }
                }
            });
        }
    }

    /**
     * Does nothing with events; updateDataFlags uses it as the listener it detaches and reattaches
     * on the unit.
     */
    private EventHandler mUnitEventHandler = new EventHandler() {
        @Override
        public void onEvent(Enum eventType, Object eventKey, Object oldValue, Object newValue) {
        }
    };

    /**
     * Tapping a basket entry closes the popup and centres the map on that event.
     */
    private class PopupEventsViewItemClickListener implements PopupEventsView.OnEventItemClickListener {
        @Override
        public void onEventItemClick(PopupEventEntity eventEntity, int position) {
            eventCachePopupWindow.dismiss();
            eventCachePopupWindow = null;
            ((MainActivity) getActivity()).centerOnEvent(eventEntity);
        }
    }

    /**
     * Forwards to MainActivity with the fragment's attachEventListener, whose reply clears the
     * pending-attach flag.
     */
    private void addTimelineEvent(PopupEventEntity entity, int eventHash, OnAttachEventListener listener) {
        ((MainActivity) getActivity()).addTimelineEvent(entity, eventHash, attachEventListener);
    }
    /**
     * Fresh lists make marker numbering restart at 1 for both fill and theft.
     */
    private void clearAllMarkers() {
        markersIndexes.put(Event.ST_FILLED, new LinkedList<Integer>());
        markersIndexes.put(Event.ST_THEFT, new LinkedList<Integer>());
    }

    /**
     * Only fill and theft states have lists, and callers pass only those. The next number is the
     * last one handed out plus one: [1, 2] gives 3, and an empty list gives 1.
     */
    private int getMarkerIndex(int timelineState) {
        List<Integer> indexes = markersIndexes.get(timelineState);
        int eventIndex = 1;
        if (!indexes.isEmpty()) {
            eventIndex += indexes.get(indexes.size() - 1);
        }
        indexes.add(eventIndex);
        return eventIndex;
    }
}

/*
 * Shows a unit's event history as a list of rows, driven by a horizontal strip of day offsets
 * where 0 is today and negative values are past days. A day is fetched on a worker thread through
 * UnitEventsUtils. For today it is completed with the unit's live state from the events service,
 * then sorted and turned into EventInfo rows in mEventInfos, which the inner adapter reads
 * directly. Drags past the list edges prepend the previous day or append the next one, and list
 * scrolling keeps the strip's checked day in step with the first visible row. Tapping a row draws
 * it on the map through MainActivity, fetching a packed track from the server for trips and day
 * summaries.
 */
package com.jalberix.wialon_client.ui.fragments.unit;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.JsonObject;
import com.jalberix.wialon_client.R;
import com.jalberix.wialon_client.analytics.Analytics;
import com.jalberix.wialon_client.model.Event;
import com.jalberix.wialon_client.model.UnitState;
import com.jalberix.wialon_client.ui.MainActivity;
import com.jalberix.wialon_client.ui.adapters.DaysAdapter;
import com.jalberix.wialon_client.ui.fragments.SecondaryMenuFragment;
import com.jalberix.wialon_client.ui.fragments.base.BaseUnitFragment;
import com.jalberix.wialon_client.ui.fragments.events.EventInfo;
import com.jalberix.wialon_client.ui.fragments.events.Load;
import com.jalberix.wialon_client.ui.views.PinnedSectionListView;
import com.jalberix.wialon_client.utils.AddressUtils;
import com.jalberix.wialon_client.utils.TimeUtils;
import com.jalberix.wialon_client.utils.UIUtils;
import com.jalberix.wialon_client.utils.UnitEventsUtils;
import com.jalberix.wialon_client.utils.maps.LatLngComp;
import com.jalberix.wialon_client.utils.maps.PolyUtil;
import com.wialon.core.MessagesLoader;
import com.wialon.core.Session;
import com.wialon.item.Unit;
import com.wialon.messages.UnitData;
import com.wialon.remote.handlers.ResponseHandler;

import it.sephiroth.android.library.widget.AbsHListView;
import it.sephiroth.android.library.widget.AdapterView;
import it.sephiroth.android.library.widget.HListView;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Listens to the day strip's item clicks and scroll; the event list gets its own click, touch and
 * scroll listeners, created in initEventsList.
 */
public class UnitEventsFragment extends BaseUnitFragment implements AdapterView.OnItemClickListener,
        AbsHListView.OnScrollListener {

    /**
     * Number of older days inserted at the front of the day strip each time it is scrolled near
     * its start.
     */
    private static final int ADDITIONAL_DAYS_COUNT = 50;
    /**
     * The strip starts with offsets -100 through 0, i.e. 101 entries, so offset d sits at position
     * count - 1 + d.
     */
    private static final int DEFAULT_DAYS_COUNT = 100;
    /**
     * A day gets a summary row once it has at least this many trip or stop events.
     */
    private static final int TRIPS_NUMBER_TO_ATTACH_SUMMARY_HEADER = 1;
    /**
     * Argument keys written in onSaveInstanceState: TAG_INIT tells onCreateView to reuse the
     * existing adapters and rows instead of loading again, and TAG_DAY_POSITION holds the selected
     * day offset.
     */
    private static final String TAG_DAY_POSITION = "tag_day_position";
    private static final String TAG_INIT = "init_tag";
    private HListView mDaysListView;
    private DaysAdapter mDaysAdapter;
    private PinnedSectionListView mEventsListView;
    /**
     * Flat row model read by the adapter, in display order: day headers, summaries, events and
     * empty placeholders of all loaded days. The adapter reads this field on every call, so
     * reassigning it, as the refresh path does, takes effect after notifyDataSetChanged.
     */
    private List<EventInfo> mEventInfos = new ArrayList<>();
    private EventsAdapter mEventsAdapter;
    private DisplayMetrics mDisplayMetrics;
    private String[] intervalPhrases;
    /**
     * True from the start of a load until its results are applied on the UI thread; gestures and
     * day clicks do not start another load while it is set.
     */
    private boolean mIsLoadingEvents;
    /**
     * Selected day as an offset from today: 0 is today and -1 is yesterday. A positive value makes
     * loadEventsOfTheChosenDay return without loading.
     */
    private int mSelectedDayOffset;
    private EventsListScrollChangedListener mScrollChangedListener;
    private int mMetricColor;
    private int mSummaryMetricColor;
    private View mListEmptyView;
    /**
     * Progress views: a list header row for PREVIOUS loads, a list footer row or a fixed footer
     * view for NEXT and refresh loads, and a centered container for NEW loads.
     */
    private View mHeaderProgress;
    private View mFooterProgressExtra;
    private View mFooterProgress;
    private LinearLayout mProgressContainer;
    /**
     * Position of the checked event row, or -1; it is shifted when rows are prepended so it keeps
     * pointing at the same row.
     */
    private int mCheckedEventPosition = -1;
    /**
     * The single event, or the trip list of a summary row, last sent to the map; a second tap on
     * the same one clears it and recenters the map on the unit.
     */
    private Event mDrawEvent;
    private List<Event> mDrawEvents;
    private DateFormat mDateFormat;
    /**
     * Strip item count seen at the last prepend, so onScroll adds a batch of days only once per
     * size.
     */
    private int mPrevTotalItemCount;
    private Unit mUnit;
    /**
     * Static lock around the strip prepend in onScroll, shared by every instance of the fragment.
     */
    private static Object mDaysAdapterMonitor = new Object();
    public static final int EVENT_TEXT_BIG = 17;
    public static final int EVENT_TEXT_SMALL = 10;

    /**
     * Resets selection and drawn-event state for the new unit, rebuilds the adapter and reloads,
     * with the selected day forced back to today. Does nothing before the view exists;
     * onCreateView then performs the first load.
     */
    @Override
    public void updateUnit(Unit unit) {
        this.mUnit = unit;
        if (mEventsListView != null) {
            mIsLoadingEvents = false;
            enableDisableEventsList(true);
            mSelectedDayOffset = 0;
            mCheckedEventPosition = -1;
            mDrawEvent = null;
            mDrawEvents = null;
            initEventsAdapter();
            // A header and footer are attached before setAdapter and removed right after so the
            // list wraps the adapter for header and footer support. On older Android versions,
            // adding header or footer views after setAdapter is not allowed, and showHideHeader
            // and showHideFooter add progress rows later.
            mEventsListView.addHeaderView(mHeaderProgress);
            mEventsListView.addFooterView(mFooterProgressExtra);
            mEventsListView.setAdapter(mEventsAdapter);
            mEventsListView.removeHeaderView(mHeaderProgress);
            mEventsListView.removeFooterView(mFooterProgressExtra);
            // Posted so the strip is checked and scrolled after pending layout; with the offset
            // reset to 0, this picks the last position, count - 1.
            mDaysListView.post(new Runnable() {
                @Override
                public void run() {
                    if (mDaysAdapter != null) {
                        int dayPos = mSelectedDayOffset + (mDaysAdapter.getCount() - 1);
                        mDaysListView.setItemChecked(dayPos, true);
                        mDaysListView.setSelection(dayPos);
                    }
                }
            });
            // Clearing the rows makes getDayEventsOffset return -1, so the NEW load below fetches
            // instead of only scrolling to cached rows.
            mEventInfos.clear();
            loadEventsOfTheChosenDay(Load.NEW);
        }
    }

    /**
     * Same unit chosen again: only the checked row and the drawn event are cleared, and loaded
     * rows stay.
     */
    @Override
    public void reselectUnit(Unit unit) {
        if (mEventsListView != null) {
            mEventsListView.clearChoices();
            mCheckedEventPosition = -1;
            mDrawEvent = null;
            mDrawEvents = null;
            // Unchecks every row one by one, in addition to clearChoices.
            for (int i = 0; i < mEventsListView.getCount(); i++) {
                mEventsListView.setItemChecked(i, false);
            }
        }
    }

    /**
     * Reports the history tab to analytics only when the tab becomes selected.
     */
    public void onTabChanged(boolean isSelected) {
        if (isSelected) {
            getAnalytics().onUnitTabsEvent(Analytics.UnitTabsParam.HISTORY);
        }
    }

    /**
     * Adds or removes the header progress row shown while an earlier day loads above the list.
     */
    private void showHideHeader(boolean isToBeShown) {
        if (isToBeShown) {
            mEventsListView.addHeaderView(mHeaderProgress);
        } else {
            mEventsListView.removeHeaderView(mHeaderProgress);
        }
    }

    /**
     * When the rows do not fill the list, the fixed footer view is shown and scrolling is locked;
     * otherwise a footer progress row is appended. Not filling means there are no children, or the
     * gap below the last child is taller than that child. Example: height 800, last child bottom
     * 600 and height 80 leave a gap of 200 > 80, so the fixed footer is used. Hiding resets all
     * three.
     */
    private void showHideFooter(boolean isToBeShown) {
        if (isToBeShown) {
            if (mEventsListView.getChildCount() == 0 || mEventsListView.getHeight() - mEventsListView.getChildAt(mEventsListView.getChildCount() - 1).getBottom() > mEventsListView.getChildAt(mEventsListView.getChildCount() - 1).getHeight()) {
                mFooterProgress.setVisibility(View.VISIBLE);
                mEventsListView.setScrollingEnabled(false);
            } else {
                mEventsListView.addFooterView(mFooterProgressExtra);
            }
        } else {
            mFooterProgress.setVisibility(View.GONE);
            mEventsListView.setScrollingEnabled(true);
            mEventsListView.removeFooterView(mFooterProgressExtra);
        }
    }

    /**
     * When the arguments carry TAG_INIT from an earlier save, this instance's adapters and rows
     * are reused and only the empty-view visibility is restored from mEventInfos. Otherwise fresh
     * adapters are built and the selected day is loaded.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Formats and resources resolved once here: the date format for day headers, short
        // interval words for durations, and the metric colours for event rows and summary rows.
        mDateFormat = TimeUtils.getDeviceDefaultDateFormat(getActivity());
        View fragmentView = inflater.inflate(R.layout.fragment_events, container, false);
        boolean initialize = getArguments() == null || !getArguments().getBoolean(TAG_INIT);
        intervalPhrases = getResources().getStringArray(R.array.time_intervals_short);
        mDisplayMetrics = getResources().getDisplayMetrics();
        mMetricColor = getResources().getColor(R.color.metric_color);
        mSummaryMetricColor = getResources().getColor(R.color.main_white);
        if (initialize) {
            initDaysAdapter();
            initEventsAdapter();
        }
        // The lists are wired after the adapters exist because both call setAdapter with them.
        initDaysList(fragmentView);
        initEventsList(fragmentView);
        if (initialize) {
            loadEventsOfTheChosenDay(Load.NEW);
        } else {
            if (mEventInfos.size() == 0) {
                mListEmptyView.setVisibility(View.VISIBLE);
                mEventsListView.setVisibility(View.GONE);
            } else {
                mListEmptyView.setVisibility(View.GONE);
                mEventsListView.setVisibility(View.VISIBLE);
            }
        }
        return fragmentView;
    }

    /**
     * Index of the first row belonging to the selected day, or -1 when that day is not loaded.
     * Example: rows with offsets -1, -1, 0, 0 and selected offset 0 give 2.
     */
    private int getDayEventsOffset() {
        for (int i = 0; i < mEventInfos.size(); i++) {
            if (mEventInfos.get(i).offset == mSelectedDayOffset) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Used when today has no finished events, or only fuel-level ones, and the unit's live state
     * in the events service began today. A trip or stop becomes a parking entry initialised from
     * the state's start point, followed by the state itself as a state-1 entry ending at server
     * time. A parking becomes one entry ending at server time. The UnitState object taken from the
     * service map is modified in place and added to the list.
     */
    private void addFirstNotFinishedEvent(List<Event> events) {
        if (getEventsService() != null) {
            UnitState state = getEventsService().getUnitsStates().get(mUnit.getId());
            if (state != null && state.from != null && TimeUtils.isToday(state.from.t)) {
                if (state.state == Event.STATE_TRIP || state.state == Event.STATE_STOP) {
                    Event parkFirst = new Event(0);
                    parkFirst.initPoints(state.from);
                    events.add(parkFirst);
                    state.state = 1;
                    state.to.t = Session.getInstance().getServerTime();
                    events.add(state);
                } else if (state.state == Event.STATE_PARKING) {
                    state.to.t = Session.getInstance().getServerTime();
                    events.add(state);
                }
            }
        }
    }

    /**
     * Used when today already has finished events and the live state began today; it adjusts the
     * latest parking among them. For a live parking, that parking is stretched to server time and
     * moved to the unit's current position if known. For a live trip or stop, the parking is ended
     * at the trip's start. If that leaves it a positive length, the live state is appended as a
     * state-1 entry up to server time; otherwise the parking is stretched to server time instead.
     */
    private void addCurrentNotFinishedEvent(List<Event> events) {
        if (getEventsService() != null) {
            Event lastEvent = findLastParking(events);
            UnitState state = getEventsService().getUnitsStates().get(mUnit.getId());
            if (state != null && state.from != null && TimeUtils.isToday(state.from.t)) {
                if (lastEvent != null) {
                    if (state.state == Event.STATE_PARKING) {
                        Event.Point fromPoint = lastEvent.getFrom();
                        Event.Point toPoint = lastEvent.getFrom();
                        toPoint.t = Session.getInstance().getServerTime();
                        UnitData.Position pos = mUnit.getPosition();
                        if (pos != null) {
                            fromPoint.y = pos.getLatitude();
                            fromPoint.x = pos.getLongitude();
                        }
                        lastEvent.setFrom(fromPoint);
                        lastEvent.setTo(toPoint);
                    } else if (state.state == Event.STATE_TRIP || state.state == Event.STATE_STOP) {
                        Event.Point toPoint = lastEvent.getFrom();
                        toPoint.t = state.from.t;
                        lastEvent.setTo(toPoint);
                        // Example: a parking starting at t=1000 and a live trip starting at t=1600
                        // give 600 > 0, so the trip is appended; an end equal to the start gives
                        // 0, so the parking is kept open to now.
                        if ((lastEvent.to.t - lastEvent.from.t) > 0) {
                            state.state = 1;
                            state.to.t = Session.getInstance().getServerTime();
                            events.add(state);
                        } else {
                            toPoint.t = Session.getInstance().getServerTime();
                            lastEvent.setTo(toPoint);
                        }
                    }
                }
            }
        }
    }

    /**
     * Scans from the end, so the result is the latest parking in list order, or null if there is
     * none.
     */
    private Event findLastParking(List<Event> events) {
        for (int i = events.size() - 1; i >= 0; i--) {
            if (events.get(i).state == Event.STATE_PARKING) {
                return events.get(i);
            }
        }
        return null;
    }

    /**
     * Collects trip and stop events in order; the summary row sums time and distance over this
     * list, and a summary tap spans its day track with it.
     */
    private List<Event> getTripEvents(List<Event> events) {
        List<Event> tripEvents = new ArrayList<>();
        for (Event e : events) {
            if (e.state == Event.STATE_TRIP || e.state == Event.STATE_STOP) {
                tripEvents.add(e);
            }
        }
        return tripEvents;
    }

    /**
     * Chooses the progress indicator for each load kind. NEW hides the list, shows the centered
     * container and clears all rows; PREVIOUS uses the header row; NEXT uses the footer.
     * TODAY_REFRESH also uses the footer, unless there are no rows, in which case it shows the
     * centered container without clearing. Hiding undoes the same choice, so show and hide must be
     * called with the same load.
     */
    private void showHideEventsProgress(Load load, boolean isToBeShown) {
        if (isToBeShown) {
            mListEmptyView.setVisibility(View.GONE);
            mEventsListView.setVisibility(View.VISIBLE);
            if (load == Load.NEW) {
                mEventsListView.setVisibility(View.GONE);
                mProgressContainer.setVisibility(View.VISIBLE);
                mEventInfos.clear();
                mEventsAdapter.notifyDataSetChanged();
            } else if (load == Load.PREVIOUS) {
                showHideHeader(true);
            } else {
                if (load == Load.TODAY_REFRESH && mEventInfos.size() == 0) {
                    mEventsListView.setVisibility(View.GONE);
                    mProgressContainer.setVisibility(View.VISIBLE);
                } else {
                    showHideFooter(true);
                }
            }
        } else {
            // Hiding runs before the handlers change the rows, so the refresh test sees the same
            // row count as the show did.
            if (load == Load.NEW || (load == Load.TODAY_REFRESH && mEventInfos.size() == 0)) {
                mEventsListView.setVisibility(View.VISIBLE);
                mProgressContainer.setVisibility(View.GONE);
            } else {
                if (load == Load.PREVIOUS) {
                    showHideHeader(false);
                } else {
                    showHideFooter(false);
                }
            }
        }
    }

    /**
     * Entry point for all loads. A NEW load of a day already in mEventInfos only scrolls to it and
     * re-checks the checked row. Otherwise it marks loading, disables the day strip, shows
     * progress and fetches the day's interval on a worker thread. Back on the UI thread, today's
     * list is completed with the live state, sorted, flagged at both ends and merged into the rows
     * according to load. Then the strip is re-enabled and the loading flag cleared.
     */
    private void loadEventsOfTheChosenDay(final Load load) {
        // Without a unit, or for a day after today, nothing is loaded and no progress is shown.
        if (mUnit == null || mSelectedDayOffset > 0) {
            return;
        }
        int offset = getDayEventsOffset();
        if (load == Load.NEW && offset >= 0) {
            mEventsListView.setSelection(offset);
            if (mCheckedEventPosition >= 0) {
                mEventsListView.setItemChecked(mCheckedEventPosition, true);
            }
        } else {
            mIsLoadingEvents = true;
            enableDisableEventsList(false);
            mDaysListView.setEnabled(false);
            showHideEventsProgress(load, true);
            // Copied because mSelectedDayOffset may change before the callback runs; the rows are
            // built for the day that was requested.
            final int selectedDayOffset = mSelectedDayOffset;
            runOnWorkerThread(new Runnable() {
                @Override
                public void run() {
                    long[] interval = TimeUtils.getEventInterval(selectedDayOffset);
                    UnitEventsUtils.loadEvents(mUnit, interval[0], interval[1], new UnitEventsUtils.EventsCallbacks() {
                        @Override
                        public void onEventsLoaded(final List<Event> events) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    showHideEventsProgress(load, false);
                                    // Only today is completed with the unit's live state. With no
                                    // events, or only fuel-level ones, that state makes up the
                                    // day; otherwise it adjusts the last parking.
                                    if (selectedDayOffset == 0) {
                                        if (events.size() <= 0 || isAllEventsLls(events)) {
                                            addFirstNotFinishedEvent(events);
                                        } else if (events.size() > 0) {
                                            addCurrentNotFinishedEvent(events);
                                        }
                                    }
                                    Collections.sort(events, new Comparator<Event>() {
                                        @Override
                                        public int compare(Event lhs, Event rhs) {
                                            // at equal time, fuel level events go first
                                            if (lhs.from.t == rhs.from.t) {
                                                if (lhs.state == Event.STATE_LLS) {
                                                    return -1;
                                                } else if (rhs.state == Event.STATE_LLS) {
                                                    return 1;
                                                }
                                                return 0;
                                            }
                                            // Otherwise the order is ascending by start time.
                                            // Example: starts 500 and 300 give 200, so the 300
                                            // event comes first.
                                            return (int) (lhs.from.t - rhs.from.t);
                                        }
                                    });
                                    // The adapter uses these flags to hide the divider above the
                                    // first row and below the last row of this day.
                                    if (events.size() > 0) {
                                        events.get(0).isFirstFinishedEvent = true;
                                        events.get(events.size() - 1).isLastFinishedEvent = true;
                                    }
                                    // PREVIOUS prepends the rows, NEXT appends them, TODAY_REFRESH
                                    // replaces today's rows, and NEW fills the list that
                                    // showHideEventsProgress cleared.
                                    if (load == Load.PREVIOUS) {
                                        handlePreviousDayEvents(selectedDayOffset, events);
                                    } else if (load == Load.NEXT) {
                                        handleNextDayEvents(selectedDayOffset, events);
                                    } else if (load == Load.TODAY_REFRESH) {
                                        handleRefreshDayEvents(selectedDayOffset, events);
                                    } else {
                                        handleNewDayEvents(selectedDayOffset, events);
                                    }
                                    mDaysListView.setEnabled(true);
                                    mIsLoadingEvents = false;
                                    enableDisableEventsList(true);
                                }
                            });
                        }
                    });
                }
            });
        }
    }

    /**
     * Returns true for an empty list as well, since no element fails the test.
     */
    private boolean isAllEventsLls(List<Event> events) {
        for (Event e : events) {
            if (e.state != Event.STATE_LLS) {
                return false;
            }
        }
        return true;
    }

    /**
     * Prepends the earlier day: its summary if it has trips or stops, then its events or one empty
     * placeholder, then a header for the day that was on top, so each header sits between two
     * days. If the list was empty, a placeholder for the later day is added first so the header
     * has a row to precede. The checked position is shifted by the number of rows added. After
     * layout, the list is positioned at the new header so the visible content does not jump.
     */
    private void handlePreviousDayEvents(final int offset, final List<Event> events) {
        if (mEventInfos.size() == 0) {
            mEventInfos.add(new EventInfo(1, offset + 1, null, new Event(3)));
        }
        List<EventInfo> prevDayInfos = new ArrayList<>();
        if (events.size() > 0) {
            List<Event> tripEvents = getTripEvents(events);
            if (tripEvents.size() >= TRIPS_NUMBER_TO_ATTACH_SUMMARY_HEADER) {
                prevDayInfos.add(new EventInfo(2, offset, null, tripEvents, -1));
            }
            for (int i = 0; i < events.size(); i++) {
                prevDayInfos.add(new EventInfo(1, offset, null, events.get(i)));
            }
        } else {
            prevDayInfos.add(new EventInfo(1, offset, null, new Event(3)));
        }
        prevDayInfos.add(new EventInfo(0, offset + 1, TimeUtils.getDayInPast(offset + 1, mDateFormat), null));
        mEventInfos.addAll(0, prevDayInfos);
        mEventsAdapter.notifyDataSetChanged();
        // Example: 3 events of which 1 is a trip give summary + 3 events + header = 5 rows;
        // topVisibleLine is 4, and a checked position of 2 becomes 7.
        final int topVisibleLine = prevDayInfos.size() > 0 ? prevDayInfos.size() - 1 : 0;
        if (mCheckedEventPosition >= 0) {
            mCheckedEventPosition += prevDayInfos.size();
        }
        mEventsListView.post(new Runnable() {
            @Override
            public void run() {
                if (mCheckedEventPosition >= 0) {
                    mEventsListView.setItemChecked(mCheckedEventPosition, true);
                }
                View topChild = mEventsListView.getChildAt(0);
                int topDistance = topChild == null ? 0 : topChild.getTop();
                // Uses the current top child's pixel offset plus 10, so the new header lands about
                // where the old top row was.
                mEventsListView.setSelectionFromTop(topVisibleLine, topDistance + 10);
            }
        });
    }

    /**
     * Appends the later day after a header carrying that day's date, followed by its summary, its
     * events or an empty placeholder. If nothing was loaded yet, a placeholder for the day before
     * is added first so the header has a row above it.
     */
    private void handleNextDayEvents(final int offset, final List<Event> events) {
        if (mEventInfos.size() == 0) {
            mEventInfos.add(new EventInfo(1, offset - 1, null, new Event(3)));
        }
        mEventInfos.add(new EventInfo(0, offset, TimeUtils.getDayInPast(offset, mDateFormat), null));
        if (events.size() > 0) {
            List<Event> tripEvents = getTripEvents(events);
            if (tripEvents.size() >= TRIPS_NUMBER_TO_ATTACH_SUMMARY_HEADER) {
                mEventInfos.add(new EventInfo(2, offset, null, tripEvents, -1));
            }
            for (int i = 0; i < events.size(); i++) {
                mEventInfos.add(new EventInfo(1, offset, null, events.get(i)));
            }
        } else {
            mEventInfos.add(new EventInfo(1, offset, null, new Event(3)));
        }
        mEventsAdapter.notifyDataSetChanged();
    }

    /**
     * Reloads today in place: other days and today's header are kept, then today's new summary and
     * events are appended. With no new events a placeholder is added, unless no rows are left, in
     * which case the empty view replaces the list.
     */
    private void handleRefreshDayEvents(final int offset, final List<Event> events) {
        // drop today's entries except its header
        List<EventInfo> prevDayInfos = new ArrayList<>();
        for (EventInfo eventInfo : mEventInfos) {
            // The condition reduces to keeping a row unless its offset is 0 and its type is not 0,
            // so today's header rows (type 0) survive.
            if (!(eventInfo.offset == 0 && (!(eventInfo.offset == 0) || eventInfo.type != 0))) {
                prevDayInfos.add(eventInfo);
            }
        }
        // Reassigned rather than edited; the adapter reads the field, so the notifyDataSetChanged
        // below picks up the new list.
        mEventInfos = prevDayInfos;
        if (events.size() > 0) {
            List<Event> tripEvents = getTripEvents(events);
            if (tripEvents.size() >= TRIPS_NUMBER_TO_ATTACH_SUMMARY_HEADER) {
                mEventInfos.add(new EventInfo(2, offset, null, tripEvents, -1));
            }
            for (int i = 0; i < events.size(); i++) {
                mEventInfos.add(new EventInfo(1, offset, null, events.get(i)));
            }
        } else {
            if (mEventInfos.size() <= 0) {
                mListEmptyView.setVisibility(View.VISIBLE);
                mEventsListView.setVisibility(View.GONE);
            } else {
                mEventInfos.add(new EventInfo(1, offset, null, new Event(3)));
            }
        }
        mEventsAdapter.notifyDataSetChanged();
    }

    /**
     * Fills the list for a freshly selected day without a header, since it is the top day. When
     * there are no events, the empty view is shown instead of a placeholder row.
     */
    private void handleNewDayEvents(final int offset, final List<Event> events) {
        if (events.size() > 0) {
            List<Event> tripEvents = getTripEvents(events);
            if (tripEvents.size() >= TRIPS_NUMBER_TO_ATTACH_SUMMARY_HEADER) {
                mEventInfos.add(new EventInfo(2, offset, null, tripEvents, -1));
            }
            for (int i = 0; i < events.size(); i++) {
                mEventInfos.add(new EventInfo(1, offset, null, events.get(i)));
            }
            mEventsAdapter.notifyDataSetChanged();
        } else {
            mListEmptyView.setVisibility(View.VISIBLE);
            mEventsListView.setVisibility(View.GONE);
        }
    }

    /**
     * Offsets -100 through 0 in ascending order, so today is the last item and the strip, stacked
     * from the right, starts at today. Automatic notification is off, so inserts are shown only
     * after the explicit notifyDataSetChanged in onScroll.
     */
    private void initDaysAdapter() {
        List<Integer> days = new ArrayList<>();
        for (int i = -DEFAULT_DAYS_COUNT; i <= 0; i++) {
            days.add(i);
        }
        mDaysAdapter = new DaysAdapter(getActivity(), R.layout.view_date, R.id.date_text, days);
        mDaysAdapter.setNotifyOnChange(false);
    }

    /**
     * Skipped when mActivity is null, leaving any previous adapter in place.
     */
    private void initEventsAdapter() {
        if (mActivity != null) {
            mEventsAdapter = new EventsAdapter(mActivity);
        }
    }

    /**
     * Wires the day strip to this fragment for clicks and scroll with single choice, then checks
     * the selected day.
     */
    private void initDaysList(View viewContainer) {
        mDaysListView = (HListView) viewContainer.findViewById(R.id.daysListView);
        mDaysListView.setStackFromRight(true);
        mDaysListView.setOnItemClickListener(this);
        mDaysListView.setAdapter(mDaysAdapter);
        mDaysListView.setOnScrollListener(this);
        mDaysListView.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
        mDaysListView.setSelector(R.drawable.view_day_selector);
        try {
            // With a saved non-zero day, the checked day is centered. The left offset is half the
            // width minus half an average cell, e.g. width 1000 with 10 children gives 450. This
            // runs in the try because, before layout, zero children make the integer division
            // throw; the exception is printed and setup continues.
            if (getArguments() != null && getArguments().getInt(TAG_DAY_POSITION, 0) != 0) {
                int dayPos = mSelectedDayOffset + (mDaysAdapter.getCount() - 1);
                mDaysListView.setItemChecked(dayPos, true);
                int offset = mDaysListView.getWidth() / 2 - (mDaysListView.getWidth() / mDaysListView.getChildCount()) / 2;
                mDaysListView.setSelectionFromLeft(dayPos, offset);
            } else {
                if (mDaysAdapter != null && mDaysListView != null) {
                    int dayPos = mSelectedDayOffset + (mDaysAdapter.getCount() - 1);
                    mDaysListView.setItemChecked(dayPos, true);
                    mDaysListView.setSelection(dayPos);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Four times the default scroll friction makes flings of the strip stop sooner.
        mDaysListView.setFriction(ViewConfiguration.getScrollFriction() * 4);
    }

    /**
     * While a track is being fetched, the list is disabled and faded to 30% opacity over 300 ms;
     * false restores it.
     */
    private void showHideDrawProgress(boolean mode) {
        if (mEventsListView != null) {
            mEventsListView.setEnabled(!mode);
            mEventsListView.animate()
                    .setDuration(300)
                    .alpha(mode ? 0.3f : 1f)
                    .setListener(null);
        }
    }

    /**
     * Returns false and records the tapped event as drawn when it is new (neither the same object
     * nor equal per isEqual), or when there is no unit or no checked row; the caller then draws
     * it. A second tap on the drawn event unchecks the row, forgets the event and recenters the
     * map on the unit's position, returning true so the caller stops.
     */
    private boolean handlePressingSelectedEvent(Event event) {
        // Precedence groups this as (different object and not equal) or no unit or nothing
        // checked.
        if (event != mDrawEvent && !event.isEqual(mDrawEvent) || mUnit == null || mCheckedEventPosition < 0) {
            mDrawEvent = event;
            mDrawEvents = null;
            return false;
        } else {
            mEventsListView.setItemChecked(mCheckedEventPosition, false);
            mDrawEvent = null;
            mCheckedEventPosition = -1;
            UnitData.Position pos = mUnit.getPosition();
            if (pos != null) {
                LatLng loc = new LatLng(pos.getLatitude(), pos.getLongitude());
                ((MainActivity) getActivity()).centerOnUnit(loc, true);
            }
            return true;
        }
    }

    /**
     * Same toggle for a summary row's trip list, compared by reference only; rows keep their list
     * object, so tapping the same summary twice matches.
     */
    private boolean handlePressingSelectedEvents(List<Event> events) {
        if (events != mDrawEvents || mUnit == null || mCheckedEventPosition < 0) {
            mDrawEvents = events;
            mDrawEvent = null;
            return false;
        }
        mEventsListView.setItemChecked(mCheckedEventPosition, false);
        mDrawEvents = null;
        mCheckedEventPosition = -1;
        UnitData.Position pos = mUnit.getPosition();
        if (pos != null) {
            LatLng loc = new LatLng(pos.getLatitude(), pos.getLongitude());
            ((MainActivity) getActivity()).centerOnUnit(loc, true);
        }
        return true;
    }

    /**
     * Finds the list, its empty view, the centered progress container and the fixed footer,
     * inflates the header and footer progress rows, and installs the scroll, touch and click
     * listeners. The touch listener is also set on the empty view so that gestures there can load
     * neighbouring days.
     */
    private void initEventsList(View viewContainer) {
        final LayoutInflater inflater = getActivity().getLayoutInflater();
        mProgressContainer = (LinearLayout) viewContainer.findViewById(R.id.progress_container);
        mListEmptyView = viewContainer.findViewById(R.id.empty_list);
        mEventsListView = (PinnedSectionListView) viewContainer.findViewById(R.id.pinned_list);
        mHeaderProgress = inflater.inflate(
                R.layout.view_listview_progress, null);
        mFooterProgressExtra = inflater.inflate(
                R.layout.view_listview_progress, null);
        mFooterProgress = viewContainer.findViewById(R.id.events_footer);
        // Same attach-then-detach around setAdapter as in updateUnit, so progress rows can be
        // added later.
        mEventsListView.addHeaderView(mHeaderProgress);
        mEventsListView.addFooterView(mFooterProgressExtra);
        mEventsListView.setAdapter(mEventsAdapter);
        mEventsListView.removeHeaderView(mHeaderProgress);
        mEventsListView.removeFooterView(mFooterProgressExtra);
        mScrollChangedListener = new EventsListScrollChangedListener();
        mEventsListView.setOnScrollListener(mScrollChangedListener);
        mEventsListView.setOnTouchListener(new EventsListTouchListener());
        mListEmptyView.setOnTouchListener(new EventsListTouchListener());
        mEventsListView.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
        mEventsListView.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(android.widget.AdapterView<?> parent, View view, int position, long id) {
                // Read after the list has applied its single-choice click, so this is the tapped
                // position in the list's numbering.
                mCheckedEventPosition = mEventsListView.getCheckedItemPosition();
                // A summary row carries the day's trip list and an event row its event; header
                // rows have neither and are only checked.
                if (mEventInfos != null && mEventInfos.size() > position) {
                    final Event event = mEventInfos.get(position).event;
                    final List<Event> events = mEventInfos.get(position).tripsEvents;
                    if (event != null || (events != null && events.size() > 0)) {
                        // A repeated tap on the drawn row ends here, after its selection has been
                        // cleared.
                        if (event != null && handlePressingSelectedEvent(event) && events == null) {
                            return;
                        } else if (events != null && handlePressingSelectedEvents(events)) {
                            return;
                        }
                        ((MainActivity) getActivity()).collapseBottomMenu();
                        // Non-trip single events are drawn directly, but only parkings and
                        // fuel-level events whose start point is not 0,0.
                        if (events == null && (event == null || event.state != Event.STATE_TRIP)) {
                            if (event != null && (event.state == Event.STATE_PARKING || event.state == Event.STATE_LLS) && event.from != null && (event.from.x != 0 || event.from.y != 0)) {
                                getAnalytics().onTripInfoEvent(Analytics.TripInfoParam.TRIP);
                                ((MainActivity) getActivity()).drawEvent(event);
                            }
                        } else {
                            // trip tracks are loaded from the server before drawing
                            showHideDrawProgress(true);
                            MessagesLoader loader = Session.getInstance().getMessagesLoader();
                            if (loader != null) {
                                // The track range is the event's own start and end or, for a
                                // summary, the whole calendar day containing its first trip.
                                long from = 0;
                                long to = 0;
                                if (event != null) {
                                    from = event.from.t;
                                    to = event.to.t;
                                } else if (events != null) {
                                    from = TimeUtils.getStartOfDaySeconds(events.get(0).from.t);
                                    to = TimeUtils.getEndOfDaySeconds(events.get(0).from.t);
                                }
                                loader.getPackedMessages(mUnit.getId(), from, to, new ResponseHandler() {

                                    @Override
                                    public void onSuccess(String json) {
                                        // The reply must be a JSON object with a non-empty
                                        // messages string, which PolyUtil decodes into
                                        // coordinates. Any other outcome shows the drawing error
                                        // and restores the list.
                                        if (!TextUtils.isEmpty(json) && Session.getInstance().getJsonParser().parse(json).isJsonObject()) {
                                            JsonObject el = Session.getInstance().getJsonParser().parse(json).getAsJsonObject();
                                            String messages = el.get("messages").getAsString();
                                            if (!TextUtils.isEmpty(messages)) {
                                                final LatLngComp traceCoordinates = PolyUtil.decode(messages);
                                                runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        if (event != null) {
                                                            getAnalytics().onTripInfoEvent(Analytics.TripInfoParam.TRIP);
                                                            event.trackCoordinates = traceCoordinates;
                                                            ((MainActivity) getActivity()).drawEvent(event);
                                                        } else {
                                                            getAnalytics().onTripInfoEvent(Analytics.TripInfoParam.DAY_TOTAL);
                                                            // A summary is drawn as one state-1 event from the
                                                            // first trip's start to the last trip's end,
                                                            // carrying the day's track.
                                                            Event event = new Event(1, events.get(0).from, events.get(events.size() - 1).to);
                                                            event.trackCoordinates = traceCoordinates;
                                                            ((MainActivity) getActivity()).drawEvent(event);
                                                        }
                                                        showHideDrawProgress(false);
                                                    }
                                                });
                                            } else {
                                                runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        UIUtils.showError(getActivity(), getResources().getString(R.string.error_drawing_event));
                                                        showHideDrawProgress(false);
                                                    }
                                                });
                                            }
                                        } else {
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    UIUtils.showError(getActivity(), getResources().getString(R.string.error_drawing_event));
                                                    showHideDrawProgress(false);
                                                }
                                            });
                                        }
                                    }

                                    @Override
                                    public void onFailure(int code, Throwable t) {
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                UIUtils.showError(getActivity(), getResources().getString(R.string.error_drawing_event));
                                                showHideDrawProgress(false);
                                            }
                                        });
                                    }
                                });
                            } else {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        UIUtils.showError(getActivity(), getResources().getString(R.string.error_drawing_event));
                                        showHideDrawProgress(false);
                                    }
                                });
                            }
                        }
                    }
                    mEventsListView.setItemChecked(position, true);
                }
            }
        });
    }

    /**
     * Writes into the fragment's existing arguments rather than outState, so a later onCreateView
     * skips reinitialisation; a fragment without arguments records nothing.
     */
    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        if (getArguments() != null) {
            getArguments().putBoolean(TAG_INIT, true);
            getArguments().putInt(TAG_DAY_POSITION, mSelectedDayOffset);
        }
    }

    /**
     * Day strip tap: the item is the day offset itself. The event list gets a fresh adapter, and
     * the day is checked and smooth-scrolled to the strip's center. A NEW load runs unless one is
     * already in progress, in which case only the selection changes.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        mSelectedDayOffset = (Integer) parent.getItemAtPosition(position);
        initEventsAdapter();
        mEventsListView.addHeaderView(mHeaderProgress);
        mEventsListView.addFooterView(mFooterProgressExtra);
        mEventsListView.setAdapter(mEventsAdapter);
        mEventsListView.removeHeaderView(mHeaderProgress);
        mEventsListView.removeFooterView(mFooterProgressExtra);
        // Example: with 101 days, offset -3 gives position 97.
        int dayPosition = mDaysAdapter.getCount() - 1 + mSelectedDayOffset;
        mDaysListView.setItemChecked(dayPosition, true);
        try {
            // Same centering offset as in initDaysList; a division by zero with no children is
            // caught and printed.
            int offset = mDaysListView.getWidth() / 2 - (mDaysListView.getWidth() / mDaysListView.getChildCount()) / 2;
            mDaysListView.smoothScrollToPositionFromLeft(dayPosition, offset);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (!mIsLoadingEvents) {
            loadEventsOfTheChosenDay(Load.NEW);
        }
    }

    @Override
    public void onScrollStateChanged(AbsHListView view, int scrollState) {

    }

    @Override
    public void onScroll(AbsHListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // prepend more past days when the list is scrolled to its start
        synchronized (mDaysAdapterMonitor) {
            // The batch runs only while the first visible position is no more than the visible
            // count, and only when the total has changed since the last batch, so one scroll
            // position does not insert twice.
            boolean load = true;
            if (firstVisibleItem - visibleItemCount > 0) {
                load = false;
            }
            if (load) {
                if (mPrevTotalItemCount != totalItemCount) {
                    mPrevTotalItemCount = totalItemCount;
                    // Inserting at index 0 each time builds ascending order. With 101 items, the
                    // loop inserts -101, then -102 before it, down to -150, giving -150 to 0
                    // without reordering.
                    for (int i = 0; i < ADDITIONAL_DAYS_COUNT; i++) {
                        mDaysAdapter.insert((-(totalItemCount + i)), 0);
                    }
                    mDaysAdapter.notifyDataSetChanged();
                    // Shifts the selection by the batch size so the same days stay on screen after
                    // the insert.
                    mDaysListView.setSelection(firstVisibleItem + ADDITIONAL_DAYS_COUNT);
                }
            }
        }
    }

    /**
     * Points the selected day at the one before the earliest loaded day, ahead of a PREVIOUS load;
     * e.g. a first row with offset -2 gives -3. With no rows the value is left unchanged.
     */
    private void correctPrevSelectedDayOffset() {
        if (mEventInfos.size() > 0) {
            mSelectedDayOffset = mEventInfos.get(0).offset;
            mSelectedDayOffset--;
        }
    }

    /**
     * Points the selected day at the one after the latest day that has a row with a null event,
     * falling back to the last row's day, and clamps at today. Example: such rows at -3 and -2
     * give -1, and a result of 1 becomes 0.
     */
    private void correctNextSelectedDayOffset() {
        List<Integer> offsetList = new ArrayList<>();
        for (EventInfo eventInfo : mEventInfos) {
            if (eventInfo.event == null) {
                offsetList.add(eventInfo.offset);
            }
        }
        if (offsetList.size() > 0) {
            Collections.sort(offsetList);
            mSelectedDayOffset = offsetList.get(offsetList.size() - 1);
            mSelectedDayOffset++;
        } else {
            if (mEventInfos.size() > 0) {
                mSelectedDayOffset = mEventInfos.get(mEventInfos.size() - 1).offset;
                mSelectedDayOffset++;
            }
        }
        if (mSelectedDayOffset > 0) {
            mSelectedDayOffset = 0;
        }
    }

    private void enableDisableEventsList(boolean isToBeEnabled) {
    }

    /**
     * When the fragment stops being the visible page, the checked row and drawn event are cleared.
     * Unless the secondary menu is on its timeline tab, the map is also recentered on the unit.
     */
    @Override
    public void setMenuVisibility(boolean menuVisible) {
        super.setMenuVisibility(menuVisible);
        if (!menuVisible && getActivity() != null && mEventsListView != null) {
            mEventsListView.clearChoices();
            mDrawEvent = null;
            mDrawEvents = null;
            mCheckedEventPosition = -1;
            for (int i = 0; i < mEventsListView.getCount(); i++) {
                mEventsListView.setItemChecked(i, false);
            }
            SecondaryMenuFragment secondaryMenuFragment = ((MainActivity) getActivity()).getSecondaryMenuFragment();
            if (mUnit != null && secondaryMenuFragment.getCurrentTab() != SecondaryMenuFragment.TAB_TIMELINE_POSITION) {
                UnitData.Position pos = mUnit.getPosition();
                if (pos != null) {
                    LatLng loc = new LatLng(pos.getLatitude(), pos.getLongitude());
                    ((MainActivity) getActivity()).centerOnUnit(loc, true);
                }
            }
        }
    }

    /**
     * Skips the point 0,0. A cached address is shown at once; otherwise the text is blanked and
     * the address is resolved asynchronously. The result is applied through findViewWithTag on the
     * row view, so a recycled row now tagged with a different point is left alone. The address is
     * cached only when a matching view is found.
     */
    private void setAddress(LatLng latLng, TextView v, View parentView) {
        if (!(latLng.longitude == 0f && latLng.latitude == 0f)) {
            final View view = parentView;
            if (AddressUtils.UiAddressesCache.get(latLng) != null) {
                v.setText(AddressUtils.UiAddressesCache.get(latLng));
            } else {
                v.setText("");
                AddressUtils.resolveAddress(latLng, mUnit, new AddressUtils.AddressCallback() {
                    @Override
                    public void onAddressResolved(final LatLng latLng, Unit u, final Spanned address) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (view != null) {
                                    TextView tv = (TextView) view.findViewWithTag(latLng);
                                    if (tv != null && mEventsAdapter != null) {
                                        tv.setText(address);
                                        mEventsAdapter.notifyDataSetChanged();
                                        AddressUtils.UiAddressesCache.put(latLng, address);
                                    }
                                }
                            }
                        });
                    }
                });
            }
        }
    }

    /**
     * Adapter over mEventInfos that picks a row layout per getItemViewType; item and id are just
     * the position, and click handling reads mEventInfos directly.
     */
    private class EventsAdapter extends BaseAdapter implements PinnedSectionListView.PinnedSectionListAdapter {

        private LayoutInflater mInflater;
        private DateFormat mTimeFormat;

        public EventsAdapter(Context context) {
            this.mInflater = LayoutInflater.from(context);
            this.mTimeFormat = TimeUtils.getDeviceDefaultTimeFormat(context);
        }

        @Override
        public int getCount() {
            return mEventInfos.size();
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
        public int getItemViewType(int position) {
            // -1: day header, -2: day summary, otherwise the event state
            if (mEventInfos.get(position).event == null && mEventInfos.get(position).tripsEvents == null) {
                return -1;
            } else if (mEventInfos.get(position).tripsEvents != null) {
                return -2;
            }
            return mEventInfos.get(position).event.state;
        }

        @Override
        public int getViewTypeCount() {
            return 6;
        }

        @Override
        public boolean isItemViewTypePinned(int viewType) {
            // Only day header rows stick to the top of the list while scrolling.
            return viewType == -1;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (getItemViewType(position) == -1) {
                ViewHolderHeader holder;
                View view = convertView;
                if (convertView == null) {
                    view = mInflater.inflate(R.layout.view_event_header, null);
                    holder = new ViewHolderHeader();
                    holder.text1 = (TextView) view.findViewById(R.id.event_header_text);
                    view.setTag(holder);
                } else {
                    holder = (ViewHolderHeader) view.getTag();
                }
                holder.offset = mEventInfos.get(position).offset;
                holder.text1.setText(mEventInfos.get(position).text);
                return view;
            } else if (getItemViewType(position) == -2) {
                ViewHolderSummary holder;
                View view = convertView;
                if (convertView == null) {
                    view = mInflater.inflate(R.layout.view_event_summary, null);
                    // Rows are 40 dp high, rounded to pixels: at density 2.0, 40 * 2.0 + 0.5 =
                    // 80.5, which truncates to 80 px; at 1.5 it gives 60.
                    AbsListView.LayoutParams params = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, (int) (40 * mDisplayMetrics.density + 0.5));
                    view.setLayoutParams(params);
                    holder = new ViewHolderSummary();
                    holder.tripsSummaryTime = (TextView) view.findViewById(R.id.trips_summary_time);
                    holder.tripsSummaryMileage = (TextView) view.findViewById(R.id.trips_summary_mileage);
                    holder.parkingSummaryTime = (TextView) view.findViewById(R.id.parking_summary_time);
                    view.setTag(holder);
                } else {
                    holder = (ViewHolderSummary) view.getTag();
                }
                // Totals over the day's trips. Each trip with both points adds its whole minutes
                // and the number before the first space of its distance string, which is expected
                // to have the form of a number, a space and a unit. The unit word comes from the
                // first such trip.
                long tripsTime = 0;
                double tripsMileage = 0;
                String metric = "";
                for (Event event : mEventInfos.get(position).tripsEvents) {
                    if (event.from != null && event.to != null) {
                        tripsTime += (event.to.t - event.from.t) / 60;
                        tripsMileage += Double.valueOf(event.getDistanceWithMetric().split(" ")[0]);
                        if (TextUtils.isEmpty(metric)) {
                            metric = event.getDistanceWithMetric().split(" ")[1];
                        }
                    }
                }
                // Parking is the rest of the day in minutes: the minutes so far today less one for
                // today, or 1440 for past days. Example: a past day with 90 trip minutes gives
                // 1350; both values are multiplied by 60 into seconds for formatting.
                long parkingTime = (mEventInfos.get(position).offset == 0 ? TimeUtils.getTodayLastsMinutes() - 1 : 24 * 60) - tripsTime;
                holder.tripsSummaryTime.setText(UnitEventsUtils.getFormattedEventDuration(tripsTime * 60, intervalPhrases, mSummaryMetricColor));
                holder.tripsSummaryMileage.setText(UnitEventsUtils.getFormattedEventDistance(String.format("%.2f", tripsMileage) + " " + metric, mSummaryMetricColor));
                holder.parkingSummaryTime.setText(UnitEventsUtils.getFormattedEventDuration(parkingTime * 60, intervalPhrases, mSummaryMetricColor));
                return view;
            } else if (getItemViewType(position) == 0) {
                ViewHolderParking holder;
                View view = convertView;
                if (convertView == null) {
                    view = mInflater.inflate(R.layout.view_event_parking, null);
                    AbsListView.LayoutParams params = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, (int) (40 * mDisplayMetrics.density + 0.5));
                    view.setLayoutParams(params);
                    holder = new ViewHolderParking();
                    holder.parkingTime = (TextView) view.findViewById(R.id.parking_time);
                    holder.parkingDuration = (TextView) view.findViewById(R.id.parking_duration);
                    holder.parkingAddress = (TextView) view.findViewById(R.id.parking_address);
                    view.setTag(holder);
                } else {
                    holder = (ViewHolderParking) view.getTag();
                }
                final EventInfo eventInfo = mEventInfos.get(position);
                final LatLng latLng = new LatLng(eventInfo.event.from.y, eventInfo.event.from.x);
                holder.offset = eventInfo.offset;
                holder.parkingAddress.setTag(latLng);
                // Reference equality: when start and end are the same Point object, the duration
                // is hidden and the time is made invisible rather than gone, so the row keeps its
                // layout.
                if (eventInfo.event.from == eventInfo.event.to) {
                    holder.parkingDuration.setVisibility(View.GONE);
                    holder.parkingTime.setText(UnitEventsUtils.getFormattedEventTime(eventInfo.event.from.t, mTimeFormat, mMetricColor));
                    holder.parkingTime.setVisibility(View.INVISIBLE);
                } else {
                    holder.parkingTime.setVisibility(View.VISIBLE);
                    holder.parkingDuration.setVisibility(View.VISIBLE);
                    holder.parkingTime.setText(UnitEventsUtils.getFormattedEventTime(eventInfo.event.from.t, mTimeFormat, mMetricColor));
                    if (eventInfo.event.to != null) {
                        holder.parkingDuration.setVisibility(View.VISIBLE);
                        holder.parkingDuration.setText(UnitEventsUtils.getFormattedEventDuration(eventInfo.event.to.t - eventInfo.event.from.t, intervalPhrases, mMetricColor));
                    } else {
                        holder.parkingDuration.setVisibility(View.GONE);
                        holder.parkingDuration.setText("");
                    }
                }
                // The address comes from the parking's start point, tagged on the address view so
                // late results only reach a matching row.
                setAddress(latLng, holder.parkingAddress, view);
                // Dividers are hidden above the first and below the last event of a day, ending
                // its timeline.
                if (eventInfo.event.isFirstFinishedEvent) {
                    view.findViewById(R.id.above_divider).setVisibility(View.INVISIBLE);
                } else {
                    view.findViewById(R.id.above_divider).setVisibility(View.VISIBLE);
                }
                if (eventInfo.event.isLastFinishedEvent) {
                    view.findViewById(R.id.below_divider).setVisibility(View.INVISIBLE);
                } else {
                    view.findViewById(R.id.below_divider).setVisibility(View.VISIBLE);
                }
                return view;
            } else if (getItemViewType(position) == 1 || getItemViewType(position) == 2) {
                ViewHolderTrip holder;
                View view = convertView;
                if (convertView == null) {
                    view = mInflater.inflate(R.layout.view_event_trip, null);
                    AbsListView.LayoutParams params = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, (int) (40 * mDisplayMetrics.density + 0.5));
                    view.setLayoutParams(params);
                    holder = new ViewHolderTrip();
                    holder.tripTime = (TextView) view.findViewById(R.id.trip_time);
                    holder.tripDuration = (TextView) view.findViewById(R.id.trip_duration);
                    holder.tripMileage = (TextView) view.findViewById(R.id.trip_mileage);
                    holder.tripAvgSpeed = (TextView) view.findViewById(R.id.trip_avg_speed);
                    view.setTag(holder);
                } else {
                    holder = (ViewHolderTrip) view.getTag();
                }
                final EventInfo eventInfo = mEventInfos.get(position);
                final LatLng latLng = new LatLng(eventInfo.event.from.y, eventInfo.event.from.x);
                holder.offset = eventInfo.offset;
                // The start point is tagged on the time view, but no address is looked up for
                // trips.
                holder.tripTime.setTag(latLng);
                holder.tripTime.setText(UnitEventsUtils.getFormattedEventTime(eventInfo.event.from.t, mTimeFormat, mMetricColor));
                holder.tripDuration.setText(UnitEventsUtils.getFormattedEventDuration(eventInfo.event.to.t - eventInfo.event.from.t, intervalPhrases, mMetricColor));
                holder.tripMileage.setText(UnitEventsUtils.getFormattedEventDistance(eventInfo.event.getDistanceWithMetric(), mMetricColor));
                holder.tripAvgSpeed.setText(UnitEventsUtils.getFormattedEventSpeed(eventInfo.event.getAvgSpeedWithMetric(), mMetricColor));
                if (eventInfo.event.isFirstFinishedEvent) {
                    view.findViewById(R.id.above_divider).setVisibility(View.INVISIBLE);
                } else {
                    view.findViewById(R.id.above_divider).setVisibility(View.VISIBLE);
                }
                if (eventInfo.event.isLastFinishedEvent) {
                    view.findViewById(R.id.below_divider).setVisibility(View.INVISIBLE);
                } else {
                    view.findViewById(R.id.below_divider).setVisibility(View.VISIBLE);
                }
                return view;
            } else if (getItemViewType(position) == 4) {
                ViewHolderLls holder;
                View view = convertView;
                if (convertView == null) {
                    view = mInflater.inflate(R.layout.view_event_lls, null);
                    AbsListView.LayoutParams params = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, (int) (40 * mDisplayMetrics.density + 0.5));
                    view.setLayoutParams(params);
                    holder = new ViewHolderLls();
                    holder.llsTime = (TextView) view.findViewById(R.id.lls_time);
                    holder.llsFilled = (TextView) view.findViewById(R.id.lls_filled);
                    holder.llsAddress = (TextView) view.findViewById(R.id.lls_address);
                    holder.llsIcon = (ImageView) view.findViewById(R.id.event_icon);
                    view.setTag(holder);
                } else {
                    holder = (ViewHolderLls) view.getTag();
                }
                final EventInfo eventInfo = mEventInfos.get(position);
                holder.offset = eventInfo.offset;
                // Shows timeDiff as the time when it is non-zero, otherwise the event start.
                long time = eventInfo.event.timeDiff == 0 ? eventInfo.event.from.t : eventInfo.event.timeDiff;
                holder.llsTime.setText(UnitEventsUtils.getFormattedEventTime(time, mTimeFormat, mMetricColor));
                holder.llsFilled.setText(UnitEventsUtils.getFormattedEventLls(eventInfo.event.llsWithMetric, mMetricColor));
                // One icon for a fill-up and another for any other fuel-level change.
                holder.llsIcon.setImageResource(eventInfo.event.isFillUp ? R.drawable.fuel : R.drawable.fuel_off);
                // Fuel-level rows take their address from the end point, unlike parkings.
                final LatLng latLng = new LatLng(eventInfo.event.to.y, eventInfo.event.to.x);
                holder.llsAddress.setTag(latLng);
                setAddress(latLng, holder.llsAddress, view);
                if (eventInfo.event.isFirstFinishedEvent) {
                    view.findViewById(R.id.above_divider).setVisibility(View.INVISIBLE);
                } else {
                    view.findViewById(R.id.above_divider).setVisibility(View.VISIBLE);
                }
                if (eventInfo.event.isLastFinishedEvent) {
                    view.findViewById(R.id.below_divider).setVisibility(View.INVISIBLE);
                } else {
                    view.findViewById(R.id.below_divider).setVisibility(View.VISIBLE);
                }
                return view;
            } else if (getItemViewType(position) == 3) {
                // Empty-day placeholder with a fixed layout and no data to bind.
                View v = convertView;
                if (convertView == null) {
                    v = mInflater.inflate(R.layout.view_event_empty, null);
                    AbsListView.LayoutParams params = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, (int) (40 * mDisplayMetrics.density + 0.5));
                    v.setLayoutParams(params);
                }
                return v;
            }
            return null;
        }

        /**
         * Each holder records the day offset of the row it shows, alongside its views.
         */
        abstract class ViewHolder {
            int offset;
        }

        class ViewHolderHeader extends ViewHolder {
            TextView text1;
        }

        class ViewHolderSummary extends ViewHolder {
            TextView tripsSummaryTime;
            TextView tripsSummaryMileage;
            TextView parkingSummaryTime;
        }

        class ViewHolderParking extends ViewHolder {
            TextView parkingTime;
            TextView parkingDuration;
            TextView parkingAddress;
        }

        class ViewHolderTrip extends ViewHolder {
            TextView tripTime;
            TextView tripDuration;
            TextView tripMileage;
            TextView tripAvgSpeed;
        }

        class ViewHolderLls extends ViewHolder {
            TextView llsTime;
            TextView llsFilled;
            TextView llsAddress;
            ImageView llsIcon;
        }

    }

    /**
     * Turns vertical drags at the list edges, or anywhere on the empty state, into loads of
     * neighbouring days, at most one per gesture.
     */
    private class EventsListTouchListener implements View.OnTouchListener {

        private boolean actionDown;
        private float downY;
        /**
         * Drag distances in pixels: more than 120 downward at the top, or more than 250 in either
         * direction at the bottom, starts a load.
         */
        private static final float OVER_SCROLL_THRESHOLD_IN_PIXELS_TOP = 120;
        private static final float OVER_SCROLL_THRESHOLD_IN_PIXELS_BOTTOM = 250;

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            final int currentRow = mEventsListView.getFirstVisiblePosition();
            final boolean emptyListView = !(mEventsListView.getVisibility() == View.VISIBLE && mEventsListView.getCount() > 0);
            boolean onTopList = false;
            boolean onBottomList = false;
            if (!emptyListView) {
                // The list is at the top only when the first row is position 0 with its top edge
                // exactly at 0. It is at the bottom when the last adapter row is visible and its
                // bottom is within the list.
                if (currentRow == 0 && mEventsListView.getChildAt(0) != null && mEventsListView.getChildAt(0).getTop() == 0) {
                    onTopList = true;
                }
                if (mEventsListView.getLastVisiblePosition() == mEventsListView.getAdapter().getCount() - 1 && (mEventsListView.getChildAt(mEventsListView.getChildCount() - 1).getBottom() <= mEventsListView.getHeight())) {
                    onBottomList = true;
                }
            }
            // over-scrolling past the list edges loads the neighbouring days
            if (onTopList || onBottomList || emptyListView) {
                final int action = event.getAction();
                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        // Records the gesture's start; actionDown is cleared once a load begins,
                        // so further moves in the same gesture do nothing.
                        downY = event.getY();
                        actionDown = true;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        float deltaY = event.getY() - downY;
                        if (deltaY != 0) {
                            // Example: down at y 300 and a move to y 450 give 150 > 120, loading
                            // the day before the earliest one shown.
                            if (onTopList && deltaY > OVER_SCROLL_THRESHOLD_IN_PIXELS_TOP) {
                                if (!mIsLoadingEvents && actionDown) {
                                    correctPrevSelectedDayOffset();
                                    loadEventsOfTheChosenDay(Load.PREVIOUS);
                                    actionDown = false;
                                }
                            } else if (onBottomList && Math.abs(deltaY) > OVER_SCROLL_THRESHOLD_IN_PIXELS_BOTTOM) {
                                if (!mIsLoadingEvents && actionDown) {
                                    correctNextSelectedDayOffset();
                                    // When the last loaded day is already today, today is reloaded
                                    // in place instead of a day being appended.
                                    if (mSelectedDayOffset == 0 && mEventInfos.size() > 0 && mEventInfos.get(mEventInfos.size() - 1).offset == 0) {
                                        loadEventsOfTheChosenDay(Load.TODAY_REFRESH);
                                    } else {
                                        loadEventsOfTheChosenDay(Load.NEXT);
                                    }
                                    actionDown = false;
                                }
                            } else {
                                // On the empty state, the selected day is stepped directly:
                                // dragging up (negative delta) moves to the next day, or refreshes
                                // when on today, and dragging down moves to the previous day.
                                if (emptyListView) {
                                    if (!mIsLoadingEvents && actionDown) {
                                        if (deltaY < 0) {
                                            if (mSelectedDayOffset == 0) {
                                                loadEventsOfTheChosenDay(Load.TODAY_REFRESH);
                                            } else {
                                                mSelectedDayOffset++;
                                                loadEventsOfTheChosenDay(Load.NEXT);
                                            }
                                        } else {
                                            mSelectedDayOffset--;
                                            loadEventsOfTheChosenDay(Load.PREVIOUS);
                                        }
                                        actionDown = false;
                                    }
                                }
                            }
                        }
                        break;
                }
            }
            // Touches are consumed only when the list is empty or hidden; otherwise the list
            // scrolls normally.
            return emptyListView;
        }

    }

    /**
     * Keeps the day strip following the events list: during scrolling the checked day tracks the
     * first visible row's day, and once scrolling stops the strip is scrolled to center that day.
     */
    private class EventsListScrollChangedListener implements AbsListView.OnScrollListener {

        private static final int SCROLL_DELAY_MILLIS = 150;

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            if (mEventInfos.size() > 0) {
                if (mDaysListView.getCheckedItemPosition() != -1) {
                    if (scrollState == SCROLL_STATE_IDLE) {
                        // Waits 150 ms after the list settles before moving the strip.
                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // The strip position is count - 1 plus the first visible row's
                                    // offset. The centering offset uses the second child's width,
                                    // e.g. width 1000 and cell 100 give 450. Failures here, such
                                    // as a missing child, are caught and printed.
                                    int daysPosition = (mDaysAdapter.getCount() - 1) + mEventInfos.get(mEventsListView.getFirstVisiblePosition()).offset;
                                    int scrollOffset = (mDaysListView.getWidth() - mDaysListView.getChildAt(1).getWidth()) / 2;
                                    mDaysListView.smoothScrollToPositionFromLeft(daysPosition, scrollOffset);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }, SCROLL_DELAY_MILLIS);
                    }
                }
            }
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            try {
                if (mEventInfos.size() > 0) {
                    if (mDaysListView.getCheckedItemPosition() != -1) {
                        int firstVisibleOffset = mEventInfos.get(mEventsListView.getFirstVisiblePosition()).offset;
                        // The checked strip item is an Integer offset, read back through its
                        // string form.
                        int checkedOffset = Integer.valueOf(mDaysListView.getAdapter().getItem(mDaysListView.getCheckedItemPosition()).toString());
                        if (firstVisibleOffset != checkedOffset) {
                            // Only when the visible day differs does the selected offset follow
                            // it, and the strip is re-checked and scrolled on its next frame.
                            mSelectedDayOffset = mEventInfos.get(mEventsListView.getFirstVisiblePosition()).offset;
                            mDaysListView.post(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        int dayPosition = mDaysAdapter.getCount() - 1 + mSelectedDayOffset;
                                        mDaysListView.setItemChecked(dayPosition, true);
                                        int scrollOffset = (mDaysListView.getWidth() - mDaysListView.getChildAt(1).getWidth()) / 2;
                                        mDaysListView.smoothScrollToPositionFromLeft(dayPosition, scrollOffset);
                                    } catch (IndexOutOfBoundsException e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

}

/*
 * Shows the session's units in a searchable, name-sorted list, and offers an edit mode that lists
 * every unit found by a server search with checkboxes for choosing which units the session keeps.
 * updateViewByState is the one switch between modes: it clears the search text and either rebuilds
 * the view list from Session items or starts the asynchronous search that builds the edit list.
 * Accepting an edit compares the checked units with Session items and groups the add and remove
 * update specs with the monitoring-mode and user-property writes in one batch. On success it
 * returns to view mode. Server-update session events and the events service's unit-state callbacks
 * both just redraw the view-mode adapter.
 */
package com.jalberix.wialon_client.ui.fragments;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Checkable;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Switch;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.reflect.TypeToken;
import com.jalberix.wialon_client.R;
import com.jalberix.wialon_client.services.EventServiceHandler;
import com.jalberix.wialon_client.ui.MainActivity;
import com.jalberix.wialon_client.ui.adapters.UnitsListEditAdapter;
import com.jalberix.wialon_client.ui.adapters.UnitsMenuAdapter;
import com.jalberix.wialon_client.ui.fragments.base.BaseHeaderFragment;
import com.jalberix.wialon_client.ui.views.CircularProgressView;
import com.jalberix.wialon_client.ui.views.SwipingLeftLayout;
import com.jalberix.wialon_client.utils.MemoryCache;
import com.jalberix.wialon_client.utils.MonitoringUnitsUtils;
import com.jalberix.wialon_client.utils.SessionHandler;
import com.jalberix.wialon_client.utils.SwipeDetector;
import com.jalberix.wialon_client.utils.UIUtils;
import com.wialon.core.EventHandler;
import com.wialon.core.Session;
import com.wialon.extra.SearchSpec;
import com.wialon.extra.UpdateSpec;
import com.wialon.item.Item;
import com.wialon.item.Unit;
import com.wialon.remote.RemoteHttpClient;
import com.wialon.remote.handlers.ResponseHandler;
import com.wialon.remote.handlers.SearchResponseHandler;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class UnitsFragment extends BaseHeaderFragment implements SessionHandler {

    private ImageView clearSearchImageView;
    private View monitoringSwitchHeader;
    /**
     * Kept in a field so initSwitchState can detach and re-attach the same listener around its own
     * setChecked call.
     */
    private MonitoringSwitchStateChangeListener switchChangeListener = new MonitoringSwitchStateChangeListener();

    /**
     * VIEW lists the units held by the session; EDIT lists all searched units with checkboxes.
     */
    private enum State {VIEW, EDIT}

    /**
     * Compares names ignoring case, so "alpha" sorts before "Bravo" and "bravo" ties with "Bravo".
     */
    public static Comparator<Unit> unitNameComparator = new Comparator<Unit>() {
        @Override
        public int compare(Unit u1, Unit u2) {
            return String.CASE_INSENSITIVE_ORDER.compare(u1.getName(), u2.getName());
        }
    };
    private ListView mListView;
    private EditText mSearchEditText;
    private UnitsMenuAdapter mMonitoringAdapter;
    private ImageView eyeOrAcceptButton;
    /**
     * The last mode passed to updateViewByState, set before any asynchronous loading; onNewSession
     * rebuilds the screen for this mode.
     */
    private State mState;
    private CircularProgressView mProgress;
    private UnitsListEditAdapter mEditAdapter;
    private ImageView cancelEditButton;
    private View mBottomButtons;
    private SwipeDetector mSwipeDetector;
    /**
     * Runs on each Session serverUpdated event and posts to the UI thread before touching the
     * adapter; only the view-mode adapter is redrawn, never the edit adapter.
     */
    private EventHandler sessionEventHandler = new EventHandler() {
        @Override
        public void onEvent(Enum eventType, Object sender, Object eventData, Object data) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (mMonitoringAdapter != null) {
                            mMonitoringAdapter.notifyDataSetChanged();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    };
    /**
     * Unit-state callback from the events service; unlike sessionEventHandler it does not post to
     * the UI thread itself, and it only redraws the view-mode adapter.
     */
    private EventServiceHandler mEventServiceHandler = new EventServiceHandler() {
        @Override
        public void onUnitStatesChanged() {
            try {
                if (mMonitoringAdapter != null) {
                    mMonitoringAdapter.notifyDataSetChanged();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    private TextWatcher searchTextWatcher = new TextWatcher() {

        @Override
        public void afterTextChanged(Editable arg0) {
        }

        @Override
        public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
        }

        @Override
        public void onTextChanged(CharSequence s, int arg1, int arg2, int arg3) {
            // Nothing is filtered until a view-mode adapter exists, even if the list is already in
            // edit mode.
            if (mListView == null || mMonitoringAdapter == null || mListView.getAdapter() == null)
                return;

            // In edit mode the switch header is added before setAdapter, so the list holds a
            // header-wrapping adapter, the comparison fails and the edit adapter filters instead.
            if (mListView.getAdapter().equals(mMonitoringAdapter))
                mMonitoringAdapter.getFilter().filter(s);
            else {
                if (mEditAdapter != null)
                    mEditAdapter.getFilter().filter(s);
            }
        }
    };

    @Override
    public void onNewSession() {
        // Rebuilds whichever mode was showing, but only while the fragment is attached; polling
        // restarts either way.
        if (isAdded())
            updateViewByState(mState);

        if (getEventsService() != null) {
            getEventsService().startUpdatingUnitsStates(mEventServiceHandler, 0);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Unit state updates start one second after resume, unless the fragment has paused by then,
        // while the server-update listener is registered immediately. onPause stops the updates
        // unless another screen has taken them over by then, and removes the listener.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isResumed() && getEventsService() != null) {
                    getEventsService().startUpdatingUnitsStates(mEventServiceHandler, 0);
                }

            }
        }, 1000);
        Session.getInstance().addListener(sessionEventHandler, Session.events.serverUpdated);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (getEventsService() != null) {
            getEventsService().stopUpdatingUnitsStates(mEventServiceHandler);
        }
        Session.getInstance().removeListener(sessionEventHandler, Session.events.serverUpdated);
    }

    @Override
    protected View setContent(LayoutInflater inflater, ViewGroup container) {
        // Inflates the layout, wires the controls and builds the view-mode list. The swipe
        // detector is created after that first build, which is fine because the item click
        // listener reads mSwipeDetector only when a tap happens.
        View v = inflater.inflate(R.layout.fragment_units, container, false);

        eyeOrAcceptButton = (ImageView) v.findViewById(R.id.button_near_search);
        mBottomButtons = v.findViewById(R.id.bottom_buttons);
        mBottomButtons.findViewById(R.id.select_all).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (mEditAdapter != null)
                    mEditAdapter.selectAll();
            }
        });
        mBottomButtons.findViewById(R.id.deselect).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (mEditAdapter != null)
                    mEditAdapter.deselect();
            }
        });
        mListView = (ListView) v.findViewById(R.id.list);

        View emptyView = v.findViewById(R.id.empty);
        // The empty view appears whenever the current adapter has no rows, including when a search
        // filters out every unit.
        mListView.setEmptyView(emptyView);

        mProgress = (CircularProgressView) v.findViewById(R.id.progress);

        mSearchEditText = (EditText) v.findViewById(R.id.search);
        mSearchEditText.addTextChangedListener(searchTextWatcher);
        v.findViewById(R.id.clearSearchImageView).setOnClickListener(new ClearSearchListener());


        cancelEditButton = (ImageView) v.findViewById(R.id.cancel_edit);
        cancelEditButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                mSearchEditText.clearFocus();
                UIUtils.hideSoftKeyboard(getActivity());
                updateViewByState(State.VIEW);
            }
        });
        updateViewByState(State.VIEW);

        // A left swipe closes every other visible row, opens this one and stores its adapter
        // position. A right swipe closes it and stores -1 for none. Any exception, such as a row
        // that is not a SwipingLeftLayout, is logged and ignored.
        mSwipeDetector = new SwipeDetector(new SwipeDetector.SwipeDetectorListener() {
            @Override
            public void onSwipeLeft(View v) {
                try {
                    closeAllVisibleSwipes(v);
                    ((SwipingLeftLayout) v).toggle(true, true);
                    // View mode has no header, so the list position equals the adapter position
                    // here.
                    mMonitoringAdapter.setSwipedItemPosition(mListView.getPositionForView(v));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onSwipeRight(View v) {
                try {
                    ((SwipingLeftLayout) v).toggle(false, true);
                    mMonitoringAdapter.setSwipedItemPosition(-1);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, getActivity());

        // The detector receives every touch on the list; view-mode item clicks check
        // isSwipeDetected so that a swipe does not also open the unit.
        mListView.setOnTouchListener(mSwipeDetector);

        return v;
    }

    /**
     * Returns "1" when the switch is on and "0" otherwise, the same format initSwitchState reads
     * from "m_mm". It needs the header inflated by addListViewSwitchHeader.
     */
    private String getCheckedMonitoringMode() {

        Switch monitoringSwitch = (Switch) monitoringSwitchHeader.findViewById(R.id.monitoringSwitch);

        return monitoringSwitch.isChecked() ? "1" : "0";
    }

    private void addListViewSwitchHeader() {

        // The header is inflated once and reused for later edit sessions; the switch state is
        // reloaded from the user on every add.
        if (monitoringSwitchHeader == null) {
            monitoringSwitchHeader = LayoutInflater.from(getActivity()).inflate(R.layout.view_monitoring_switch, mListView, false);
        }

        Switch monitoringSwitch = (Switch) monitoringSwitchHeader.findViewById(R.id.monitoringSwitch);

        initSwitchState(monitoringSwitch);

        // Added as not selectable; it takes list position 0 and shifts every unit row down by one.
        mListView.addHeaderView(monitoringSwitchHeader, null, false);
    }

    /**
     * Only an "m_mm" value of exactly "1" turns the switch on; a missing property counts as "0".
     * The listener is detached during setChecked so that loading the stored state does not run
     * MonitoringSwitchStateChangeListener, which would clear and re-check units. mEditAdapter must
     * already exist.
     */
    private void initSwitchState(Switch monitoringSwitch) {

        String mode = Session.getInstance().getCurrUser().getCustomProperty("m_mm", "0");

        monitoringSwitch.setOnCheckedChangeListener(null);
        monitoringSwitch.setChecked(mode.equals("1"));
        monitoringSwitch.setOnCheckedChangeListener(switchChangeListener);

        // With the switch on, unit rows are disabled and the click listener ignores them.
        mEditAdapter.setEnabledItems(!monitoringSwitch.isChecked());
    }

    private void removeListViewSwitchHeader() {

        if (monitoringSwitchHeader != null) mListView.removeHeaderView(monitoringSwitchHeader);
    }

    /**
     * Only rows on screen are children of the list, so off-screen rows are untouched. Every child
     * is cast to SwipingLeftLayout, which holds only in view mode.
     */
    private void closeAllVisibleSwipes(View except) {
        if (mListView == null)
            return;
        for (int indx = 0; indx < mListView.getChildCount(); indx++) {
            View item = mListView.getChildAt(indx);
            if (item != null && item != except) {
                ((SwipingLeftLayout) item).toggle(false, true);
            }
        }
    }

    private void updateViewByState(State state) {
        // Does nothing when the fragment is detached, leaving mState unchanged.
        if (!isAdded()) return;

        mState = state;
        // Clearing the text runs the watcher against the current adapter before it is replaced, so
        // the new mode starts unfiltered.
        mSearchEditText.setText("");
        if (state.equals(State.VIEW))
            showUnitsList();
        else
            showMonitoringList();
    }

    /**
     * Sorts the list returned by getItems in place; a null list goes to the adapter unsorted.
     */
    private void showUnitsList() {
        setTitle(getResources().getStringArray(R.array.sliding_menu_names)[0]);
        eyeOrAcceptButton.setImageResource(R.drawable.eye);
        eyeOrAcceptButton.setOnClickListener(eyeListener);
        cancelEditButton.setVisibility(View.GONE);
        mBottomButtons.setVisibility(View.GONE);
        List<Unit> collection = (List<Unit>) Session.getInstance().getItems(Unit.class);
        if (collection != null)
            Collections.sort(collection, unitNameComparator);
        mMonitoringAdapter = new UnitsMenuAdapter(getActivity(), collection, getEventsService());
        // The header is removed before setAdapter so that list positions map straight to units.
        removeListViewSwitchHeader();
        mListView.setAdapter(mMonitoringAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Taps that end a swipe are ignored. Only units with a known position open on the
                // map, but the keyboard is hidden for every other tap.
                if (!mSwipeDetector.isSwipeDetected()) {
                    if (mMonitoringAdapter != null && mMonitoringAdapter.getItem(position).getPosition() != null) {

                        getAnalytics().onDidTapUnitFromListEvent();
                        ((MainActivity) mActivity).switchToUnitAtMapAndSecondaryMenu(id, HeaderType.BACK_TITLE_MAP);
                    }
                    UIUtils.hideSoftKeyboard(getActivity());
                }
            }
        });
        // Dropping the edit adapter makes the null checks in the watcher, the select buttons and
        // the switch listener treat edit mode as gone.
        if (mEditAdapter != null) {
            mEditAdapter.clear();
            mEditAdapter = null;
        }
    }

    /**
     * Switches to edit mode; the list stays on the old adapter until the search in
     * showMonitoringList returns.
     */
    private View.OnClickListener eyeListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            mSearchEditText.clearFocus();
            UIUtils.hideSoftKeyboard(getActivity());
            updateViewByState(State.EDIT);
        }
    };
    private View.OnClickListener acceptListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            mSearchEditText.clearFocus();
            UIUtils.hideSoftKeyboard(getActivity());
            // Maps each listed unit to its checkbox state.
            Map<Unit, Boolean> map = mEditAdapter.getUnitsStates();
            List<Long> add = new ArrayList<>();
            List<Long> remove = new ArrayList<>();
            List<Long> monitoringItems = new ArrayList<>();
            Session session = Session.getInstance();
            for (Map.Entry<Unit, Boolean> e : map.entrySet()) {
                Unit unit = e.getKey();
                Long id = unit.getId();
                // Every checked unit is recorded for the user property, changed or not. For
                // example, with A in the session and checked, B not in it and checked, and C in it
                // and unchecked, add is [B], remove is [C] and monitoringItems is [A, B].
                if(e.getValue()) monitoringItems.add(id);
                if (session.getItem(id) == null && e.getValue())
                    add.add(id);
                else if (session.getItem(id) != null && !e.getValue())
                    remove.add(id);
            }
            boolean needAdd = add.size() > 0;
            boolean needRemove = remove.size() > 0;
            // With no membership change the screen returns to view mode without any server call,
            // so a toggled monitoring switch alone is not saved.
            if (!needAdd && !needRemove)
                updateViewByState(State.VIEW);
            else {
                showHideProgress(true);
                // The array has one or two slots. The add spec always takes index 0 and the remove
                // spec the last index, so with both present it is [add, remove], and with only one
                // it fills index 0.
                UpdateSpec[] specs = new UpdateSpec[(needAdd ? 1 : 0) + (needRemove ? 1 : 0)];
                if (needAdd) {
                    UpdateSpec updateSpec = new UpdateSpec();
                    updateSpec.setMode(1);
                    updateSpec.setType("col");
                    updateSpec.setData(add);
                    updateSpec.setFlags(MemoryCache.unitsUpdateDataFlags);
                    specs[0] = updateSpec;
                }
                if (needRemove) {
                    UpdateSpec updateSpec = new UpdateSpec();
                    updateSpec.setMode(2);
                    updateSpec.setType("col");
                    updateSpec.setData(remove);
                    updateSpec.setFlags(-1L);
                    specs[specs.length - 1] = updateSpec;
                }


                // The mode write, the property write and updateDataFlags are issued between
                // startBatch and finishBatch. Success of the batch asks the events service on a
                // worker thread to refresh units.
                RemoteHttpClient.getInstance().startBatch();

                // The previous mode is read before any write, and the mode is written only when it
                // differs.
                String prevMode = Session.getInstance().getCurrUser().getCustomProperty("m_mm", "0");
                String mode = getCheckedMonitoringMode();

                if(!prevMode.equals(mode)) MonitoringUnitsUtils.updateMonitoringMode(mode);
                // The property follows the switch: "monu" when on and "m_monu" when off, the same
                // names the switch listener reads back.
                MonitoringUnitsUtils.updateMonitoringUnitsUsersProperty(monitoringItems,
                        mode.equals("0") ? "m_monu" : "monu");

                // On success the progress is hidden and view mode is rebuilt. On failure the user
                // stays in edit mode with the selection kept and sees an error.
                Session.getInstance().updateDataFlags(specs, new ResponseHandler() {
                    @Override
                    public void onSuccess(String s) {
                        super.onSuccess(s);
                        if (mActivity != null)
                            mActivity.runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    showHideProgress(false);
                                    updateViewByState(State.VIEW);
                                }
                            });
                    }

                    @Override
                    public void onFailure(int i, Throwable throwable) {
                        super.onFailure(i, throwable);
                        if (mActivity != null)
                            mActivity.runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    showHideProgress(false);
                                    UIUtils.showError(mActivity, getString(R.string.error_saving_units));
                                }
                            });
                    }
                });
                RemoteHttpClient.getInstance().finishBatch(new ResponseHandler() {
                    @Override
                    public void onSuccess(String s) {
                        runOnWorkerThread(new Runnable() {
                            @Override
                            public void run() {
                                if (getEventsService() != null)
                                    getEventsService().setUpdateUnits();
                            }
                        });
                    }
                });
            }
        }
    };

    private void showMonitoringList() {
        // Searches avl_unit items whose sys_name matches the "*" mask, sorted by sys_name, with
        // base and image data. mState is already EDIT while this runs.
        SearchSpec searchSpec = new SearchSpec();
        searchSpec.setItemsType(Item.ItemType.avl_unit);
        searchSpec.setPropName("sys_name");
        searchSpec.setPropValueMask("*");
        searchSpec.setSortType("sys_name");
        showHideProgress(true);
        Session.getInstance().searchItems(searchSpec, 1, Item.dataFlag.base.getValue() | Item.dataFlag.image.getValue(), 0, 0, new SearchResponseHandler() {
            @Override
            public void onSuccessSearch(Item... items) {
                super.onSuccessSearch(items);

                // LinkedHashMap keeps the server's sort order. Each unit starts checked when the
                // session already holds it, and non-Unit items are skipped.
                final Map<Unit, Boolean> units = new LinkedHashMap<Unit, Boolean>();
                Session session = Session.getInstance();
                for (Item item : items) {
                    if (item instanceof Unit)
                        units.put((Unit) item, session.getItem(item.getId()) != null);
                }

                if (mActivity != null) mActivity.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        showHideProgress(false);
                        // The adapter is created before the header because initSwitchState calls
                        // mEditAdapter.setEnabledItems.
                        mEditAdapter = new UnitsListEditAdapter(mActivity, units);
                        addListViewSwitchHeader();
                        mListView.setAdapter(mEditAdapter);
                        setTitle(getString(R.string.choose_units));
                        eyeOrAcceptButton.setImageResource(R.drawable.apply);
                        eyeOrAcceptButton.setOnClickListener(acceptListener);
                        cancelEditButton.setVisibility(View.VISIBLE);
                        mBottomButtons.setVisibility(View.VISIBLE);
                        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                // Only enabled checkable rows toggle. For example, the first unit
                                // at list position 1 becomes adapter index 0.
                                if (view instanceof Checkable && view.isEnabled()) {
                                    Checkable checkableView = (Checkable) view;
                                    boolean checked = !checkableView.isChecked();
                                    // the switch header takes the first list position
                                    mEditAdapter.setItemChecked(position - 1, checked);
                                    checkableView.setChecked(checked);
                                }
                            }
                        });
                    }
                });
            }

            @Override
            public void onFailure(int i, Throwable throwable) {
                super.onFailure(i, throwable);
                if (mActivity != null)
                    mActivity.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            showHideProgress(false);
                            UIUtils.showError(mActivity, getString(R.string.error_getting_units));
                            updateViewByState(State.VIEW);
                        }
                    });
            }
        });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // searchTextWatcher is a field that setContent attaches to each new EditText, so it is
        // detached from the old one here.
        mSearchEditText.removeTextChangedListener(searchTextWatcher);
    }

    /**
     * Sets visibility at once and again when the fade ends. Hiding the progress always shows the
     * bottom buttons, so callers going back to view mode call updateViewByState afterwards, and
     * showUnitsList then hides the buttons again.
     */
    private void showHideProgress(final boolean show) {
        int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

        mListView.setVisibility(show ? View.GONE : View.VISIBLE);
        mBottomButtons.setVisibility(show ? View.GONE : View.VISIBLE);
        mListView.animate().setDuration(shortAnimTime).alpha(
                show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                mListView.setVisibility(show ? View.GONE : View.VISIBLE);
            }
        });

        mProgress.setVisibility(show ? View.VISIBLE : View.GONE);
        mProgress.animate().setDuration(shortAnimTime).alpha(
                show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                mProgress.setVisibility(show ? View.VISIBLE : View.GONE);
            }
        });
    }

    /**
     * Clears all checks, enables unit rows only when the switch is off, then checks the ids stored
     * as a JSON array in "monu" when on or "m_monu" when off. Each mode therefore restores its own
     * saved selection.
     */
    private class MonitoringSwitchStateChangeListener implements CompoundButton.OnCheckedChangeListener {

        @Override
        public void onCheckedChanged(CompoundButton switchButton, boolean isChecked) {
            if (mEditAdapter != null) mEditAdapter.deselect(true);

            JsonArray monitoredItems =
                    MonitoringUnitsUtils.getMonitoringUnitsByProperty(Session.getInstance().getCurrUser(), isChecked ? "monu" : "m_monu");

            Type listType = new TypeToken<List<Long>>() {
            }.getType();

            mEditAdapter.setEnabledItems(!isChecked);
            List<Long> itemsList = new Gson().fromJson(monitoredItems, listType);
            if (mEditAdapter != null) mEditAdapter.setItemsChecked(itemsList, true);
        }
    }

    /**
     * Clearing the text also resets the active adapter's filter through searchTextWatcher.
     */
    private class ClearSearchListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            mSearchEditText.setText("");
        }
    }
}

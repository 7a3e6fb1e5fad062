/*
 * Shows a selected unit's details as an expandable list of groups produced by info sections, keeps
 * that list refreshed from unit and session events, and loads the unit's drivers and trailers
 * alongside. updateUnit moves the listener to the new unit, subscribes to its data flags and
 * fetches drivers and trailers in one batch. When the batch finishes, a HIDE_PROGRESS message on
 * mHandler builds the sections, their event list and the adapter, then reveals the list. Later
 * events run updateData on the UI thread, which re-runs only the sections that declared that
 * event. Listeners are attached and detached as the page or tab is shown or hidden, using the
 * event list gathered in initInfoArray.
 */
package com.jalberix.wialon_client.ui.fragments.unit;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalberix.wialon_client.R;
import com.jalberix.wialon_client.analytics.Analytics;
import com.jalberix.wialon_client.ui.adapters.UnitInfoAdapter;
import com.jalberix.wialon_client.ui.fragments.base.BaseUnitFragment;
import com.jalberix.wialon_client.ui.fragments.unit.infosections.InfoSection;
import com.jalberix.wialon_client.ui.views.AnimatedExpandableListView;
import com.jalberix.wialon_client.ui.views.CircularProgressView;
import com.jalberix.wialon_client.utils.UIUtils;
import com.jalberix.wialon_client.utils.UnitUtils;
import com.wialon.core.EventHandler;
import com.wialon.core.Session;
import com.wialon.extra.UpdateSpec;
import com.wialon.item.Item;
import com.wialon.item.Unit;
import com.wialon.messages.UnitData;
import com.wialon.remote.RemoteHttpClient;
import com.wialon.remote.handlers.ResponseHandler;

import java.util.ArrayList;
import java.util.List;

public class UnitInfoFragment extends BaseUnitFragment {

    /**
     * These lists are static and shared by every instance. Each load clears them and later
     * replaces them wholesale with the parsed response, so readers see an empty list until the
     * reply arrives.
     */
    public static List<DriverTrailerEntity> driversInfo = new ArrayList<>();
    public static List<DriverTrailerEntity> trailersInfo = new ArrayList<>();

    /**
     * Handled by calling dataUpdated, which only refreshes the adapter without rebuilding the
     * data.
     */
    public static final int DATA_UPDATED = 7;
    private static final int SUMMARY_MAX_LINES = 3;
    private static final int HIDE_PROGRESS = 8;

    /**
     * Holds the union of events the sections listen to, without duplicates. It stays null until
     * initInfoArray first runs, so every listener registration before that is skipped.
     */
    private List<Enum> mHandlingEvents;
    private InfoSection[] mInfoSections;
    private AnimatedExpandableListView mListView;
    private AnimatedExpandableListView.AnimatedExpandableListAdapter mAdapter;
    private Unit mUnit;
    /**
     * Set once the batch reply arrives. It lets a recreated view rebuild the list at once instead
     * of showing the spinner again.
     */
    private boolean mIsUnitsInfoLoaded;
    private CircularProgressView mProgress;
    private List<UnitInfoAdapter.Group> mData;

    /**
     * The Handler is created without an explicit looper, so it uses the looper of the thread that
     * constructs the fragment. Batch callbacks post here rather than touching views directly.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == DATA_UPDATED) {
                dataUpdated();
            } else if (msg.what == HIDE_PROGRESS) {
                // The batch reply may arrive when no view exists. In that case nothing is built
                // and the loaded flag is left unset.
                if ((mActivity != null) && (mListView != null) && (mProgress != null)) {
                    mIsUnitsInfoLoaded = true;
                    // This must run before the adapter is created, because it creates the mData
                    // list the adapter wraps and fills it through updateData(null).
                    initInfoArray();
                    mAdapter = new UnitInfoAdapter(mActivity, mData);
                    mListView.setAdapter(mAdapter);
                    mListView.setVisibility(View.VISIBLE);
                    mProgress.setVisibility(View.GONE);
                }
            }
        }
    };

    private EventHandler mUnitEventHandler = new EventHandler() {
        @Override
        public void onEvent(final Enum type, Object sender, Object args, final Object any) {
            if (mActivity != null) {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        updateData(type);
                    }
                });
            }
        }
    };

    @Override
    public void onVisibilityChange(boolean isVisible, int pagePosition) {
        super.onVisibilityChange(isVisible, pagePosition);
        if (isVisible) {
            if ((mUnit != null) && (mHandlingEvents != null)) {
                mUnit.addListener(mUnitEventHandler, mHandlingEvents.toArray(new Enum[mHandlingEvents.size()]));
                Session.getInstance().addListener(mUnitEventHandler, Session.events.serverUpdated);
            }
        } else {
            if ((mUnit != null) && (mHandlingEvents != null)) {
                mUnit.removeListener(mUnitEventHandler, mHandlingEvents.toArray(new Enum[mHandlingEvents.size()]));
                Session.getInstance().removeListener(mUnitEventHandler, Session.events.serverUpdated);
            }
        }
    }

    public void onTabChanged(boolean isShown) {
        if (isShown) {
            if ((mUnit != null) && (mHandlingEvents != null)) {
                getAnalytics().onUnitTabsEvent(Analytics.UnitTabsParam.INFO);
                mUnit.addListener(mUnitEventHandler, mHandlingEvents.toArray(new Enum[mHandlingEvents.size()]));
                Session.getInstance().addListener(mUnitEventHandler, Session.events.serverUpdated);
            }
        } else {
            if ((mUnit != null) && (mHandlingEvents != null)) {
                mUnit.removeListener(mUnitEventHandler, mHandlingEvents.toArray(new Enum[mHandlingEvents.size()]));
                Session.getInstance().removeListener(mUnitEventHandler, Session.events.serverUpdated);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout vertical = new LinearLayout(mActivity);
        vertical.setOrientation(LinearLayout.VERTICAL);

        View topLine = new View(mActivity);
        // Draws a one-pixel rule above the list.
        topLine.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
        topLine.setBackgroundColor(getResources().getColor(R.color.gray_hint));
        vertical.addView(topLine);

        mListView = new AnimatedExpandableListView(mActivity);

        mListView.setGroupIndicator(null);
        mListView.setDividerHeight(0);
        mListView.setDivider(null);
        mListView.setSelector(new ColorDrawable(getResources().getColor(R.color.transparent)));

        mListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v,
                                        int groupPosition, long id) {
                // Shows the full text in a dialog when either text view reports large text, or
                // when UnitUtils.getTextColor on the summary is non-zero. The group then toggles
                // with animation. Returning true suppresses the default expand, so the animated
                // toggle is the only one that happens.
                UnitInfoAdapter.Group group = (UnitInfoAdapter.Group) mAdapter.getGroup(groupPosition);
                if ((group.getSummary() != null) && (group.getTitle() != null)) {
                    TextView textViewDetails = (TextView) v.findViewById(R.id.summary);
                    TextView textViewTitle = (TextView) v.findViewById(R.id.title);
                    if (UIUtils.hasLargeText(textViewDetails) || UIUtils.hasLargeText(textViewTitle) ||
                            (UnitUtils.getTextColor(textViewDetails) != 0)) {
                        UIUtils.showOkDialog(getActivity(), textViewTitle.getText().toString(),
                                textViewDetails.getText().toString(), group.isLinkify());
                    }
                }

                if (mListView.isGroupExpanded(groupPosition)) {
                    mListView.collapseGroupWithAnimation(groupPosition);
                } else {
                    mListView.expandGroupWithAnimation(groupPosition);
                }
                return true;
            }
        });

        mListView.setOnChildClickListener(new ChildClickListener());
        mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, final View view, int position, long id) {
                // A long press copies the pressed row's summary text to the clipboard and confirms
                // with a toast.
                TextView textViewDetails = (TextView) view.findViewById(R.id.summary);

                UIUtils.copyToClipboard(getActivity(), textViewDetails.getText().toString());
                UIUtils.showToast(getActivity(), getString(R.string.copied));

                return true;
            }
        });
        vertical.addView(mListView);

        FrameLayout frame = new FrameLayout(mActivity);
        frame.addView(vertical);

        mProgress = new CircularProgressView(mActivity, getResources().getColor(R.color.circle_progress));
        // Places a 32 dp spinner centred over the list inside the frame.
        int diameter = (int) UIUtils.dpToPx(32);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(diameter, diameter);
        params.gravity = Gravity.CENTER;
        frame.addView(mProgress, params);

        // If the unit's data already loaded before this view was created, the list is built
        // immediately. Otherwise the spinner stays up until HIDE_PROGRESS arrives.
        if ((mUnit != null) && mIsUnitsInfoLoaded) {
            initInfoArray();
            mAdapter = new UnitInfoAdapter(mActivity, mData);
            mListView.setAdapter(mAdapter);
        } else {
            showProgress();
        }

        return frame;
    }

    private void showProgress() {
        if ((mProgress != null) && (mListView != null)) {
            mProgress.setVisibility(View.VISIBLE);
            mListView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * A null type forces every section to update; initInfoArray uses this for the first fill.
     * Otherwise only sections whose getEvents contains the type are re-run. The adapter is then
     * refreshed once, however many sections changed.
     */
    private void updateData(Enum type) {
        if (mUnit != null) {
            UnitData.Position position = mUnit.getPosition();
            // Listeners are attached only once mHandlingEvents exists, and initInfoArray sets it
            // together with mInfoSections. So mInfoSections is set whenever an event reaches here.
            for (InfoSection section : mInfoSections) {
                if (type == null) {
                    section.update(mActivity, mUnit, position, mData, mHandler);
                } else {
                    Enum[] events = section.getEvents();
                    for (Enum event : events) {
                        if (event.equals(type)) {
                            section.update(mActivity, mUnit, position, mData, mHandler);
                        }
                    }
                }
            }
            dataUpdated();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops pending messages and nulls the handler. Batch callbacks that finish after
        // destruction then see null and post nothing.
        mHandler.removeCallbacksAndMessages(null);
        mHandler = null;
    }

    private class ChildClickListener implements ExpandableListView.OnChildClickListener {
        @Override
        public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
            UnitInfoAdapter.Child child = (UnitInfoAdapter.Child) mAdapter.getChild(groupPosition, childPosition);
            TextView textViewDetails = (TextView) v.findViewById(R.id.summary);
            TextView textViewTitle = (TextView) v.findViewById(R.id.title);
            if (UIUtils.hasLargeText(textViewDetails) || UIUtils.hasLargeText(textViewTitle) ||
                    (UnitUtils.getTextColor(textViewDetails) != 0)) {
                UIUtils.showOkDialog(getActivity(), textViewTitle.getText().toString(),
                        textViewDetails.getText().toString(), child.isLinkify());
            }
            // Returning false leaves the list's default child-click handling in place after the
            // optional dialog.
            return false;
        }
    }

    /**
     * Builds a "col" spec for one unit ID. Its flags OR together sensors, custom fields, admin
     * fields, counters and message parameters. updateUnit passes mode 2 for the unit being left
     * and 1 for the new unit.
     */
    private static UpdateSpec getUpdateSpec(Unit unit, int mode) {
        UpdateSpec updateSpec = new UpdateSpec();
        updateSpec.setType("col");
        updateSpec.setFlags(Unit.dataFlag.sensors.getValue()
                | Item.dataFlag.customFields.getValue()
                | Item.dataFlag.adminFields.getValue()
                | Unit.dataFlag.counters.getValue()
                | Unit.dataFlag.messageParams.getValue());
        updateSpec.setData(new Long[]{unit.getId()});
        updateSpec.setMode(mode);

        return updateSpec;
    }

    @Override
    public void updateUnit(Unit unit) {
        List<UpdateSpec> updateSpecs = new ArrayList<>();
        // The previous unit's listener is detached and its mode-2 spec is queued. This lets the
        // old and new specs travel together in one updateDataFlags request.
        if ((mUnit != null) && (mHandlingEvents != null)) {
            mUnit.removeListener(mUnitEventHandler, mHandlingEvents.toArray(new Enum[mHandlingEvents.size()]));
            updateSpecs.add(getUpdateSpec(mUnit, 2));
        }

        mUnit = unit;
        if (mUnit != null) {
            if ((mActivity != null) && (mListView != null)) {
                // The spinner is shown only when the view exists. Otherwise onCreateView shows it,
                // because the loaded flag is not yet true for this load.
                showProgress();
            }
            updateSpecs.add(getUpdateSpec(mUnit, 1));
            mUnit.getSensorPlugin();
            mUnit.getCustomFieldsPlugin();
            mUnit.getAdminFieldsPlugin();
            // For the very first unit, mHandlingEvents is still null. The unit listener is then
            // attached only by a later visibility or tab change.
            if ((mUnitEventHandler != null) && (mHandlingEvents != null)) {
                mUnit.addListener(mUnitEventHandler, mHandlingEvents.toArray(new Enum[mHandlingEvents.size()]));
            }

            // Groups the drivers, trailers and data-flag requests into one batch. The finishBatch
            // handler hides the spinner on success and on failure alike.
            RemoteHttpClient.getInstance().startBatch();
            getUnitDrivers();
            getUnitTrailers();
            updateDataFlags(updateSpecs);

            RemoteHttpClient.getInstance().finishBatch(new ResponseHandler() {
                @Override
                public void onSuccess(String responseBody) {
                    super.onSuccess(responseBody);
                    // The handler is cleared once the fragment is destroyed
                    if (mHandler != null) {
                        mHandler.sendEmptyMessage(HIDE_PROGRESS);
                    }
                }

                @Override
                public void onFailure(int statusCode, Throwable error) {
                    super.onFailure(statusCode, error);
                    // Failure also posts HIDE_PROGRESS, so the spinner never stays up
                    // indefinitely. The list is then built from whatever the sections produce.
                    if (mHandler != null) {
                        mHandler.sendEmptyMessage(HIDE_PROGRESS);
                    }
                }
            });
        }
    }

    private void updateDataFlags(List<UpdateSpec> updateSpecs) {
        UpdateSpec[] updSpec = updateSpecs.toArray(new UpdateSpec[updateSpecs.size()]);

        // Only failure is handled here, with a toast on the UI thread. Success is covered by the
        // batch handler and later unit events.
        Session.getInstance().updateDataFlags(updSpec, new ResponseHandler() {
            @Override
            public void onFailure(final int statusCode, final Throwable error) {
                super.onFailure(statusCode, error);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (mActivity != null) {
                            UIUtils.showToast(mActivity, mActivity.getString(R.string.error_receiving_units_info));
                        }
                    }
                });
            }
        });
    }

    public void dataUpdated() {
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    private void initInfoArray() {
        // Both lists are recreated on every call, which discards earlier groups and events. The
        // adapter must therefore be created afterwards with the new mData, as both callers do.
        mData = new ArrayList<>();
        mHandlingEvents = new ArrayList<>();
        mInfoSections = InfoSection.getInfoSections(mActivity);
        for (InfoSection infoSection : mInfoSections) {
            Enum[] events = infoSection.getEvents();
            addEventIfNeeded(events);
        }
        updateData(null);
    }

    /**
     * Keeps first-seen order and skips repeats. For example, sections declaring [A, B] and [B, C]
     * yield [A, B, C].
     */
    private void addEventIfNeeded(Enum... events) {
        for (Enum event : events) {
            if (!mHandlingEvents.contains(event)) {
                mHandlingEvents.add(event);
            }
        }
    }

    private void getUnitDrivers() {
        // Cleared before the request is sent. If the request fails, the list simply stays empty.
        driversInfo.clear();

        Session.getInstance().getUnitDrivers(
                mUnit.getId(),
                new ResponseHandler() {
                    @Override
                    public void onSuccess(String response) {
                        super.onSuccess(response);
                        // The static field is replaced with a new list rather than filled in
                        // place. Code still holding the old list does not see the new entries.
                        driversInfo = UnitUtils.parseDriverTrailerInfo(response);
                    }

                    @Override
                    public void onFailure(int statusCode, Throwable error) {
                        super.onFailure(statusCode, error);
                    }
                }
        );
    }

    private void getUnitTrailers() {
        // Cleared before the request; this request has no failure override, so a failed reply
        // leaves the list empty.
        trailersInfo.clear();

        Session.getInstance().getUnitTrailers(
                mUnit.getId(),
                new ResponseHandler() {
                    @Override
                    public void onSuccess(String response) {
                        super.onSuccess(response);
                        trailersInfo = UnitUtils.parseDriverTrailerInfo(response);
                    }
                });
    }

    /**
     * Holds a name and phone pair parsed by UnitUtils.parseDriverTrailerInfo.
     */
    public static class DriverTrailerEntity {
        public final String name;
        public final String phone;

        public DriverTrailerEntity(String name, String phone) {
            this.name = name;
            this.phone = phone;
        }

        @Override
        public int hashCode() {
            // The hash is the sum of both field hashes, so name and phone must both be non-null.
            return name.hashCode() + phone.hashCode();
        }
    }
}

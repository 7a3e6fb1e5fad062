/*
 * Backs a ListView of units, with each row showing the unit's name, icon, address, movement state,
 * time since its last message, and swipe-revealed action buttons. Addresses come from two shared
 * caches in AddressUtils, keyed by coordinate and by unit, and are filled asynchronously. A row
 * that is still showing the same coordinate when the address arrives is updated in place. Ignition
 * and motion state are read per unit id from the EventsService maps. The filter swaps mUnits for a
 * subset of mOriginalUnits, and mSwipedItemPosition decides which single row is drawn open.
 */
package com.jalberix.wialon_client.ui.adapters;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.jalberix.wialon_client.R;
import com.jalberix.wialon_client.WialonApp;
import com.jalberix.wialon_client.analytics.Analytics;
import com.jalberix.wialon_client.db.NotificationsDbHelper;
import com.jalberix.wialon_client.model.Event;
import com.jalberix.wialon_client.model.UnitState;
import com.jalberix.wialon_client.services.EventsService;
import com.jalberix.wialon_client.ui.MainActivity;
import com.jalberix.wialon_client.ui.commands.UnitCommandsFragment;
import com.jalberix.wialon_client.ui.fragments.base.BaseHeaderFragment;
import com.jalberix.wialon_client.ui.views.SwipingLeftLayout;
import com.jalberix.wialon_client.utils.AddressUtils;
import com.jalberix.wialon_client.utils.BitmapUtils;
import com.jalberix.wialon_client.utils.PushUtils;
import com.jalberix.wialon_client.utils.TimeUtils;
import com.jalberix.wialon_client.utils.UIUtils;
import com.jalberix.wialon_client.utils.UnitEventsUtils;
import com.jalberix.wialon_client.utils.UnitUtils;
import com.squareup.picasso.Picasso;
import com.wialon.core.Session;
import com.wialon.item.Unit;
import com.wialon.item.User;
import com.wialon.messages.UnitData;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.List;

public class UnitsMenuAdapter extends BaseAdapter implements Filterable {

    /**
     * Sentinel for "no row swiped open". Adapter positions start at 0, so -1 never equals a
     * position in getView.
     */
    public static final int SWIPED_ITEM_POSITION_NONE = -1;
    private Context mContext;
    private List<Unit> mUnits;
    /**
     * The unfiltered list from the constructor, which the filter always searches. mUnits starts as
     * this same list and is later replaced by filter results.
     */
    private List<Unit> mOriginalUnits;
    private EventsService mEventsService;
    private String[] intervalPhrases;
    private int mMetricColor;
    private Bitmap mListMotion;
    private Bitmap mListParking;
    private DateFormat mTimeFormat;
    private int mImageSize;
    /**
     * Position of the row drawn open. getView opens a row only when its position equals this value
     * and closes every other row.
     */
    private int mSwipedItemPosition;
    private ListView listView;

    public UnitsMenuAdapter(Context context, List<Unit> units, EventsService eventsService) {
        mContext = context;
        mSwipedItemPosition = SWIPED_ITEM_POSITION_NONE;
        mUnits = units;
        mOriginalUnits = units;
        mEventsService = eventsService;
        // Converts 60 density-independent units to pixels for the icon request. For example, a
        // density of 2.0 gives 120 px.
        mImageSize = (int) (60 * mContext.getResources().getDisplayMetrics().density);
        intervalPhrases = mContext.getResources().getStringArray(R.array.time_intervals_short);
        mMetricColor = mContext.getResources().getColor(R.color.metric_color);
        mListMotion = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.list_motion);
        mListParking = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.list_parking);
        mTimeFormat = TimeUtils.getDeviceDefaultTimeFormat(mContext);
        // Starts address lookups up front so rows can find cached addresses when they are first
        // drawn.
        initAddresses();
    }

    /**
     * Requests an address for each unit that has a position. The callback only writes both caches
     * and never touches views, so rows pick the address up on their next getView. If the list is
     * modified during iteration, the exception stops the loop and the remaining units are not
     * requested here.
     */
    private void initAddresses() {
        try {
            if (mUnits != null) {
                for (final Unit unit : mUnits) {
                    UnitData.Position position = unit.getPosition();
                    if (position != null) {
                        AddressUtils.resolveAddress(new LatLng(position.getLatitude(), position.getLongitude()), unit,
                                new AddressUtils.AddressCallback() {
                            @Override
                            public void onAddressResolved(LatLng latLng, Unit unit, Spanned address) {
                                AddressUtils.UiAddressesCache.put(latLng, address);
                                AddressUtils.unitPreviousAddresses.put(unit, address);
                            }
                        });
                    }
                }
            }
        } catch (ConcurrentModificationException e) {
            e.printStackTrace();
        }
    }

    /**
     * Only stored here; it takes effect the next time getView draws each row.
     */
    public void setSwipedItemPosition(int itemPosition) {
        mSwipedItemPosition = itemPosition;
    }

    @Override
    public int getCount() {
        // A null list is treated as empty, so the ListView shows no rows.
        return (mUnits == null) ? 0 : mUnits.size();
    }

    @Override
    public Unit getItem(int position) {
        return mUnits.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id comes from the unit rather than the position, so it follows the unit through
        // filtering.
        return mUnits.get(position).getId();
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        View rowView = convertView;

        // The parent is cast to ListView, so the adapter must only be attached to a ListView.
        listView = (ListView) parent;

        ViewHolder holder;
        // Recycled rows reuse their holder. Click listeners are attached once because they read
        // the row position from each button's tag at click time.
        if (convertView == null) {
            rowView = LayoutInflater.from(mContext).inflate(R.layout.item_units_list, null);
            holder = new ViewHolder();
            holder.container = rowView;
            holder.name = (TextView) rowView.findViewById(R.id.name);
            holder.position = (TextView) rowView.findViewById(R.id.address);
            holder.lastMessageTimeAgo = (TextView) rowView.findViewById(R.id.last_message_time_ago);
            holder.icon = (ImageView) rowView.findViewById(R.id.icon);
            holder.ignitionStatus = (ImageView) rowView.findViewById(R.id.ignition_status);
            holder.activityStatus = (ImageView) rowView.findViewById(R.id.activity_status);
            holder.stateStatus = (ImageView) rowView.findViewById(R.id.state_status);
            holder.statusHeader = rowView.findViewById(R.id.unit_info_above);
            holder.startAt = (TextView) rowView.findViewById(R.id.start);
            holder.duration = (TextView) rowView.findViewById(R.id.duration);
            holder.distance = (TextView) rowView.findViewById(R.id.distance);
            holder.noData = (TextView) rowView.findViewById(R.id.current_status_no_data);
            holder.commandBtn = (TextView) rowView.findViewById(R.id.button_commands);
            holder.reportBtn = (TextView) rowView.findViewById(R.id.button_reports);
            holder.notificationsBtn = (TextView) rowView.findViewById(R.id.button_notifications);
            holder.locatorBtn = (TextView) rowView.findViewById(R.id.button_locator);
            holder.reportBtn.setOnClickListener(mActionButtonListener);
            holder.notificationsBtn.setOnClickListener(mActionButtonListener);
            holder.commandBtn.setOnClickListener(mActionButtonListener);
            holder.locatorBtn.setOnClickListener(mActionButtonListener);
            rowView.setTag(holder);
            // Sets the content panel to the full screen width so the content alone fills the
            // visible row.
            rowView.findViewById(R.id.panel_content).setLayoutParams(
                    new LinearLayout.LayoutParams(mContext.getResources().getDisplayMetrics().widthPixels,
                            LinearLayout.LayoutParams.WRAP_CONTENT));
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final View parentView = rowView;

        Unit unit = getItem(position);
        if (unit != null) {
            holder.name.setText(unit.getName());
            Picasso.with(mContext).load(unit.getIconUrl(mImageSize)).into(holder.icon);

            UnitData.Position pos = unit.getPosition();

            if (pos != null) {
                final LatLng coordinate = new LatLng(pos.getLatitude(), pos.getLongitude());
                // The cache is keyed by exact coordinate. On a hit the tag is cleared so a pending
                // callback for an earlier coordinate can no longer find this TextView.
                if (AddressUtils.UiAddressesCache.get(coordinate) != null) {
                    holder.position.setTag(null);
                    holder.position.setText(AddressUtils.UiAddressesCache.get(coordinate));
                } else {
                    // On a miss, shows the unit's last known address (or blank) while the new one
                    // resolves.
                    Spanned historical = AddressUtils.unitPreviousAddresses.get(unit);

                    if (historical != null) {
                        holder.position.setText(historical);
                    } else {
                        holder.position.setText("");
                    }
                    // The callback finds this view by its coordinate tag. If the row is recycled
                    // and retagged before the callback runs, the lookup returns null and the
                    // result is neither shown nor cached.
                    holder.position.setTag(coordinate);

                    AddressUtils.resolveAddress(coordinate, unit, new AddressUtils.AddressCallback() {
                        @Override
                        public void onAddressResolved(final LatLng latLng, final Unit unit, final Spanned address) {

                            ((Activity) mContext).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {

                                    // Runs on the UI thread through mContext, so mContext must be
                                    // an Activity here.
                                    if (parentView != null) {
                                        TextView addressView = (TextView) parentView.findViewWithTag(latLng);
                                        if (addressView != null) {
                                            addressView.setText(address);
                                            AddressUtils.UiAddressesCache.put(latLng, address);
                                            AddressUtils.unitPreviousAddresses.put(unit, address);
                                            // Redraws the list so other rows at the same
                                            // coordinate read the newly cached address.
                                            UnitsMenuAdapter.this.notifyDataSetChanged();
                                        }
                                    }
                                }
                            });
                        }
                    });
                }
            } else {
                holder.position.setText(mContext.getString(R.string.no_position));
            }

            // The map holds a Boolean per unit id. Missing or false both clear the icon, and only
            // true shows the sensor image.
            if (mEventsService.getUnitsIgnitions().get(unit.getId()) != null) {
                holder.ignitionStatus.setImageResource(mEventsService.getUnitsIgnitions().get(unit.getId()) ?
                        R.drawable.sensor_on : 0);
            } else {
                holder.ignitionStatus.setImageResource(0);
            }

            UnitState state = mEventsService.getUnitsStates().get(unit.getId());
            // State details are shown only when the state is known, the unit has a position, and
            // the state has a starting message.
            boolean stateValid = (state != null && pos != null && state.from != null);

            if (stateValid) {
                holder.statusHeader.setVisibility(View.VISIBLE);
                holder.noData.setVisibility(View.GONE);
                holder.startAt.setText(state.getStartAt(mMetricColor, mTimeFormat));
                holder.duration.setText(UnitEventsUtils.getFormattedEventDuration(
                        Session.getInstance().getServerTime() - state.from.t, intervalPhrases, mMetricColor));
                holder.stateStatus.setImageBitmap(state.getStateDrawable(
                        mListMotion, mListParking, UnitUtils.getFormattedSpeed(pos.getSpeed(), mContext.getResources())));

                // Trips and stops both get the green circle and a distance line. Any other state
                // gets blue with no distance.
                boolean inMotion = state.state == Event.STATE_TRIP || state.state == Event.STATE_STOP;
                holder.activityStatus.setImageResource(inMotion ?
                        R.drawable.unit_circle_state_green : R.drawable.unit_circle_state_blue);
                if (inMotion) {
                    holder.distance.setVisibility(View.VISIBLE);
                    holder.distance.setText(
                            UnitEventsUtils.getFormattedEventDistance(state.getDistanceWithMetric(), mMetricColor));
                } else {
                    holder.distance.setVisibility(View.GONE);
                }

            } else {
                holder.statusHeader.setVisibility(View.GONE);
                holder.noData.setVisibility(View.VISIBLE);

                // Without a state, a unit with a position still gets a speed image and a gray
                // circle. A unit with no position has all three icons cleared.
                if (pos != null) {
                    holder.stateStatus.setImageBitmap(BitmapUtils.getSpeedBitmap(
                            mListMotion, UnitUtils.getFormattedSpeed(pos.getSpeed(), mContext.getResources())));
                    holder.activityStatus.setImageResource(R.drawable.unit_circle_state_gray);
                } else {
                    holder.stateStatus.setImageBitmap(null);
                    holder.activityStatus.setImageResource(0);
                    holder.ignitionStatus.setImageResource(0);
                }
            }


            if (pos != null) {
                holder.lastMessageTimeAgo.setVisibility(View.VISIBLE);
                holder.lastMessageTimeAgo.setText(TimeUtils.getRudeTimeAgo(
                        mContext, Session.getInstance().getServerTime(), pos.getTime()));

                int color = R.drawable.ago_gray;
                // Age of the last message, bucketed by thresholds. For example, 120 gives green,
                // 2000 yellow, 50000 orange, and 100000 keeps gray.
                long measure = Session.getInstance().getServerTime() - pos.getTime();
                if (measure <= 300) {
                    color = R.drawable.ago_green;
                } else if (measure <= 3600) {
                    color = R.drawable.ago_yellow;
                } else if (measure <= 86400) {
                    color = R.drawable.ago_orange;
                }
                holder.lastMessageTimeAgo.setBackgroundResource(color);

                // From an age of 604800 and up, the status icons are cleared while the age text
                // stays.
                if (pos != null && measure >= 604800) {
                    holder.ignitionStatus.setImageResource(0);
                    holder.activityStatus.setImageResource(0);
                    holder.stateStatus.setImageBitmap(null);
                }
            } else {
                holder.lastMessageTimeAgo.setVisibility(View.GONE);
            }

            // Units without a position are dimmed to 30% opacity.
            holder.container.setAlpha((pos != null) ? 1f : 0.3f);
            // Buttons carry the row position, which the click listener resolves against the
            // current, possibly filtered, mUnits.
            holder.reportBtn.setTag(position);
            holder.notificationsBtn.setTag(position);
            holder.locatorBtn.setTag(position);


            User currUser = Session.getInstance().getCurrUser();

            // The notifications button is enabled only when a user is logged in and the local
            // database holds at least one notification for this server, user and unit.
            boolean hasNotifications = (currUser != null &&
                    NotificationsDbHelper.getInstance(mContext).
                            getNotificationsCount(PushUtils.getCurrentServerHashCode(),
                            currUser.getId(), unit.getId()) > 0);

            holder.notificationsBtn.setEnabled(hasNotifications);
            holder.commandBtn.setTag(position);
            // The commands button is enabled only when the unit has at least one available
            // command.
            holder.commandBtn.setEnabled(UnitUtils.getAvailableCommands(unit).size() > 0);
            ((SwipingLeftLayout) rowView).toggle(position == mSwipedItemPosition, false);
            // Records the last touched row on the parent's tag. Returning false leaves the touch
            // to normal handling, such as swiping and clicks.
            rowView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {

                    // Remember the last touched row on the list
                    parent.setTag(v);

                    return false;
                }
            });
        }
        return rowView;
    }

    /**
     * Caches each row's child views so recycled rows skip repeated findViewById calls.
     */
    private static final class ViewHolder {
        View container;
        TextView name;
        TextView position;
        TextView lastMessageTimeAgo;
        ImageView icon;
        ImageView ignitionStatus;
        ImageView activityStatus;
        ImageView stateStatus;
        TextView startAt;
        TextView duration;
        TextView distance;
        View statusHeader;
        TextView noData;
        TextView commandBtn;
        TextView reportBtn;
        TextView notificationsBtn;
        TextView locatorBtn;
    }

    /**
     * A single listener shared by all four action buttons, which tells them apart by view id. The
     * commands and notifications branches cast mContext to MainActivity.
     */
    private View.OnClickListener mActionButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            if (Activity.class.isInstance(mContext)) {
                UIUtils.hideSoftKeyboard((Activity) mContext);
            }

            int viewId = v.getId();
            // Unboxes the Integer position that getView stored on the button.
            int index = (int) v.getTag();

            Analytics analytics = WialonApp.getAnalytics(mContext);

            if (viewId == R.id.button_commands) {
                analytics.onActionButtonsEvent(Analytics.ActionButtonsParam.COMMANDS);
                Fragment commandsFragment = UnitCommandsFragment.create(getItem(index).getId());
                ((MainActivity) mContext).switchContent(commandsFragment, true);
            } else if (viewId == R.id.button_notifications) {
                analytics.onActionButtonsEvent(Analytics.ActionButtonsParam.NOTIFICATIONS);
                ((MainActivity) mContext).switchToUnitNotifications(
                        new TabListAdapter.TabListItem(
                                getItem(index).getId(), getItem(index).getName()),
                        BaseHeaderFragment.HeaderType.BACK_TITLE_MAP);
            } else if (viewId == R.id.button_reports) {
                // The reports button only shows a toast with the unit's name.
                UIUtils.showToast(mContext, getItem(index).getName() + " Report");
            } else if (viewId == R.id.button_locator) {
                analytics.onActionButtonsEvent(Analytics.ActionButtonsParam.LOCATOR);
                Unit unit = mUnits.get(index);
                UIUtils.showLinkDurationDialog(mContext, unit.getId());
                ((SwipingLeftLayout) v.getParent().getParent().getParent().getParent()).toggle(false, true);
                mSwipedItemPosition = SWIPED_ITEM_POSITION_NONE;
            }
        }
    };

    @Override
    public Filter getFilter() {
        // Returns the same filter instance on every call.
        return filter;
    }

    // Filters units by a case-insensitive match of the name
    private Filter filter = new Filter() {
        @Override
        protected FilterResults performFiltering(CharSequence text) {
            FilterResults results = new FilterResults();

            // A null or empty query restores the original list itself, not a copy.
            if (text != null && text.length() != 0) {
                List<Unit> filterList = new ArrayList<>();

                if (mOriginalUnits != null) {
                    for (Unit unit : mOriginalUnits) {
                        // Case-insensitive substring match using the default locale. For example,
                        // "tru" matches "Truck 7" and "Big truck".
                        if (unit.getName().toLowerCase().contains(text.toString().toLowerCase())) {
                            filterList.add(unit);
                        }
                    }
                }
                results.values = filterList;
                results.count = filterList.size();
            } else {
                results.values = mOriginalUnits;
                results.count = (mOriginalUnits != null) ? mOriginalUnits.size() : 0;
            }
            return results;
        }

        @Override
        protected void publishResults(CharSequence text, FilterResults results) {
            // Replaces the visible list with the filter's result and redraws. Positions stored in
            // button tags then refer to this new list.
            mUnits = (List<Unit>) results.values;
            notifyDataSetChanged();
        }
    };
}

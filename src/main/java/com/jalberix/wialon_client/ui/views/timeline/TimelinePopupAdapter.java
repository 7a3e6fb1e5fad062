/*
 * Lists the events of one timeline popup. Each row shows the time range, an optional value with
 * the icon for the shared event's metric type, and an indicator that appears only for checked
 * events. Checked state comes from a CheckedEventsGetter supplied by the caller. On each bind the
 * adapter scans that list and copies the matching entry's colour and marker index onto the row's
 * entity, so the numbered marker matches the one shown for that event in the checked list. Without
 * a getter no row counts as checked.
 */
package com.jalberix.wialon_client.ui.views.timeline;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.support.graphics.drawable.VectorDrawableCompat;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalberix.wialon_client.R;
import com.jalberix.wialon_client.model.Event;
import com.jalberix.wialon_client.model.ShortEvent;
import com.jalberix.wialon_client.ui.fragments.mapbox.MapboxUtils;
import com.jalberix.wialon_client.utils.TimeUtils;
import com.jalberix.wialon_client.utils.UIUtils;
import com.jalberix.wialon_client.utils.UnitEventsUtils;

import java.text.DateFormat;
import java.util.List;

/**
 * Adapter to display {@link PopupEventEntity} items in the listview
 */
public class TimelinePopupAdapter extends BaseAdapter {

    /**
     * Backed list of event's data
     */
    private final List<PopupEventEntity> events;

    /**
     * Event whose metric type defines the item icons
     */
    private final ShortEvent shortEvent;

    /**
     * Fill Color
     */
    private final int color;

    /**
     * Getter whose responsibility is return list of checked events
     */
    private CheckedEventsGetter checkedEventsGetter;

    /**
     * Constructor
     *
     * @param events     list of {@link PopupEventEntity} items, displayed in this adapter
     * @param shortEvent event whose metric type is used for the item icons
     */
    public TimelinePopupAdapter(List<PopupEventEntity> events, ShortEvent shortEvent, int color) {
        // Keeps the given list itself; the adapter never adds or removes items, though binding can
        // change the entities in it.
        this.events = events;
        this.shortEvent = shortEvent;
        this.color = color;
    }

    @Override
    public int getCount() {
        return events.size();
    }

    @Override
    public Object getItem(int position) {
        return events.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Positions double as item ids.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final View result = UIUtils.inflateUsingConvertView(parent.getContext(), convertView, R.layout
            .item_timeline_popup);

        // A recycled view already carries its ViewHolder in the tag, so only a freshly inflated
        // one needs a new holder.
        if (result.getTag() == null) {
            result.setTag(new ViewHolder(result));
        }
        ((ViewHolder) result.getTag()).bind(events.get(position), position);

        return result;
    }

    /**
     * The getter is read again on every bind, so after the checked list changes, a
     * notifyDataSetChanged updates the indicators.
     */
    public void setCheckedEventsGetter(CheckedEventsGetter getter) {
        checkedEventsGetter = getter;
    }

    /**
     * Matches by Event.isEqual, not by identity, scanning the whole checked list on each call. The
     * first match wins, and its event colour and marker index are written onto eventEntity.
     */
    private boolean isChecked(PopupEventEntity eventEntity) {
        if (checkedEventsGetter != null) {
            for (PopupEventEntity entity : checkedEventsGetter.getCheckedEvents()) {
                if (entity.getEvent().isEqual(eventEntity.getEvent())) {
                    eventEntity.setEventColor(entity.getEventColor());
                    eventEntity.setMarkerIndex(entity.getMarkerIndex());
                    return true;
                }
            }
        }
        return false;
    }

    public interface CheckedEventsGetter {
        List<PopupEventEntity> getCheckedEvents();
    }

    /**
     * holder class for item view caching in the listview
     */
    private class ViewHolder {

        private TextView firstLine;
        private TextView secondLine;
        private FrameLayout leftPopup;
        private ImageView cacheIndicator;
        private int mMetricColor;
        private DateFormat mDateFormat;


        /**
         * Constructor
         *
         * @param v event {@link View}
         */
        ViewHolder(View v) {
            // Child views are looked up once per row view and kept for later binds.
            firstLine = (TextView) v.findViewById(R.id.firstLine);
            secondLine = (TextView) v.findViewById(R.id.secondLine);
            leftPopup = (FrameLayout) v.findViewById(R.id.left);
            cacheIndicator = (ImageView) v.findViewById(R.id.cacheIndicator);
            mDateFormat = TimeUtils.getDeviceDefaultTimeFormat(v.getContext(), true);
            mMetricColor = v.getContext().getResources().getColor(R.color.metric_color);
        }

        /**
         * Populate event data to {@link View} items
         *
         * @param eventEntity event item, whose data is populated to {@link View} items
         */
        public void bind(final PopupEventEntity eventEntity, int position) {
            final Event event = eventEntity.getEvent();

            // Both ends are formatted with the holder's cached format and colour and joined as
            // "start - end".
            final Spanned start = UnitEventsUtils.getFormattedEventTime(event.from.t, mDateFormat, mMetricColor, 15, 8);
            final Spanned end = UnitEventsUtils.getFormattedEventTime(event.to.t, mDateFormat, mMetricColor, 15, 8);
            firstLine.setText(TextUtils.concat(start, " - ", end));

            final String formattedValue = event.getFormattedValue();
            // A null or empty value hides the second line.
            final boolean shouldShow = !TextUtils.isEmpty(formattedValue);

            UIUtils.setVisibility(shouldShow, secondLine);
            // Every row takes its icon from shortEvent's metric type, not from the entity's own
            // type; a type with no entry gives 0.
            final String type = shortEvent.getMetricType();
            final int res = TimelineUtils.TYPE_TO_DRAWABLE.containsKey(type) ? TimelineUtils.TYPE_TO_DRAWABLE.get(
                type) : 0;
            UIUtils.setTextViewDrawable(secondLine, res, 0, 0, 0);

            secondLine.setText(formattedValue);

            final int timelineState = event.timelineState;

            // isChecked runs before the indicator is built because it sets the marker index that
            // the numbered bitmap shows.
            final boolean checked = isChecked(eventEntity);

            // The tone colour is used unless it is 0, in which case the base colour is used.
            // Unlike PopupEventsView, the fallback is not stored back on the entity.
            final int indicatoColor = eventEntity.getToneColor() == 0 ? eventEntity.getColor() :
                eventEntity.getToneColor();
            Drawable indicator = getIndicator(cacheIndicator.getResources(), timelineState, indicatoColor);

            // States -2 and -3 are shown as a numbered marker bitmap
            if (timelineState == Event.ST_FILLED || timelineState == Event.ST_THEFT) {
                Bitmap bitmap = MapboxUtils.getTimelineMarkerBitmap(indicator,
                    String.valueOf(eventEntity.getMarkerIndex()), 1f);
                cacheIndicator.setImageBitmap(bitmap);

            } else {
                cacheIndicator.setImageDrawable(indicator);
            }
            // The indicator is built for every row but shown only for checked events, so a
            // recycled row is hidden again when its event is not checked.
            UIUtils.setVisibility(checked, cacheIndicator);
        }

        /**
         * @param resources    {@link android.content.res.Resources}
         * @param timelineState event timeline state
         * @return necessary indicator {@link Drawable}
         */
        private Drawable getIndicator(Resources resources, int timelineState, int indicatorColor) {
            // Resources come from the caller. Filled and theft states get the vector marker and
            // other states the circle, both tinted with indicatorColor.
            Drawable drawable;

            if (timelineState == Event.ST_FILLED || timelineState == Event.ST_THEFT) {
                Drawable markerDrawable = VectorDrawableCompat.create(resources, R.drawable.ic_timeline_marker, null);
                drawable = UIUtils.tintColorMutate(markerDrawable, indicatorColor);
            } else {
                Drawable circleDrawable = resources.getDrawable(R.drawable.timeline_popup_item_circle);
                drawable = UIUtils.tintColorMutate(circleDrawable, indicatorColor);
            }
            return drawable;
        }

    }
}

/*
 * Shows a list of chosen timeline events in a popup, one row per PopupEventEntity, with a time
 * range, an optional value line with a metric icon, a coloured indicator and a remove button.
 * setEvents wraps the caller's list in CheckedEventsPopupAdapter. The per-row remove button and
 * the remove-all view change that same list in place, then tell the OnEventsCountChangedListener
 * what was removed. A tap on a row goes to the OnEventItemClickListener with the entity and its
 * position. setEvents has to run before getCount or any removal, since the adapter field stays
 * null until then.
 */
package com.jalberix.wialon_client.ui.views.timeline;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.support.graphics.drawable.VectorDrawableCompat;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalberix.wialon_client.R;
import com.jalberix.wialon_client.model.Event;
import com.jalberix.wialon_client.ui.fragments.mapbox.MapboxUtils;
import com.jalberix.wialon_client.utils.TimeUtils;
import com.jalberix.wialon_client.utils.UIUtils;
import com.jalberix.wialon_client.utils.UnitEventsUtils;

import java.text.DateFormat;
import java.util.List;

public class PopupEventsView extends RelativeLayout {

    public PopupEventsView(Context context) {
        super(context);
        init(context);
    }

    public PopupEventsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public PopupEventsView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private ListView listView;
    private CheckedEventsPopupAdapter adapter;

    private OnEventsCountChangedListener eventsCountChangedListener;
    private OnEventItemClickListener eventItemClickListener;

    private void init(Context context) {
        // Asks to be sized to its content in both directions, so the popup takes the size of the
        // inflated layout and list.
        setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams
            .WRAP_CONTENT));
        final View baseView = UIUtils.inflateToParent(context, R.layout.view_popup_event, this);
        listView = (ListView) baseView.findViewById(R.id.eventsListView);
        // No divider between rows, and an empty StateListDrawable as selector, so a pressed or
        // focused row draws no highlight.
        listView.setDivider(null);
        listView.setSelector(new StateListDrawable());
        final View removeAllView = baseView.findViewById(R.id.removeAllView);
        removeAllView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Before setEvents there is no list, so the tap does nothing. Otherwise the
                // caller's list is emptied in place and the list view redrawn. The listener is
                // then told the count is zero, with null as the removed entity.
                if (adapter != null) {
                    adapter.events.clear();
                    adapter.notifyDataSetChanged();
                    if (eventsCountChangedListener != null) {
                        eventsCountChangedListener.onCountChanged(true, null);
                    }
                }

            }
        });
    }

    /**
     * Called after rows are removed. zeroCount is true with a null entity for remove-all. It is
     * false with the removed entity for a single row, whatever size is left.
     */
    public interface OnEventsCountChangedListener {
        void onCountChanged(boolean zeroCount, PopupEventEntity removedEntity);
    }

    /**
     * Receives the tapped entity and the position it had when its row was last bound.
     */
    public interface OnEventItemClickListener {
        void onEventItemClick(PopupEventEntity popupEventEntity, int position);
    }

    public void setEvents(List<PopupEventEntity> events) {
        // A new adapter is made on each call and keeps the given list itself, so removals made in
        // this view change the caller's list.
        adapter = new CheckedEventsPopupAdapter(events);
        listView.setAdapter(adapter);
    }

    public void setOnEventsCountChangedListener(OnEventsCountChangedListener listener) {
        eventsCountChangedListener = listener;
    }

    public void setOnEventItemClickListener(OnEventItemClickListener listener) {
        eventItemClickListener = listener;
    }

    /**
     * Delegates to the adapter, so setEvents must have been called first; before that the adapter
     * field is null.
     */
    public int getCount() {
        return adapter.getCount();
    }

    /**
     * Non-static inner adapter, so its rows can reach the view's listeners and adapter field.
     */
    public class CheckedEventsPopupAdapter extends BaseAdapter {
        private final List<PopupEventEntity> events;

        /**
         * Constructor
         *
         * @param events list of {@link PopupEventEntity} items, displayed in this adapter
         */
        CheckedEventsPopupAdapter(List<PopupEventEntity> events) {
            // Stores the caller's list reference rather than a copy, which is why removals show up
            // in the caller's list.
            this.events = events;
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
        public View getView(final int position, View convertView, ViewGroup parent) {
            final View result = UIUtils.inflateUsingConvertView(parent.getContext(), convertView, R.layout
                .item_popup_checked_event);

            // A recycled view already carries its ViewHolder in the tag. Only a freshly inflated
            // one needs a new holder, so the view lookups run once per row view.
            if (result.getTag() == null) {
                result.setTag(new ViewHolder(result));
            }
            ((ViewHolder) result.getTag()).bind(events.get(position), position);
            return result;
        }

        /**
         * holder class for item view caching in the listview
         */
        private class ViewHolder {

            private View v;
            private TextView firstLine;
            private TextView secondLine;
            private FrameLayout leftPopup;
            private ImageView cacheIndicator;
            private View removeButton;
            private int mMetricColor;
            private DateFormat mDateFormat;


            /**
             * Constructor
             *
             * @param v event {@link View}
             */
            ViewHolder(View v) {
                firstLine = (TextView) v.findViewById(R.id.firstLine);
                secondLine = (TextView) v.findViewById(R.id.secondLine);
                leftPopup = (FrameLayout) v.findViewById(R.id.left);
                cacheIndicator = (ImageView) v.findViewById(R.id.cacheIndicator);
                removeButton = v.findViewById(R.id.removeButton);
                this.v = v;
                // The time format and metric colour are read once per holder and reused for every
                // bind of this row.
                mDateFormat = TimeUtils.getDeviceDefaultTimeFormat(v.getContext(), true);
                mMetricColor = v.getContext().getResources().getColor(R.color.metric_color);
            }

            /**
             * Populate event data to {@link View} items
             *
             * @param eventEntity event item, whose data is populated to {@link View} items
             */
            void bind(final PopupEventEntity eventEntity, final int position) {

                // Both ends of the event are formatted with the same format, colour and numeric
                // arguments and joined as "start - end" on the first line.
                final Spanned start = UnitEventsUtils.getFormattedEventTime(eventEntity.getEvent().from.t, mDateFormat,
                    mMetricColor, 15, 8);
                final Spanned end = UnitEventsUtils.getFormattedEventTime(eventEntity.getEvent().to.t, mDateFormat,
                    mMetricColor, 15, 8);
                firstLine.setText(TextUtils.concat(start, " - ", end));

                final String formattedValue = eventEntity.getEvent().getFormattedValue();
                // The second line is hidden when the formatted value is null or empty. Its left
                // icon comes from TYPE_TO_DRAWABLE by the entity's metric type, with 0 passed when
                // the type has no entry.
                final boolean shouldShow = !TextUtils.isEmpty(formattedValue);

                UIUtils.setVisibility(shouldShow, secondLine);
                final String type = eventEntity.getMetricType();
                final int res = TimelineUtils.TYPE_TO_DRAWABLE.containsKey(type) ? TimelineUtils.TYPE_TO_DRAWABLE.get(
                    type) : 0;
                UIUtils.setTextViewDrawable(secondLine, res, 0, 0, 0);

                secondLine.setText(formattedValue);

                final int timelineState = eventEntity.getEvent().timelineState;

                // A zero tone colour is replaced by the entity's base colour and stored back on
                // the entity, so later binds and other readers see the fallback too.
                if(eventEntity.getToneColor() == 0){
                    eventEntity.setToneColor(eventEntity.getColor());
                }

                Drawable indicator = getIndicator(timelineState, eventEntity.getToneColor());

                // States -2 and -3 are shown as a numbered marker bitmap
                if (timelineState == Event.ST_FILLED || timelineState == Event.ST_THEFT) {
                    Bitmap bitmap = MapboxUtils.getTimelineMarkerBitmap(indicator,
                        String.valueOf(eventEntity.getMarkerIndex()), 1f);
                    cacheIndicator.setImageBitmap(bitmap);

                } else {
                    cacheIndicator.setImageDrawable(indicator);
                }
                // Every row here shows its indicator, whereas TimelinePopupAdapter shows it only
                // for checked events.
                UIUtils.setVisibility(true, cacheIndicator);

                // The listener is set again on every bind because row views are recycled. It
                // removes the entity at the captured position and reports it with zeroCount false,
                // then refreshes the list.
                removeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        final PopupEventEntity removedEntity = CheckedEventsPopupAdapter.this.events.get(position);
                        CheckedEventsPopupAdapter.this.events.remove(position);
                        if (eventsCountChangedListener != null) {
                            eventsCountChangedListener.onCountChanged(false, removedEntity);
                        }
                        CheckedEventsPopupAdapter.this.notifyDataSetChanged();
                    }
                });

                // On a whole-row tap, the entity is looked up again by position in the adapter's
                // list at tap time.
                v.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(eventItemClickListener != null){
                            eventItemClickListener.onEventItemClick(adapter.events.get(position), position);
                        }
                    }
                });

            }

            /**
             * @param timelineState event timeline state
             * @return necessary indicator {@link Drawable}
             */
            private Drawable getIndicator(int timelineState, int toneColor) {
                // Filled and theft states get the vector marker drawable; every other state gets
                // the round item circle. Both are tinted with toneColor, and bind turns the marker
                // into a numbered bitmap.
                Drawable drawable;

                if (timelineState == Event.ST_FILLED || timelineState == Event.ST_THEFT) {
                    Drawable markerDrawable = VectorDrawableCompat.create(getContext()
                        .getResources(), R.drawable.ic_timeline_marker, null);
                    drawable = UIUtils.tintColorMutate(markerDrawable, toneColor);
                } else {
                    Drawable circleDrawable = getContext().getResources()
                        .getDrawable(R.drawable.timeline_popup_item_circle);
                    drawable = UIUtils.tintColorMutate(circleDrawable, toneColor);
                }
                return drawable;
            }

        }
    }
}

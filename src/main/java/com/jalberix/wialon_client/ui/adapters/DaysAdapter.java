/*
 * Feeds a spinner whose items are day counts, showing each as a past date produced by
 * TimeUtils.getDayInPast and formatted with the device's default date format. Rows reuse views
 * through a holder kept in the view tag, and item ids come from the integer values, so they are
 * reported as stable.
 */
package com.jalberix.wialon_client.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.jalberix.wialon_client.utils.TimeUtils;

import java.text.DateFormat;
import java.util.List;

/**
 * Adapter class for Days preference spinner
 */
public class DaysAdapter extends ArrayAdapter<Integer> {
    /**
     * Static, so getView in every instance of this adapter takes the same lock.
     */
    private static Object mDaysAdapterMonitor = new Object();

    private LayoutInflater mInflater;
    private int mResource;
    private int mTextResId;
    private DateFormat mDateFormat;

    public DaysAdapter(Context context, int resource, int textResourceId,
            List<Integer> objects) {
        super(context, resource, textResourceId, objects);

        mInflater = LayoutInflater.from(context);
        mResource = resource;
        mTextResId = textResourceId;
        mDateFormat = TimeUtils.getDeviceDefaultDateFormat(context);
    }

    @Override
    public long getItemId(int position) {
        // Integer.hashCode returns the value itself, so the day count 7 gets id 7; two equal
        // counts would share an id.
        return getItem(position).hashCode();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        synchronized (mDaysAdapterMonitor) {
            View view;
            DaysViewHolder holder;

            if (convertView == null) {
                view = mInflater.inflate(mResource, parent, false);

                holder = new DaysViewHolder();
                holder.textView = (TextView) view.findViewById(mTextResId);
                view.setTag(holder);
            } else {
                view = convertView;
                holder = (DaysViewHolder) view.getTag();
            }

            holder.textView.setText(
                    TimeUtils.getDayInPast(
                            getItem(position),
                            mDateFormat
                    )
            );

            return view;
        }
    }

    @Override
    public boolean hasStableIds() {
        // True because ids come from item values rather than positions.
        return true;
    }

    @Override
    public int getViewTypeCount() {
        // A single view type lets the list reuse any row view for any position.
        return 1;
    }
}

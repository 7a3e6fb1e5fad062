/*
 * Builds the sliding menu from two parallel resource arrays of names and icons, then appends a
 * feedback item, a help item when a help URL is configured, and possibly a custom item, recording
 * the index of each. An icon entry is either a string resource shown as text in a TextView, or the
 * dashboard drawable, which is shown in an ImageView instead. The unread notification count is
 * read from NotificationsDbHelper for the current user and shown as a badge on position 2.
 */
package com.jalberix.wialon_client.ui.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalberix.wialon_client.BuildConfig;
import com.jalberix.wialon_client.R;
import com.jalberix.wialon_client.db.NotificationsDbHelper;
import com.jalberix.wialon_client.utils.PushUtils;
import com.wialon.core.Session;
import com.wialon.item.User;

import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Adapter class for sliding menu
 */
public class SlidingMenuAdapter extends BaseAdapter {
    private Context mContext;
    /**
     * mNames and mIcons are parallel arrays; addMenuItem grows both by one, so their lengths stay
     * equal.
     */
    private String[] mNames;
    private int[] mIcons;
    private long mNotificationsCount = 0;
    private int mDashboardIndex = -1;
    private int mFeedBackIndex = -1;
    private int mHelpIndex = -1;
    /**
     * Each index stays -1 when its item is not added.
     */
    private int mCustomItemIndex = -1;

    private static final class ViewHolder {
        TextView name;
        TextView icon;
        TextView count;
        ImageView iconIv;
    }

    public SlidingMenuAdapter(Context context) {
        mContext = context;

        Resources res = mContext.getResources();
        mNames = res.getStringArray(R.array.sliding_menu_names);
        // Icon ids are read into an int array so the TypedArray can be recycled right away; a
        // missing entry yields 0.
        TypedArray icons = res.obtainTypedArray(R.array.sliding_menu_icons);
        // Sized from the names array so both arrays start parallel.
        mIcons = new int[mNames.length];

        for (int i = 0; i < mIcons.length; i++) {
            mIcons[i] = icons.getResourceId(i, 0);
        }

        icons.recycle();

        mFeedBackIndex = addMenuItem(mContext.getString(R.string.feedback), R.string.icon_feedback);
        // The help item is added only when the build config defines a help URL.
        if (BuildConfig.HELP_URL != null) {
            mHelpIndex = addMenuItem(mContext.getString(R.string.help), R.string.icon_help);
        }

        try {
            JSONObject jsonObject = new JSONObject("");
            if (jsonObject.has("name")) {
                if (jsonObject.optString("name") != null) {
                    // The custom item uses the dashboard drawable, which getView detects to show
                    // it as an image.
                    mCustomItemIndex = addMenuItem(
                            jsonObject.getString("name"),
                            R.drawable.side_menu_dashboard);
                }
            }
        } catch (JSONException exception) {
            exception.printStackTrace();
        }

        refreshNotificationCount();
    }

    /**
     * @return index of custom menu item
     */
    public int getCustomItemIndex() {
        return mCustomItemIndex;
    }

    /**
     * @return index of dashboard menu item
     */
    public int getDashboardIndex() {
        return mDashboardIndex;
    }

    /**
     * @return index of feedback menu item
     */
    public int getFeedBackIndex() {
        return mFeedBackIndex;
    }

    /**
     * @return index of help menu item
     */
    public int getHelpIndex() {
        return mHelpIndex;
    }

    /**
     * Add menu item to the end of items list.
     *
     * @param name - caption of item
     * @param icon - resource id of icon for the item
     * @return position of item in items list
     */
    private int addMenuItem(String name, int icon) {
        // Each call copies both arrays one element longer, which is fine for the few items added
        // in the constructor.
        mNames = Arrays.copyOf(mNames, mNames.length + 1);
        mNames[mNames.length - 1] = name;

        mIcons = Arrays.copyOf(mIcons, mIcons.length + 1);
        mIcons[mIcons.length - 1] = icon;

        // Returns the new last index, e.g. 6 resource items put feedback at index 6 and help at 7.
        return mNames.length - 1;
    }

    /**
     * Update value of unread notifications counter
     */
    public void refreshNotificationCount() {
        // With no current user the count and view are left unchanged.
        User user = Session.getInstance().getCurrUser();
        if (null != user) {
            mNotificationsCount = NotificationsDbHelper
                    .getInstance(mContext).getUnreadNotificationsCount(
                        PushUtils.getCurrentServerHashCode(),
                    user.getId());

            notifyDataSetChanged();
        }
    }

    @Override
    public int getCount() {
        return mNames.length;
    }

    @Override
    public String getItem(int position) {
        return mNames[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        ViewHolder holder;

        if (convertView == null) {
            view = LayoutInflater.from(mContext)
                    .inflate(R.layout.item_sliding_menu, null);
            holder = new ViewHolder();
            holder.name = (TextView) view.findViewById(R.id.name);
            holder.icon = (TextView) view.findViewById(R.id.icon);
            holder.count = (TextView) view.findViewById(R.id.count);
            holder.iconIv = (ImageView) view.findViewById(R.id.icon_iv);
            view.setTag(holder);
        } else {
            view = convertView;
            holder = (ViewHolder) view.getTag();
        }

        holder.name.setText(getItem(position));

        // An icon equal to the dashboard drawable is shown as an image; any other value is treated
        // as a string resource id and set as text.
        if (mIcons[position] == R.drawable.side_menu_dashboard) {
            holder.iconIv.setVisibility(View.VISIBLE);
            holder.icon.setVisibility(View.GONE);
            holder.iconIv.setBackgroundResource(R.drawable.side_menu_dashboard);
        } else {
            holder.icon.setText(mIcons[position]);
            holder.icon.setVisibility(View.VISIBLE);
            holder.iconIv.setVisibility(View.GONE);
        }

        // The badge appears only at position 2 and is capped, e.g. 150 unread shows "99+".
        if (position == 2 && mNotificationsCount != 0) {
            holder.count.setVisibility(View.VISIBLE);
            holder.count.setText(mNotificationsCount > 99 ? "99+" : String.valueOf(mNotificationsCount));
        } else {
            holder.count.setVisibility(View.GONE);
        }

        return view;
    }

}

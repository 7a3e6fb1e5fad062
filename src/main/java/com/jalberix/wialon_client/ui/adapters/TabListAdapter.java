/*
 * Supplies the tab list for the notifications screen, always starting with a synthetic "all" item
 * whose id is -1 and whose name depends on the display mode. setDisplayMode rebuilds the list with
 * only that item, and setItems puts it back in front of the given items. TabListItem equality
 * compares ids only, and getPosition relies on that to find a tab.
 */
package com.jalberix.wialon_client.ui.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.jalberix.wialon_client.R;
import com.jalberix.wialon_client.ui.fragments.NotificationsFragment;
import com.jalberix.wialon_client.utils.UIUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Adapter class for Tabs list
 */
public class TabListAdapter extends BaseAdapter {
    /**
     * Id of the synthetic first item; isFirstItem(TabListItem) compares against it.
     */
    private static final long ALL_ITEMS_ID = -1;

    private final List<TabListItem> items = new ArrayList<TabListItem>();

    private NotificationsFragment.DisplayMode displayMode;
    private Context context;
    private final int mScreenWidth;
    private final int mPaddingSize;

    public TabListAdapter(Context context) {
        this(context, NotificationsFragment.DisplayMode.UNIT);
    }

    public TabListAdapter(Context context, NotificationsFragment.DisplayMode displayMode) {
        this.context = context;

        // Builds the first item, so the context field must already be set.
        setDisplayMode(displayMode);

        mScreenWidth = context.getResources().getDisplayMetrics().widthPixels;
        mPaddingSize = 0;

    }

    public void setDisplayMode(NotificationsFragment.DisplayMode displayMode) {
        this.displayMode = displayMode;
        // Drops every other item, leaving only the "all" item for the new mode, without notifying
        // the list.
        this.items.clear();

        addFirstItem();
    }

    public void setItems(List<TabListItem> items) {
        this.items.clear();
        addFirstItem();
        // Given items follow the "all" item at position 0; any of them with id -1 would also count
        // as first for isFirstItem.
        this.items.addAll(items);

        notifyDataSetChanged();
    }

    public TabListItem getFirstItem() {
        return items.get(0);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they change when items are replaced.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = UIUtils.inflateUsingConvertView(context, convertView, R.layout.item_unit_at_notification);

        ((TextView) view.findViewById(R.id.unit_name)).setText(items.get(position).name);

        return view;
    }

    public int getPosition(TabListItem item) {
        // Matching is by id through TabListItem.equals, so any item with id -1 is found at
        // position 0.
        for (int i = 0; i < items.size(); ++i) {
            if (items.get(i).equals(item)) {
                return i;
            }
        }

        return -1;
    }

    public boolean isFirstItem(TabListItem item) {
        return item.getId() == ALL_ITEMS_ID;
    }

    private boolean isLastItem(int position) {
        return (this.getCount() > 1) && ((position + 1) == this.getCount());
    }

    private void addFirstItem() {
        this.items.add(new TabListItem(ALL_ITEMS_ID, context.getString(getAllItemsNameResource())));
    }

    private int getAllItemsNameResource() {
        switch (displayMode) {
            case UNIT:
                return R.string.all_units;

            case NOTIFICATION:
                return R.string.all_notifications;

            default:
                // Only UNIT and NOTIFICATION are handled; any other mode throws.
                throw new IllegalArgumentException(String.format("No such display mode. [displayMode=%s]", displayMode));
        }
    }

    private boolean isFirstItem(int position) {
        return position == 0;
    }

    public static class TabListItem implements Serializable {
        private long id;
        private String name;

        public TabListItem(long id) {
            this.id = id;
        }

        public TabListItem(String name) {
            this.name = name;
            // Maps the name's hash h to -h-1, e.g. h 5 gives id -6, so non-negative hashes become
            // negative ids.
            this.id = name.hashCode() * -1 - 1;
        }

        public TabListItem(long id, String name) {
            this.id = id;
            this.name = name;
        }

        public void setId(long id) {
            this.id = id;
        }

        public void setName(String name) {
            this.name = name;
        }

        public long getId() {
            return this.id;
        }

        public String getName() {
            return this.name;
        }

        @Override
        public boolean equals(Object o) {
            if (o instanceof TabListItem) {
                // Names are ignored: two items with the same id are equal.
                return this.id == ((TabListItem) o).id;
            }

            // Objects of other types fall back to Object.equals, which compares identity.
            return super.equals(o);
        }
    }

}

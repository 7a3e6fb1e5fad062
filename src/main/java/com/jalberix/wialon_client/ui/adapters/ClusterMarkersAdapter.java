/*
 * Turns a list of item ids into a list of units for display when a map cluster is tapped. Each id
 * is looked up in the shared Session, only results that are Unit instances are kept, and the units
 * are sorted by name ignoring case. Each row shows a unit's name and its icon, which Picasso loads
 * at a size of 60 density-independent pixels.
 */
package com.jalberix.wialon_client.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalberix.wialon_client.R;
import com.squareup.picasso.Picasso;
import com.wialon.core.Session;
import com.wialon.item.Item;
import com.wialon.item.Unit;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Adapter class for showing clustered units list on the map
 * when clusters has tapped.
 *
 */
public class ClusterMarkersAdapter extends BaseAdapter {

    private Context mContext;
    private List<Unit> mUnits;
    /**
     * Filled in the order of the input keys and never sorted, so its indices need not match the
     * rows of mUnits after sorting.
     */
    private List<Long> mUnitsIds;
    private int mImageSize;

    public ClusterMarkersAdapter(Context context, List<Long> keys) {
        mContext = context;
        mUnits = new ArrayList<Unit>();
        this.mUnitsIds = new ArrayList<Long>();

        if (keys != null) {
            for (int i = 0; i < keys.size(); i++) {

                // Ids unknown to the session, or items that are not units, are skipped silently,
                // so getCount can be smaller than keys.size().
                Item item = Session.getInstance().getItem(keys.get(i));

                if (item != null && item instanceof Unit) {
                    mUnits.add((Unit) item);
                    mUnitsIds.add(item.getId());
                }
            }
            // Only mUnits is sorted; a null key list leaves both lists empty.
            Collections.sort(mUnits, new Comparator<Unit>() {
                @Override
                public int compare(Unit a, Unit b) {
                    return String.CASE_INSENSITIVE_ORDER.compare(a.getName(), b.getName());
                }
            });
        }

        // 60 dp converted to pixels, e.g. density 2.0 gives 120; the same size is passed to
        // getIconUrl for each row.
        mImageSize = (int) (mContext.getResources().getDisplayMetrics().density * 60);
    }

    public List<Long> getUnitsIds() {
        return mUnitsIds;
    }

    @Override
    public int getCount() {
        return mUnits.size();
    }

    @Override
    public Object getItem(int position) {
        return mUnits.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Uses the unit's own id, so the id stays tied to the unit after sorting.
        return mUnits.get(position).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(
                    R.layout.item_cluster_list,
                    null);

            holder = new ViewHolder();
            holder.name = (TextView) convertView
                    .findViewById(R.id.unit_name);
            holder.icon = (ImageView) convertView
                    .findViewById(R.id.unit_icon);
            // The holder is stored in the tag, so recycled rows skip the findViewById lookups.
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.name.setText(((Unit) getItem(position)).getName());
        Picasso.with(mContext)
                    .load(((Unit) getItem(position)).getIconUrl(mImageSize))
                    .into(holder.icon);

        return convertView;
    }

    final class ViewHolder {
        TextView name;
        ImageView icon;
    }

}

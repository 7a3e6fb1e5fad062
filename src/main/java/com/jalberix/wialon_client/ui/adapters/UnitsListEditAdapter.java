/*
 * Shows units as checkable rows for editing a selection, keeping each unit's checked flag in the
 * map passed in, which the adapter writes to directly. The constructor puts selected units first,
 * each part sorted by the UnitsFragment name comparator, and stores that order as mOriginalUnits.
 * The filter narrows this list into mUnits by a case-insensitive name substring match. Checking
 * and unchecking act only on units in the current mUnits, and isEnabledItems blocks selectAll and
 * the plain deselect and disables the rows. clear() empties and drops the lists and the map, after
 * which getCount returns 0.
 */
package com.jalberix.wialon_client.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalberix.wialon_client.R;
import com.jalberix.wialon_client.ui.fragments.UnitsFragment;
import com.jalberix.wialon_client.ui.views.CheckableLinearLayout;
import com.squareup.picasso.Picasso;
import com.wialon.item.Unit;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class UnitsListEditAdapter extends BaseAdapter implements Filterable {

    private boolean isEnabledItems = true;

    public UnitsListEditAdapter(Context context, Map<Unit, Boolean> items) {
        this.mContext = context;
        mUnitsStates = items;

        // Icon size is 60dp in pixels; at density 2.0 this is 120, passed to getIconUrl.
        mImageSize = (int) (context.getResources().getDisplayMetrics().density * 60);

        // Selected units go first, each part sorted by name
        List<Unit> units = new ArrayList<>(mUnitsStates.keySet());
        List<Unit> sortedSelectedUnits = new ArrayList<>();
        List<Unit> sortedUnSelectedUnits = new ArrayList<>();
        for (Unit unit : units) {
            if (mUnitsStates.get(unit))
                sortedSelectedUnits.add(unit);
            else sortedUnSelectedUnits.add(unit);
        }

        if (sortedSelectedUnits.size() > 0)
            Collections.sort(sortedSelectedUnits, UnitsFragment.unitNameComparator);
        if (sortedUnSelectedUnits.size() > 0)
            Collections.sort(sortedUnSelectedUnits, UnitsFragment.unitNameComparator);

        mOriginalUnits = new ArrayList<>(sortedSelectedUnits);
        mOriginalUnits.addAll(sortedUnSelectedUnits);

        // Starts as the very same list object as mOriginalUnits; an empty filter constraint
        // restores that object.
        mUnits = mOriginalUnits;
    }

    private Map<Unit, Boolean> mUnitsStates;
    private List<Unit> mUnits, mOriginalUnits;

    private Context mContext;
    private int mImageSize;

    /**
     * The state map is the caller's instance, so clearing it here empties it for the caller as
     * well.
     */
    public void clear(){
        if (mUnits != null){
            mUnits.clear();
            mUnits = null;
        }

        if (mOriginalUnits != null){
            mOriginalUnits.clear();
            mOriginalUnits = null;
        }

        if (mUnitsStates != null){
            mUnitsStates.clear();
            mUnitsStates = null;
        }
    }

    public Map<Unit, Boolean> getUnitsStates(){
        return mUnitsStates;
    }

    public void setItemChecked(int position, boolean isChecked){
        // The position refers to the current filtered list, not to the original order.
        mUnitsStates.put(getItem(position), isChecked);
        notifyDataSetChanged();
    }

    public void setItemsChecked(List<Long> unitsIds, boolean isChecked){
        Unit unit;
        // For each id, the first matching unit in the filtered list is updated; ids not present
        // there are ignored.
        for (Long id : unitsIds){
            for (Unit u : mUnits){
                if (u.getId().equals(id)){
                    unit = u;
                    mUnitsStates.put(unit, isChecked);
                    break;
                }
            }
        }

        notifyDataSetChanged();
    }

    public void setEnabledItems(boolean enabled){
        this.isEnabledItems = enabled;
    }

    public void selectAll() {
        if (!isEnabledItems || mUnits == null || mUnitsStates == null) return;

        for (Unit unit : mUnits)
            mUnitsStates.put(unit, true);
        notifyDataSetChanged();
    }

    public void deselect(boolean deepAll) {
        // Because && binds before ||, passing deepAll true deselects even while items are
        // disabled; both variants still return early once clear() has run.
        if (!isEnabledItems && !deepAll || mUnits == null || mUnitsStates == null) return;

        for (Unit unit : mUnits)
            mUnitsStates.put(unit, false);
        notifyDataSetChanged();
    }

    public void deselect() {
        deselect(false);
    }


    @Override
    public int getCount() {
        return mUnits == null ? 0 : mUnits.size();
    }

    @Override
    public Unit getItem(int position) {
        return mUnits.get(position);
    }

    @Override
    public long getItemId(int position) {
        return mUnits.get(position).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_units_list_edit, null);
            holder = new ViewHolder();
            holder.container = (CheckableLinearLayout) convertView.findViewById(R.id.container);
            holder.name = (TextView) convertView.findViewById(R.id.name);
            holder.icon = (ImageView) convertView.findViewById(R.id.icon);
            holder.selectionState = (TextView) convertView.findViewById(R.id.selection_state);
            convertView.setTag(holder);
        } else
            holder = (ViewHolder)convertView.getTag();


        Unit unit = getItem(position);

        if (unit != null) {
            holder.name.setText(unit.getName());
            // The same flag drives both the checked state of the container and the icon text shown
            // in selectionState.
            boolean isSelected = mUnitsStates.get(unit);
            holder.container.setChecked(isSelected);
            holder.selectionState.setText(isSelected ? R.string.icon_unit_selected : R.string.icon_unit_not_selected);
            Picasso.with(mContext).load(unit.getIconUrl(mImageSize)).into(holder.icon);
        }

        // Set on every bind so recycled rows follow the current enabled flag.
        holder.container.setEnabled(isEnabledItems);

        return convertView;
    }

    @Override
    public Filter getFilter() {
        return filter;
    }

    /**
     * Matching lowercases both the name and the constraint, so "tr" matches "Truck 1"; a null or
     * empty constraint returns mOriginalUnits itself rather than a copy.
     */
    private Filter filter = new Filter() {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults results = new FilterResults();

            if (constraint == null || constraint.length() == 0) {
                results.values = mOriginalUnits;
                results.count = mOriginalUnits.size();
            }else{
                final List<Unit> filtered = new ArrayList<>();
                for (final Unit unit : mOriginalUnits){
                    if (unit.getName().toLowerCase().contains(constraint.toString().toLowerCase()))
                        filtered.add(unit);
                }

                results.values = filtered;
                results.count = filtered.size();
            }

            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Only the visible list is swapped; checked flags stay in the map, so units hidden by
            // the filter keep their state.
            mUnits = (List<Unit>) results.values;
            notifyDataSetChanged();
        }
    };

    private static final class ViewHolder {
        CheckableLinearLayout container;
        ImageView icon;
        TextView name;
        TextView selectionState;
    }
}

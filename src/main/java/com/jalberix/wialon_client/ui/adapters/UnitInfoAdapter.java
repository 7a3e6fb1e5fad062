/*
 * Feeds an animated expandable list with rows built from Group and Child objects. A Group without
 * a child list is "simple" and renders as a plain title and summary row with no arrow. A Group
 * created with a list renders as an uppercase header whose arrow follows the expanded state, and
 * its children are drawn by getRealChildView. Both row kinds inflate the same layout and reuse it
 * through a ViewHolder stored in the view tag. Divider margins depend on what follows the row, and
 * linkified summaries are built into spans once and cached by their text.
 */
package com.jalberix.wialon_client.ui.adapters;

import android.content.Context;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.jalberix.wialon_client.R;
import com.jalberix.wialon_client.ui.views.AnimatedExpandableListView;
import com.jalberix.wialon_client.ui.views.utils.ColoredURLSpan;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UnitInfoAdapter extends AnimatedExpandableListView.AnimatedExpandableListAdapter {

    private Context mContext;
    private List<Group> mData;
    private int mPadding;
    /**
     * Keyed by summary text, so children with identical summaries share one cached Spannable, and
     * a changed summary produces a fresh entry while the old one stays in the map.
     */
    private Map<String, Spannable> linkifyCache = new HashMap<>();

    public UnitInfoAdapter(Context context, List<Group> data) {
        this.mContext = context;
        this.mData = data;
        // Resolved once to pixels; children use twice this value as left padding so they sit
        // indented under their header.
        mPadding = (int) mContext.getResources().getDimension(R.dimen.unit_info_item_padding);
    }

    @Override
    public View getRealChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_unit_info_list, null);
            holder = new ViewHolder();
            holder.title = (TextView) convertView.findViewById(R.id.title);
            holder.summary = (TextView) convertView.findViewById(R.id.summary);
            holder.divider = convertView.findViewById(R.id.divider);
            holder.container = convertView.findViewById(R.id.info_container);

            convertView.setTag(holder);
        } else
            holder = (ViewHolder) convertView.getTag();

        Child child = getChild(groupPosition, childPosition);

        // With a padding of 8px a child gets 16px on the left and 8px on the other sides.
        holder.container.setPadding(mPadding * 2, mPadding, mPadding, mPadding);

        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) holder.divider.getLayoutParams();
        // Dividers between children of one group are inset by the padding on both sides, and the
        // last child's divider runs full width to close the group; for three children, positions 0
        // and 1 are inset and position 2 is not.
        if (childPosition + 1 < getRealChildrenCount(groupPosition)) {
            params.leftMargin = params.rightMargin = mPadding;
        } else {
            params.rightMargin = 0;
            params.leftMargin = 0;
        }

        holder.title.setText(child.getTitle());
        prepareText(holder.summary, child);

        return convertView;
    }

    private void prepareText(TextView textView, Child child){
        // Non-linkified summaries are shown as a plain span copy; on a cache hit this fresh copy
        // is replaced by the cached Spannable.
        Spannable str = new SpannableString(child.getSummary());
        if (child.isLinkify()) {
            if (!linkifyCache.containsKey(child.getSummary())) {
                // On a cache miss all link patterns are detected, then the first URL span is
                // recoloured before the result is stored.
                Linkify.addLinks(str, Linkify.ALL);
                replaceUrlSpan(str);
                linkifyCache.put(child.getSummary(), str);
            }else{
                str = linkifyCache.get(child.getSummary());
            }
            textView.setClickable(false);
        }

        textView.setText(str);
    }

    /**
     * Only the first URLSpan found is swapped for a ColoredURLSpan with the same URL and range;
     * any further URL spans keep the default URLSpan.
     */
    private void replaceUrlSpan(Spannable str) {
        URLSpan spans[] = str.getSpans(0, str.length(), URLSpan.class);
        if (spans.length > 0) {
            URLSpan span = spans[0];
            int start = str.getSpanStart(span);
            int end = str.getSpanEnd(span);
            str.removeSpan(span);
            str.setSpan(new ColoredURLSpan(span.getURL()), start, end, 0);
        }
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_unit_info_list, null);
            holder = new ViewHolder();
            holder.title = (TextView) convertView.findViewById(R.id.title);
            holder.summary = (TextView) convertView.findViewById(R.id.summary);
            holder.divider = convertView.findViewById(R.id.divider);
            holder.expandableArrow = (ImageView) convertView.findViewById(R.id.expandable_arrow);

            convertView.setTag(holder);
        } else
            holder = (ViewHolder) convertView.getTag();

        Group group = getGroup(groupPosition);
        // Null for the last group, because getGroup returns null past the end; it is only used to
        // decide the divider margins below.
        Group next = getGroup(groupPosition + 1);

        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) holder.divider.getLayoutParams();
        // Simple groups look like ordinary info rows: inset divider, normal-case coloured title,
        // visible summary and no arrow.
        if (group.isSimple()) {
            params.leftMargin = params.rightMargin = mPadding;
            holder.title.setAllCaps(false);
            holder.title.setTextColor(mContext.getResources().getColor(R.color.info_title_text));
            holder.summary.setText(group.getSummary());
            holder.summary.setVisibility(View.VISIBLE);
            holder.expandableArrow.setVisibility(View.GONE);
        } else {
            params.rightMargin = 0;
            params.leftMargin = 0;
            holder.title.setAllCaps(true);
            holder.title.setTextColor(Color.BLACK);
            holder.summary.setVisibility(View.GONE);
            holder.expandableArrow.setVisibility(View.VISIBLE);
            // A header with no children gets resource 0, which clears the arrow image.
            if (group.getChildCount() > 0) {
                if (isExpanded)
                    holder.expandableArrow.setImageResource(R.drawable.up_arrow);
                else
                    holder.expandableArrow.setImageResource(R.drawable.down_arrow);
            } else
                holder.expandableArrow.setImageResource(0);

            // Copies the expansion state reported by the list onto the group so other code can
            // read it through isExpanded.
            group.setExpanded(isExpanded);
        }

        // A divider placed before a header always spans the full width; a simple group followed by
        // a header gets its inset margins from above reset to 0 here.
        if (next != null && !next.isSimple()) {
            params.rightMargin = 0;
            params.leftMargin = 0;
        }

        holder.title.setText(group.getTitle());

        return convertView;
    }

    @Override
    public int getRealChildrenCount(int groupPosition) {
        // Simple groups report 0 children, so the list never asks for child rows under them.
        return getGroup(groupPosition).getChildCount();
    }

    @Override
    public int getGroupCount() {
        return mData.size();
    }

    @Override
    public Group getGroup(int groupPosition) {
        // Indexes past the end yield null rather than an exception, which getGroupView relies on
        // when it looks one group ahead.
        if (groupPosition < mData.size())
            return mData.get(groupPosition);

        return null;
    }

    @Override
    public Child getChild(int groupPosition, int childPosition) {
        // Null when either the group or the child index is past its end.
        if (groupPosition < mData.size() && childPosition < mData.get(groupPosition).getChildCount())
            return mData.get(groupPosition).getChild(childPosition);

        return null;
    }

    @Override
    public long getGroupId(int groupPosition) {
        Group group = getGroup(groupPosition);

        // Missing entries report -1 as their id.
        return group == null ? -1 : group.getId();
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        Child child = getChild(groupPosition, childPosition);

        return child == null ? -1 : child.getId();
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    /**
     * Child rows fill container, group rows fill expandableArrow; the field the other row type
     * does not fill stays null.
     */
    private static final class ViewHolder {
        View container;
        TextView title;
        TextView summary;
        ImageView expandableArrow;
        View divider;
        int holderId;
    }

    /**
     * Data for one info row: id, title and summary, plus optional metric, type and JSON custom
     * data, and a pos used as the ordering key in Group.updateChildren.
     */
    public static class Child {

        /**
         * Ordering key for Group.updateChildren's sort; defaults to 0 until setPos is called.
         */
        private int pos;
        protected long mId;
        protected String mTitle, mSummary;
        protected boolean isLinkify;
        protected String mMetric;
        protected String mType;
        protected JsonObject mCustomData;

        /**
         * The three-argument constructor leaves isLinkify false, so only this constructor can
         * enable link detection.
         */
        public Child(long id, String title, String summary, boolean isLinkify) {
            this.mId = id;
            this.mSummary = summary;
            this.mTitle = title;
            this.isLinkify = isLinkify;
        }

        public Child(long id, String title, String summary) {
            this.mId = id;
            this.mTitle = title;
            this.mSummary = summary;
        }

        public boolean isLinkify() {
            return isLinkify;
        }

        public String getTitle() {
            return mTitle;
        }

        public void setTitle(String title) {
            this.mTitle = title;
        }

        public String getSummary() {
            return mSummary;
        }

        public void setSummary(String summary) {
            this.mSummary = summary;
        }

        public long getId() {
            return mId;
        }

        public String getMetric() {
            return mMetric;
        }

        public void setMetric(String mMetric) {
            this.mMetric = mMetric;
        }

        public String getType() {
            return mType;
        }

        public void setType(String mType) {
            this.mType = mType;
        }

        public JsonObject getCustomData() {
            return mCustomData;
        }

        public void setCustomData(JsonObject customData) {
            this.mCustomData = customData;
        }

        public int getPos() {
            return pos;
        }

        public void setPos(int pos) {
            this.pos = pos;
        }
    }

    /**
     * A null child list means a simple row; the constructor taking a summary leaves it null, while
     * the one without a summary creates an empty list and so makes a header.
     */
    public static class Group extends Child {
        private boolean mIsExpanded;
        private List<Child> mChilds;

        public Group(long id, String title, String summary) {
            super(id, title, summary);
        }

        public Group(long id, String title) {
            super(id, title, null);
            this.mChilds = new ArrayList<>();
        }

        /**
         * If the current list is null or empty, the given list is adopted as is and left unsorted,
         * which also turns a simple group into a header. Otherwise children are merged by id,
         * replacing in place or appending, and then sorted by pos. Example: existing ids 1 (pos 0)
         * and 2 (pos 1), incoming 2 (pos 1) and 3 (pos 0): 2 is replaced and 3 is appended, and
         * the stable sort gives 1, 3, 2.
         */
        public void updateChildren(List<Child> childs){
            if (mChilds == null || mChilds.isEmpty()){
                mChilds = childs;
            }else{
                for (Child child : childs){
                    int id = getChildIdPosition(child.getId());
                    if (id == -1){
                        mChilds.add(child);
                    }else{
                        mChilds.set(id, child);
                    }
                }

                Collections.sort(mChilds, new Comparator<Child>() {
                    @Override
                    public int compare(Child lhs, Child rhs) {
                        return lhs.getPos() - rhs.getPos();
                    }
                });
            }
        }

        /**
         * Linear scan returning the index of the first child with this id, or -1.
         */
        private int getChildIdPosition(long id){
            for (int i = 0; i < mChilds.size(); i++){
                if (mChilds.get(i).getId() == id)
                    return i;
            }
            return -1;
        }

        public boolean isSimple() {
            return mChilds == null;
        }

        public Child getChild(int index) {
            if (!isSimple())
                return mChilds.get(index);

            return null;
        }

        /**
         * Does nothing for simple groups.
         */
        public void sortChilds(Comparator<Child> comparator) {
            if (mChilds != null)
                Collections.sort(mChilds, comparator);
        }

        public Child getChildById(long childId) {
            if (!isSimple()) {
                for (final Child child : mChilds) {
                    if (child.getId() == childId)
                        return child;
                }
            }

            return null;
        }

        /**
         * Silently ignored for simple groups; a child list is only created by the two-argument
         * constructor or by updateChildren.
         */
        public void addChild(Child child) {
            if (!isSimple())
                mChilds.add(child);
        }

        public int getChildCount() {
            return isSimple() ? 0 : mChilds.size();
        }

        public boolean isExpanded() {
            return mIsExpanded;
        }

        /**
         * Written by getGroupView each time a header row is bound.
         */
        public void setExpanded(boolean isExpand) {
            this.mIsExpanded = isExpand;
        }

    }

}

// Small replacement for it.sephiroth's HListView (hlistview, not served): a horizontal list whose header and footer
// views come before and after the adapter's items, shifting their positions as in ListView.
package it.sephiroth.android.library.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.WrapperListAdapter;

import java.util.ArrayList;
import java.util.List;

public class HListView extends AbsHListView {
    private final List<FixedView> mHeaders = new ArrayList<>();
    private final List<FixedView> mFooters = new ArrayList<>();

    private static final class FixedView {
        final View view;
        final Object data;
        final boolean selectable;

        FixedView(View view, Object data, boolean selectable) {
            this.view = view;
            this.data = data;
            this.selectable = selectable;
        }
    }

    public HListView(Context context) {
        this(context, null);
    }

    public HListView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public HListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void addHeaderView(View v, Object data, boolean isSelectable) {
        mHeaders.add(new FixedView(v, data, isSelectable));
        if (mAdapter != null)
            setAdapter(((FixedViewsAdapter) mAdapter).mAdapter);
    }

    public void addFooterView(View v, Object data, boolean isSelectable) {
        mFooters.add(new FixedView(v, data, isSelectable));
        if (mAdapter != null)
            setAdapter(((FixedViewsAdapter) mAdapter).mAdapter);
    }

    /** The list then shows the header views, the adapter's items and the footer views, in this order. */
    @Override
    public void setAdapter(ListAdapter adapter) {
        // This stub wraps every adapter, even when no header or footer was added, while ListView
        // wraps only when it has a header or footer and otherwise keeps the adapter as given.
        setRawAdapter(adapter == null ? null : new FixedViewsAdapter(adapter));
    }

    private final class FixedViewsAdapter extends BaseAdapter implements WrapperListAdapter {
        final ListAdapter mAdapter;

        FixedViewsAdapter(ListAdapter adapter) {
            mAdapter = adapter;
        }

        @Override
        public void registerDataSetObserver(DataSetObserver observer) {
            mAdapter.registerDataSetObserver(observer);
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
            mAdapter.unregisterDataSetObserver(observer);
        }

        @Override
        public ListAdapter getWrappedAdapter() {
            return mAdapter;
        }

        /** The header or footer at that list position, or null for an adapter item. */
        private FixedView fixed(int position) {
            if (position < mHeaders.size())
                return mHeaders.get(position);
            int footer = position - mHeaders.size() - mAdapter.getCount();
            return footer >= 0 ? mFooters.get(footer) : null;
        }

        @Override
        public int getCount() {
            return mHeaders.size() + mAdapter.getCount() + mFooters.size();
        }

        @Override
        public Object getItem(int position) {
            FixedView fixed = fixed(position);
            return fixed != null ? fixed.data : mAdapter.getItem(position - mHeaders.size());
        }

        @Override
        public long getItemId(int position) {
            return fixed(position) != null ? -1 : mAdapter.getItemId(position - mHeaders.size());
        }

        @Override
        public boolean isEnabled(int position) {
            FixedView fixed = fixed(position);
            return fixed != null ? fixed.selectable : mAdapter.isEnabled(position - mHeaders.size());
        }

        @Override
        public int getViewTypeCount() {
            return mAdapter.getViewTypeCount();
        }

        @Override
        public int getItemViewType(int position) {
            // Headers and footers get IGNORE_ITEM_VIEW_TYPE in this stub, where ListView's header
            // wrapper gives them ITEM_VIEW_TYPE_HEADER_OR_FOOTER.
            return fixed(position) != null ? IGNORE_ITEM_VIEW_TYPE : mAdapter.getItemViewType(position - mHeaders.size());
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            FixedView fixed = fixed(position);
            return fixed != null ? fixed.view : mAdapter.getView(position - mHeaders.size(), convertView, parent);
        }
    }
}

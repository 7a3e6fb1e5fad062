package com.jalberix.wialon_client.ui.views;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.WrapperListAdapter;

/**
 * List view that keeps the header row of the section at the top drawn over the rows while they
 * scroll under it. The next header pushes it up. Rows whose view type the adapter reports as
 * pinned are section headers.
 */
public class PinnedSectionListView extends ListView {

    public interface PinnedSectionListAdapter extends ListAdapter {
        boolean isItemViewTypePinned(int viewType);
    }

    private OnScrollListener mDelegateOnScrollListener;

    private boolean mScrollingEnabled = true;
    private float mDownY;
    private boolean mTouchCancelled;

    /**
     * The pinned copy of a header row, its list position (-1 when none is shown) and how far the
     * next header pushes it up.
     */
    private View mPinnedView;
    private int mPinnedViewType;
    private int mPinnedPosition = -1;
    private int mPinnedOffset;

    private final OnScrollListener mOnScrollListener = new OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            if (mDelegateOnScrollListener != null) {
                mDelegateOnScrollListener.onScrollStateChanged(view, scrollState);
            }
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            if (mDelegateOnScrollListener != null) {
                mDelegateOnScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
            }
            updatePinnedSection(firstVisibleItem, visibleItemCount);
        }
    };

    public PinnedSectionListView(Context context) {
        super(context);
        super.setOnScrollListener(mOnScrollListener);
    }

    public PinnedSectionListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        super.setOnScrollListener(mOnScrollListener);
    }

    public PinnedSectionListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        super.setOnScrollListener(mOnScrollListener);
    }

    @Override
    public void setOnScrollListener(OnScrollListener listener) {
        mDelegateOnScrollListener = listener;
    }

    /**
     * While disabled, drags do not scroll the list; taps still reach the rows.
     */
    public void setScrollingEnabled(boolean enabled) {
        mScrollingEnabled = enabled;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            mDownY = ev.getY();
            mTouchCancelled = false;
        } else if (!mScrollingEnabled && ev.getActionMasked() == MotionEvent.ACTION_MOVE) {
            // A drag past the touch slop is no tap any more, so the list forgets the touch.
            if (!mTouchCancelled && Math.abs(ev.getY() - mDownY) > ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
                MotionEvent cancel = MotionEvent.obtain(ev);
                cancel.setAction(MotionEvent.ACTION_CANCEL);
                super.onTouchEvent(cancel);
                cancel.recycle();
                mTouchCancelled = true;
            }
            return true;
        }
        if (mTouchCancelled) {
            return true;
        }
        return super.onTouchEvent(ev);
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        mPinnedView = null;
        mPinnedPosition = -1;
        super.setAdapter(adapter);
    }

    private boolean isPinned(int position) {
        ListAdapter adapter = getAdapter();
        ListAdapter sectionAdapter = adapter;
        // Header and footer views wrap the adapter; their view type is never a pinned one.
        while (sectionAdapter instanceof WrapperListAdapter) {
            sectionAdapter = ((WrapperListAdapter) sectionAdapter).getWrappedAdapter();
        }
        return sectionAdapter instanceof PinnedSectionListAdapter
                && position >= 0 && position < adapter.getCount()
                && ((PinnedSectionListAdapter) sectionAdapter).isItemViewTypePinned(adapter.getItemViewType(position));
    }

    private void updatePinnedSection(int firstVisibleItem, int visibleItemCount) {
        int section = -1;
        if (visibleItemCount > 0) {
            for (int i = firstVisibleItem; i >= 0; i--) {
                if (isPinned(i)) {
                    section = i;
                    break;
                }
            }
        }
        View firstChild = getChildAt(0);
        // A header that is itself fully in place at the top needs no copy.
        if (section == -1 || firstChild == null
                || (section == firstVisibleItem && firstChild.getTop() >= getPaddingTop())) {
            if (mPinnedPosition != -1) {
                mPinnedPosition = -1;
                invalidate();
            }
            return;
        }

        // Bound again on every scroll, so the copy follows changes of the adapter's data.
        int viewType = getAdapter().getItemViewType(section);
        View recycled = mPinnedView != null && mPinnedViewType == viewType ? mPinnedView : null;
        mPinnedView = getAdapter().getView(section, recycled, this);
        mPinnedViewType = viewType;
        // The copy is never added to the list, so it gets the params a row would get.
        if (mPinnedView.getLayoutParams() == null) {
            mPinnedView.setLayoutParams(generateDefaultLayoutParams());
        }
        mPinnedPosition = section;
        measurePinnedView();

        mPinnedOffset = 0;
        for (int i = firstVisibleItem + 1; i < firstVisibleItem + visibleItemCount; i++) {
            if (isPinned(i)) {
                View next = getChildAt(i - firstVisibleItem);
                int room = next.getTop() - getPaddingTop() - mPinnedView.getHeight();
                if (room < 0) {
                    mPinnedOffset = room;
                }
                break;
            }
        }
        invalidate();
    }

    private void measurePinnedView() {
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        ViewGroup.LayoutParams params = mPinnedView.getLayoutParams();
        int heightSpec;
        if (params != null && params.height > 0) {
            heightSpec = MeasureSpec.makeMeasureSpec(params.height, MeasureSpec.EXACTLY);
        } else {
            heightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        }
        mPinnedView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightSpec);
        mPinnedView.layout(0, 0, mPinnedView.getMeasuredWidth(), mPinnedView.getMeasuredHeight());
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (mPinnedPosition != -1 && mPinnedView != null) {
            int saveCount = canvas.save();
            canvas.clipRect(getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight(), getHeight() - getPaddingBottom());
            canvas.translate(getPaddingLeft(), getPaddingTop() + mPinnedOffset);
            mPinnedView.draw(canvas);
            canvas.restoreToCount(saveCount);
        }
    }
}

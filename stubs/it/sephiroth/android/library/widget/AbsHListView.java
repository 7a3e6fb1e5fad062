// Small replacement for it.sephiroth's AbsHListView (hlistview, not served): lays out only the adapter views that fit,
// left to right, scrolls them by dragging, keeps the single checked item and reports scrolling to its listener.
package it.sephiroth.android.library.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Checkable;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.List;

public abstract class AbsHListView extends AdapterView<ListAdapter> {

    public interface OnScrollListener {
        int SCROLL_STATE_IDLE = 0;
        int SCROLL_STATE_TOUCH_SCROLL = 1;

        void onScrollStateChanged(AbsHListView view, int scrollState);

        void onScroll(AbsHListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount);
    }

    public static class LayoutParams extends ViewGroup.LayoutParams {
        /** The adapter view type of the item shown, so the view is reused only for that type. */
        int viewType;

        public LayoutParams(int width, int height) {
            super(width, height);
        }
    }

    ListAdapter mAdapter;
    private final DataSetObserver mObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            requestLayout();
        }

        @Override
        public void onInvalidated() {
            requestLayout();
        }
    };
    private final GestureDetector mGestureDetector;
    private final List<View> mScrap = new ArrayList<>();
    private int mFirstPosition;
    private int mFirstLeft;
    private boolean mStackFromRight;
    private int mChoiceMode = AbsListView.CHOICE_MODE_NONE;
    private int mCheckedPosition = INVALID_POSITION;
    private Drawable mSelector;
    private OnScrollListener mOnScrollListener;
    private boolean mDragging;
    private int mReportedFirst = -1;
    private int mReportedVisible = -1;
    private int mReportedTotal = -1;

    public AbsHListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                for (int i = 0; i < getChildCount(); i++) {
                    View child = getChildAt(i);
                    if (e.getX() >= child.getLeft() && e.getX() < child.getRight() && mAdapter.isEnabled(mFirstPosition + i)) {
                        performItemClick(child, mFirstPosition + i, mAdapter.getItemId(mFirstPosition + i));
                        break;
                    }
                }
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                if (!mDragging) {
                    mDragging = true;
                    if (mOnScrollListener != null)
                        mOnScrollListener.onScrollStateChanged(AbsHListView.this, OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
                }
                mFirstLeft -= Math.round(distanceX);
                layoutChildren();
                return true;
            }
        });
    }

    void setRawAdapter(ListAdapter adapter) {
        if (mAdapter != null)
            mAdapter.unregisterDataSetObserver(mObserver);
        mAdapter = adapter;
        if (mAdapter != null)
            mAdapter.registerDataSetObserver(mObserver);
        removeAllViewsInLayout();
        mScrap.clear();
        mFirstPosition = 0;
        mFirstLeft = getPaddingLeft();
        mCheckedPosition = INVALID_POSITION;
        requestLayout();
    }

    @Override
    public ListAdapter getAdapter() {
        return mAdapter;
    }

    public void setStackFromRight(boolean stackFromRight) {
        mStackFromRight = stackFromRight;
        requestLayout();
    }

    public void setChoiceMode(int choiceMode) {
        mChoiceMode = choiceMode;
        mCheckedPosition = INVALID_POSITION;
    }

    public void setItemChecked(int position, boolean value) {
        // Only single-choice checks are kept here; the library's list also records checks in
        // multiple-choice mode, which this stub ignores.
        if (mChoiceMode != AbsListView.CHOICE_MODE_SINGLE)
            return;
        if (value)
            mCheckedPosition = position;
        else if (mCheckedPosition == position)
            mCheckedPosition = INVALID_POSITION;
        for (int i = 0; i < getChildCount(); i++)
            setChecked(getChildAt(i), mFirstPosition + i == mCheckedPosition);
    }

    public int getCheckedItemPosition() {
        return mChoiceMode == AbsListView.CHOICE_MODE_SINGLE ? mCheckedPosition : INVALID_POSITION;
    }

    private static void setChecked(View child, boolean checked) {
        if (child instanceof Checkable)
            ((Checkable) child).setChecked(checked);
        else
            child.setActivated(checked);
    }

    @Override
    public boolean performItemClick(View view, int position, long id) {
        if (mChoiceMode == AbsListView.CHOICE_MODE_SINGLE)
            setItemChecked(position, true);
        return super.performItemClick(view, position, id);
    }

    /** Kept; the selector shows only under a press, which this list does not draw. */
    public void setSelector(int resID) {
        mSelector = getContext().getDrawable(resID);
    }

    public Drawable getSelector() {
        return mSelector;
    }

    /** Flings are not modelled (a drag moves the list by its own distance), so friction changes nothing. */
    public void setFriction(float friction) {
    }

    public void setOnScrollListener(OnScrollListener listener) {
        mOnScrollListener = listener;
    }

    /** Puts the item at {@code position} {@code x} px from the left edge. */
    public void setSelectionFromLeft(int position, int x) {
        mFirstPosition = position;
        mFirstLeft = getPaddingLeft() + x;
        requestLayout();
    }

    public void setSelection(int position) {
        setSelectionFromLeft(position, 0);
    }

    /** Goes there at once: nothing is animated here. */
    public void smoothScrollToPositionFromLeft(int position, int offset) {
        setSelectionFromLeft(position, offset);
        if (getWidth() > 0)
            layoutChildren();
    }

    public int getFirstVisiblePosition() {
        return mFirstPosition;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled() || mAdapter == null)
            return false;
        boolean handled = mGestureDetector.onTouchEvent(event);
        int action = event.getActionMasked();
        // Lifting the finger ends the scroll at once. The library's list would keep flinging with
        // the drag's speed and report a fling state, which this stub neither does nor defines.
        if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && mDragging) {
            mDragging = false;
            if (mOnScrollListener != null)
                mOnScrollListener.onScrollStateChanged(this, OnScrollListener.SCROLL_STATE_IDLE);
        }
        return handled;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY && mAdapter != null && mAdapter.getCount() > 0) {
            View first = obtainView(0);
            measureItem(first, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            int wanted = first.getMeasuredHeight() + getPaddingTop() + getPaddingBottom();
            height = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.AT_MOST ? Math.min(wanted, height) : wanted;
            mScrap.add(first);
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        layoutChildren();
    }

    private void layoutChildren() {
        int count = mAdapter == null ? 0 : mAdapter.getCount();
        mFirstPosition = Math.max(0, Math.min(mFirstPosition, count - 1));
        fill(count);
        // Close a gap at either end, or place a list narrower than the view at its stacking side.
        for (int pass = 0; pass < 2 && getChildCount() > 0; pass++) {
            int left = getChildAt(0).getLeft();
            int right = getChildAt(getChildCount() - 1).getRight();
            boolean all = mFirstPosition == 0 && getChildCount() == count;
            int gapLeft = mFirstPosition == 0 ? left - getPaddingLeft() : 0;
            int gapRight = mFirstPosition + getChildCount() == count ? getWidth() - getPaddingRight() - right : 0;
            int shift;
            if (all && right - left <= getWidth() - getPaddingLeft() - getPaddingRight())
                shift = mStackFromRight ? gapRight : -gapLeft;
            else if (gapLeft > 0)
                shift = -gapLeft;
            else
                shift = Math.max(gapRight, 0);
            if (shift == 0)
                break;
            mFirstLeft = left + shift;
            fill(count);
        }
        reportScroll(count);
    }

    /** Places the views from mFirstPosition at mFirstLeft rightwards, then those before it leftwards. */
    private void fill(int count) {
        for (int i = 0; i < getChildCount(); i++)
            mScrap.add(getChildAt(i));
        removeAllViewsInLayout();
        int height = getHeight() - getPaddingTop() - getPaddingBottom();
        int x = mFirstLeft;
        for (int position = mFirstPosition; position < count && x < getWidth() - getPaddingRight(); position++)
            x = place(position, x, height, false).getRight();
        x = mFirstLeft;
        int first = mFirstPosition;
        for (int position = mFirstPosition - 1; position >= 0 && x > getPaddingLeft(); position--) {
            x = place(position, x, height, true).getLeft();
            first = position;
        }
        mFirstPosition = first;
        while (getChildCount() > 1 && getChildAt(0).getRight() <= getPaddingLeft()) {
            removeViewsInLayout(0, 1);
            mFirstPosition++;
        }
        mFirstLeft = getChildCount() > 0 ? getChildAt(0).getLeft() : mFirstLeft;
        // Drop the child views' recycled leftovers that nothing reused.
        mScrap.clear();
    }

    private View place(int position, int x, int height, boolean leftOf) {
        View child = obtainView(position);
        measureItem(child, MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        int w = child.getMeasuredWidth();
        int left = leftOf ? x - w : x;
        addViewInLayout(child, leftOf ? 0 : -1, child.getLayoutParams(), true);
        child.layout(left, getPaddingTop(), left + w, getPaddingTop() + child.getMeasuredHeight());
        if (mChoiceMode == AbsListView.CHOICE_MODE_SINGLE)
            setChecked(child, position == mCheckedPosition);
        return child;
    }

    private View obtainView(int position) {
        int type = mAdapter.getItemViewType(position);
        View convertView = null;
        if (type >= 0) {
            for (int i = 0; i < mScrap.size(); i++) {
                LayoutParams lp = (LayoutParams) mScrap.get(i).getLayoutParams();
                if (lp.viewType == type) {
                    convertView = mScrap.remove(i);
                    break;
                }
            }
        }
        View child = mAdapter.getView(position, convertView, this);
        ViewGroup.LayoutParams lp = child.getLayoutParams();
        LayoutParams params = lp instanceof LayoutParams ? (LayoutParams) lp
                : lp != null ? new LayoutParams(lp.width, lp.height) : new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        params.viewType = type;
        child.setLayoutParams(params);
        return child;
    }

    /** Width as the item asks (unbounded for wrap_content), height within the list's. */
    private void measureItem(View child, int heightMeasureSpec) {
        ViewGroup.LayoutParams lp = child.getLayoutParams();
        child.measure(lp.width >= 0 ? MeasureSpec.makeMeasureSpec(lp.width, MeasureSpec.EXACTLY)
                : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), getChildMeasureSpec(heightMeasureSpec, 0, lp.height));
    }

    private void reportScroll(int count) {
        if (mOnScrollListener == null)
            return;
        // Calls onScroll only when the first position, the visible count or the total changes. The
        // library's list calls it on every scroll step and layout as well.
        if (mFirstPosition != mReportedFirst || getChildCount() != mReportedVisible || count != mReportedTotal) {
            mReportedFirst = mFirstPosition;
            mReportedVisible = getChildCount();
            mReportedTotal = count;
            mOnScrollListener.onScroll(this, mFirstPosition, getChildCount(), count);
        }
    }
}

/*
 * A ListView that adds pinch zoom to timeline rows. A ScaleGestureDetector feeds ScaleListener,
 * which clamps the zoom level to 1..6 and writes it, with a stretch factor, into TimelineView's
 * static state. It then relays out the visible rows and scrolls so the content under the fingers
 * stays in place. ScaleHelper turns the level into a time step in milliseconds, and the
 * OnScaleChangeListener hears only when the whole level changes. setScalable(false) turns the
 * gesture off and leaves plain list touch handling.
 */
package com.jalberix.wialon_client.ui.views.timeline;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ListView;

public class TimelineListView extends ListView {

    public TimelineListView(Context context) {
        super(context);
        init(context);
    }

    public TimelineListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public TimelineListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public TimelineListView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }

    private ScaleGestureDetector scaleGestureDetector;
    private ScaleHelper scaleHelper = new ScaleHelper();
    private ScaleListener scaleListener = new ScaleListener();

    /**
     * True between scale begin and scale end; isScaling exposes it.
     */
    private boolean isScaling;
    private boolean isScalable = true;

    private OnScaleChangeListener onScaleChangeListener;

    private void init(Context context) {
        scaleGestureDetector = new ScaleGestureDetector(context, scaleListener);
    }

    public boolean isScaling() {
        return isScaling;
    }

    public void setOnScaleChangeListener(OnScaleChangeListener onScaleChangeListener) {
        this.onScaleChangeListener = onScaleChangeListener;
    }

    /**
     * Reads the shared zoom level from TimelineView, so it matches what the rows are drawn with,
     * e.g. level 3.4 gives 10 min, 600000 ms.
     */
    public long getTimeStep() {
        return scaleHelper.convert(TimelineView.getScaleFactor());
    }

    public void setScalable(boolean scalable) {
        isScalable = scalable;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (isScalable) {
            // Because && short-circuits, the scale detector only sees events that the list's own
            // handling returned true for.
            return super.onTouchEvent(ev) && scaleGestureDetector.onTouchEvent(ev);
        } else {
            return super.onTouchEvent(ev);
        }
    }

    /**
     * scale is the new whole zoom level and timeStep its step in milliseconds.
     */
    public interface OnScaleChangeListener {
        void onScaleLevelChanged(double scale, long timeStep);
    }

    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {

        int pos;
        private double scaleFactor = 1;
        /**
         * Last whole level reported to the listener, starting at 1, the lowest level.
         */
        private double prevScale = 1;

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            // Each pinch starts from the level shared through TimelineView, so zoom continues from
            // wherever it was last set.
            scaleFactor = TimelineView.scaleFactor;
            pos = pointToPosition(0, (int) detector.getFocusY());
            TimelineListView.this.isScaling = true;
            return super.onScaleBegin(detector);
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            TimelineListView.this.isScaling = false;
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // The detector's factor multiplies the level captured at begin, and the result is
            // clamped to [1, 6], the range ScaleHelper has entries for.
            scale((int) detector.getFocusY(), Math.max(1, Math.min(scaleFactor * detector.getScaleFactor(), 6)));
            // Returning false tells the detector the event was not handled, so it keeps
            // accumulating and its factor stays relative to the start of the pinch.
            return false;
        }

        private boolean scale(int y, double scaleFactor) {
            // Absolute content offset of the focus point: the list's scroll offset plus the focus
            // y within the view.
            int scrollY = getScrollOffset() + y;

            double childHeight = getChildHeight(1);
            int count = getAdapterItemsCount();

            // Fraction of the total content height under the focus, e.g. 250 px over 10 rows of
            // 100 px is 0.25.
            double scrollPosition = (double) scrollY / (childHeight * count);

            double maxFactor = scaleHelper.getMaxMultFactor(scaleFactor);
            double currentFactor = scaleHelper.getCurrentMultFactor(scaleFactor, maxFactor);
            // These static fields are shared by all rows, so setting them and then requesting
            // layout resizes every visible row.
            TimelineView.setScaleFactor(scaleFactor);
            TimelineView.setMultFactor(currentFactor);

            notifyChilds();

            double newMultFactor = 1;
            // Only runs when the whole level changes. The height ratio is old step over new step,
            // e.g. going from 2 to 3 gives 900000 / 600000 = 1.5. The listener then gets the new
            // level and its step.
            if (prevScale != Math.floor(scaleFactor)) {
                newMultFactor = (double) scaleHelper.convert(prevScale) / scaleHelper.convert(scaleFactor);
                prevScale = Math.floor(scaleFactor);
                if (onScaleChangeListener != null) {
                    onScaleChangeListener.onScaleLevelChanged(prevScale, scaleHelper.convert(scaleFactor));
                }
            }

            // Heights are measured again with that ratio, then item 0 is placed so the same
            // fraction sits at y. With a new total of 1500 px and fraction 0.25, p is 375, and
            // item 0's top goes to y - 375.
            childHeight = getChildHeight(newMultFactor);
            count = getAdapterItemsCount();

            int p = (int) (childHeight * count * scrollPosition);
            setSelectionFromTop(0, -(p - y));
            return false;
        }

        private int getAdapterItemsCount() {
            return getAdapter() == null ? 0 : getAdapter().getCount();
        }

        private double getChildHeight(double factor) {
            TimelineView child = (TimelineView) getChildAt(0);
            // The first visible row stands for all rows; with none laid out the height is 0.
            return child == null ? 0 : child.getCalcHeight(factor);
        }

        /**
         * Assumes equal row heights; returns 0 when no child is laid out.
         */
        private int getScrollOffset() {
            View c = getChildAt(0);
            if (c == null) {
                return 0;
            }
            int scrollY = -c.getTop();
            scrollY += getFirstVisiblePosition() * c.getHeight();
            return scrollY;
        }

        private void notifyChilds() {
            // requestLayout on each visible child makes it measure again with the new static
            // factors.
            for (int i = 0; i < getChildCount(); i++) {
                getChildAt(i).requestLayout();
            }
        }
    }
}

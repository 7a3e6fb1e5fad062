/*
 * Turns a mostly sideways drag on a list row into a translation and fade of the row, or of a
 * chosen view inside it, and on release slides it back or out. onTouch tracks the gesture with a
 * velocity tracker. slideOut, the optional onPreDismiss request, performDismiss and
 * reportPendingDismisses then run in that order from animation callbacks. A count of running
 * dismissals holds back the report until the last one ends, so overlapping dismissals arrive in
 * one onDismiss call. New swipes wait while the scroll listener from makeScrollListener sees a
 * touch scroll, or while a pre-dismiss answer is outstanding.
 */
package com.jalberix.wialon_client.ui.views.utils;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Touch listener of a list view that dismisses a row swiped sideways past half its width, or
 * flung. The row slides out, then (after the callbacks confirm, when pre-dismiss is enabled) its
 * height shrinks to nothing and the callbacks are told to remove it. Rows dismissed while another
 * one is still shrinking are reported together, highest position first.
 */
public class SwipeDismissListViewTouchListener implements View.OnTouchListener {

    public interface DismissCallbacks {
        boolean isPreDismissEnabled();

        /**
         * Asked on each down. A false answer gets no tracker, so the touch stays with the list as
         * a normal tap or scroll.
         */
        boolean canDismiss(int position);

        /**
         * The row has slid out; it is removed after request.dismiss() and slides back after
         * request.cancel().
         */
        void onPreDismiss(DismissRequest request, int position);

        /**
         * Positions come from highest to lowest, so removing them in that order does not shift the
         * ones still to be removed.
         */
        void onDismiss(ListView listView, int[] reverseSortedPositions);
    }

    public interface DismissRequest {
        void dismiss();

        void cancel();
    }

    private final ListView mListView;
    private final DismissCallbacks mCallbacks;
    private final int mSlop;
    private final int mMinFlingVelocity;
    private final int mMaxFlingVelocity;
    private final long mAnimationTime;

    private boolean mAlphaEnabled = true;
    private boolean mRightSwipeEnabled = true;
    private int mSwipeViewId;

    /**
     * Starts at 1 and is reset on each down to at least 1, so the alpha division never divides by
     * zero.
     */
    private int mViewWidth = 1;
    private boolean mPaused;
    /**
     * A row waiting for the answer to onPreDismiss; no other swipe starts meanwhile.
     */
    private boolean mWaitingForRequest;

    private float mDownX;
    private float mDownY;
    private boolean mSwiping;
    /**
     * The slop, signed by drag direction, is taken off the translation so the row starts from 0
     * when the swipe begins instead of jumping.
     */
    private int mSwipingSlop;
    private VelocityTracker mVelocityTracker;
    private int mDownPosition;
    private View mDownView;
    private View mSwipeView;

    private final List<PendingDismiss> mPendingDismisses = new ArrayList<>();
    /**
     * Goes up when a slide-out starts and down when its shrink ends or its request is cancelled.
     * Pending rows are reported only when it reaches 0.
     */
    private int mDismissAnimationRefCount;

    public SwipeDismissListViewTouchListener(ListView listView, DismissCallbacks callbacks) {
        ViewConfiguration vc = ViewConfiguration.get(listView.getContext());
        mSlop = vc.getScaledTouchSlop();
        // A fling must be 16 times the system minimum fling velocity to dismiss. Slower releases
        // are judged only by the half-width distance.
        mMinFlingVelocity = vc.getScaledMinimumFlingVelocity() * 16;
        mMaxFlingVelocity = vc.getScaledMaximumFlingVelocity();
        // Every slide and shrink animation uses the platform's short animation duration.
        mAnimationTime = listView.getContext().getResources().getInteger(android.R.integer.config_shortAnimTime);
        mListView = listView;
        mCallbacks = callbacks;
    }

    public void setAlphaEnabled(boolean alphaEnabled) {
        mAlphaEnabled = alphaEnabled;
    }

    public void setRightSwipeEnabled(boolean rightSwipeEnabled) {
        mRightSwipeEnabled = rightSwipeEnabled;
    }

    /**
     * Id of the view inside a row that slides; the whole row slides when it is 0 or not found.
     */
    public void setSwipeViewId(int viewId) {
        mSwipeViewId = viewId;
    }

    /**
     * A scroll listener that stops swipes while the list scrolls.
     */
    public AbsListView.OnScrollListener makeScrollListener() {
        return new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Only a finger-driven scroll pauses swipes, and a fling or idle state clears the
                // flag.
                mPaused = scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL;
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Only the scroll state matters.
            }
        };
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                // Returning before a tracker is made leaves the later move, up and cancel events
                // of this gesture to fall through their null-tracker checks.
                if (mPaused || mWaitingForRequest) {
                    return false;
                }
                mViewWidth = Math.max(mListView.getWidth(), 1);
                // Finds the row under the finger; coordinates are the list's own.
                mDownView = null;
                Rect rect = new Rect();
                int x = (int) event.getX();
                int y = (int) event.getY();
                for (int i = 0; i < mListView.getChildCount(); i++) {
                    View child = mListView.getChildAt(i);
                    child.getHitRect(rect);
                    if (rect.contains(x, y)) {
                        mDownView = child;
                        break;
                    }
                }
                if (mDownView != null) {
                    mDownPosition = mListView.getPositionForView(mDownView);
                    // A row without a valid position, or one the callbacks refuse, is forgotten,
                    // and no tracker is made.
                    if (mDownPosition != AbsListView.INVALID_POSITION && mCallbacks.canDismiss(mDownPosition)) {
                        mSwipeView = mSwipeViewId != 0 ? mDownView.findViewById(mSwipeViewId) : null;
                        if (mSwipeView == null) {
                            mSwipeView = mDownView;
                        }
                        mDownX = event.getX();
                        mDownY = event.getY();
                        mVelocityTracker = VelocityTracker.obtain();
                        mVelocityTracker.addMovement(event);
                    } else {
                        mDownView = null;
                    }
                }
                // Down is never consumed, so the list still gets it and can turn it into a click
                // or a scroll.
                return false;
            }

            case MotionEvent.ACTION_MOVE: {
                if (mVelocityTracker == null || mPaused) {
                    break;
                }
                mVelocityTracker.addMovement(event);
                float deltaX = event.getX() - mDownX;
                float deltaY = event.getY() - mDownY;
                // A swipe starts once the horizontal move passes the slop and the vertical move
                // stays under half of it; deltaX 40 needs deltaY under 20. A rightward swipe also
                // needs right swiping enabled.
                if (!mSwiping && Math.abs(deltaX) > mSlop && Math.abs(deltaY) < Math.abs(deltaX) / 2
                        && (deltaX < 0 || mRightSwipeEnabled)) {
                    mSwiping = true;
                    mSwipingSlop = deltaX > 0 ? mSlop : -mSlop;
                    mListView.requestDisallowInterceptTouchEvent(true);
                    // The list must not take the touch for a click or a scroll any more.
                    MotionEvent cancelEvent = MotionEvent.obtain(event);
                    cancelEvent.setAction(MotionEvent.ACTION_CANCEL);
                    mListView.onTouchEvent(cancelEvent);
                    cancelEvent.recycle();
                }
                if (mSwiping) {
                    // With slop 8, a drag to deltaX 50 gives translation 42. With right swipes
                    // off, positive translations are clamped to 0.
                    float translation = deltaX - mSwipingSlop;
                    if (!mRightSwipeEnabled) {
                        translation = Math.min(0, translation);
                    }
                    mSwipeView.setTranslationX(translation);
                    if (mAlphaEnabled) {
                        // Fades linearly to transparent at half the list width: with width 400,
                        // deltaX 100 gives alpha 0.5, and deltaX 200 or more gives 0.
                        mSwipeView.setAlpha(Math.max(0f, Math.min(1f, 1f - 2f * Math.abs(deltaX) / mViewWidth)));
                    }
                    // Moves are consumed while swiping, so they do not reach the list.
                    return true;
                }
                break;
            }

            case MotionEvent.ACTION_UP: {
                if (mVelocityTracker == null) {
                    break;
                }
                // Saved before resetTouch clears it, so the up is consumed only when a swipe was
                // under way.
                boolean swiped = mSwiping;
                float deltaX = event.getX() - mDownX;
                mVelocityTracker.addMovement(event);
                mVelocityTracker.computeCurrentVelocity(1000);
                float velocityX = mVelocityTracker.getXVelocity();
                float absVelocityX = Math.abs(velocityX);
                float absVelocityY = Math.abs(mVelocityTracker.getYVelocity());
                boolean dismiss = false;
                boolean dismissRight = false;
                // mViewWidth / 2 uses integer division, so a width of 401 gives a threshold of
                // 200.
                if (mSwiping && Math.abs(deltaX) > mViewWidth / 2) {
                    dismiss = true;
                    dismissRight = deltaX > 0;
                } else if (mSwiping && mMinFlingVelocity <= absVelocityX && absVelocityX <= mMaxFlingVelocity
                        && absVelocityY < absVelocityX) {
                    // A fling only dismisses in the direction the row was dragged.
                    dismiss = (velocityX < 0) == (deltaX < 0);
                    dismissRight = velocityX > 0;
                }
                // Any rightward dismissal, by distance or by fling, is dropped while right swipes
                // are off, and the row slides back below.
                if (dismissRight && !mRightSwipeEnabled) {
                    dismiss = false;
                }
                if (dismiss) {
                    slideOut(mDownView, mSwipeView, mDownPosition, dismissRight);
                } else if (mSwiping) {
                    slideBack(mSwipeView);
                }
                resetTouch();
                return swiped;
            }

            case MotionEvent.ACTION_CANCEL: {
                if (mVelocityTracker == null) {
                    break;
                }
                if (mSwiping) {
                    // A cancel never dismisses, and a row already being dragged returns to its
                    // place.
                    slideBack(mSwipeView);
                }
                resetTouch();
                break;
            }
        }
        return false;
    }

    /**
     * Clears every per-gesture field and recycles the tracker, so later events of this gesture
     * fall through the null-tracker checks and the next down starts fresh.
     */
    private void resetTouch() {
        if (mVelocityTracker != null) {
            mVelocityTracker.recycle();
        }
        mVelocityTracker = null;
        mDownX = 0;
        mDownY = 0;
        mDownView = null;
        mSwipeView = null;
        mDownPosition = AbsListView.INVALID_POSITION;
        mSwiping = false;
    }

    /**
     * Clearing the listener stops a slide-out end listener left on the view's animator from firing
     * for this slide back.
     */
    private void slideBack(View swipeView) {
        swipeView.animate()
                .translationX(0)
                .alpha(1)
                .setDuration(mAnimationTime)
                .setListener(null);
    }

    private void slideOut(final View rowView, final View swipeView, final int position, boolean right) {
        // Counted from the start of the slide, so rows still sliding hold back the report of rows
        // that have already shrunk.
        mDismissAnimationRefCount++;
        swipeView.animate()
                .translationX(right ? mViewWidth : -mViewWidth)
                .alpha(mAlphaEnabled ? 0 : 1)
                .setDuration(mAnimationTime)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // Cleared at once so that later animations of this view do not repeat the
                        // dismissal.
                        swipeView.animate().setListener(null);
                        if (mCallbacks.isPreDismissEnabled()) {
                            // While this is set, downs are ignored, so no new swipe starts until
                            // the callbacks answer.
                            mWaitingForRequest = true;
                            mCallbacks.onPreDismiss(new DismissRequest() {
                                @Override
                                public void dismiss() {
                                    mWaitingForRequest = false;
                                    performDismiss(rowView, swipeView, position);
                                }

                                @Override
                                public void cancel() {
                                    mWaitingForRequest = false;
                                    // The cancelled row leaves the count without joining the
                                    // pending list. If it was the last one running, the rows that
                                    // finished meanwhile are reported now.
                                    mDismissAnimationRefCount--;
                                    slideBack(swipeView);
                                    if (mDismissAnimationRefCount == 0 && !mPendingDismisses.isEmpty()) {
                                        reportPendingDismisses();
                                    }
                                }
                            }, position);
                        } else {
                            performDismiss(rowView, swipeView, position);
                        }
                    }
                });
    }

    /**
     * Shrinks the row, then reports every row that was waiting and gives the rows back their
     * height and place, for the list to reuse.
     */
    private void performDismiss(final View rowView, View swipeView, int position) {
        final ViewGroup.LayoutParams params = rowView.getLayoutParams();
        final int originalHeight = rowView.getHeight();
        // Stores params.height, the layout value, which may be WRAP_CONTENT or MATCH_PARENT rather
        // than a pixel size, so the exact setting can be restored.
        mPendingDismisses.add(new PendingDismiss(position, rowView, swipeView, params.height));

        // Shrinks from the measured height down to 1 pixel, writing each value into the row's
        // layout params.
        ValueAnimator animator = ValueAnimator.ofInt(originalHeight, 1).setDuration(mAnimationTime);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                params.height = (Integer) valueAnimator.getAnimatedValue();
                rowView.setLayoutParams(params);
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                mDismissAnimationRefCount--;
                if (mDismissAnimationRefCount == 0) {
                    // Only the last running dismissal reports, so all rows that ended meanwhile
                    // share one onDismiss call.
                    reportPendingDismisses();
                }
            }
        });
        animator.start();
    }

    private void reportPendingDismisses() {
        // Uses PendingDismiss.compareTo for descending order, so pending positions 2, 7 and 4
        // become 7, 4 and 2.
        Collections.sort(mPendingDismisses);
        int[] dismissPositions = new int[mPendingDismisses.size()];
        for (int i = 0; i < mPendingDismisses.size(); i++) {
            dismissPositions[i] = mPendingDismisses.get(i).position;
        }
        mCallbacks.onDismiss(mListView, dismissPositions);

        // Restoring only after onDismiss keeps the shrunk rows collapsed until the callbacks have
        // been told to remove them.
        for (PendingDismiss pendingDismiss : mPendingDismisses) {
            pendingDismiss.swipeView.setTranslationX(0);
            pendingDismiss.swipeView.setAlpha(1);
            ViewGroup.LayoutParams rowParams = pendingDismiss.rowView.getLayoutParams();
            rowParams.height = pendingDismiss.height;
            pendingDismiss.rowView.setLayoutParams(rowParams);
        }
        mPendingDismisses.clear();
    }

    /**
     * Sorted by position, highest first.
     */
    private static class PendingDismiss implements Comparable<PendingDismiss> {
        final int position;
        final View rowView;
        final View swipeView;
        final int height;

        PendingDismiss(int position, View rowView, View swipeView, int height) {
            this.position = position;
            this.rowView = rowView;
            this.swipeView = swipeView;
            this.height = height;
        }

        @Override
        public int compareTo(PendingDismiss other) {
            // The other position minus this one gives descending order: this 3 and other 8 return
            // 5, so 8 sorts first.
            return other.position - position;
        }
    }
}

/*
 * Detects one horizontal swipe per touch gesture and passes the touched view's tag, as a View, to
 * a listener. ACTION_DOWN records the start point and clears the result. Each ACTION_MOVE then
 * measures the distance from that point against the touch slop, and the first move that qualifies
 * fixes the direction. The result stays readable through getAction after the finger lifts, because
 * only ACTION_DOWN resets it.
 */
package com.jalberix.wialon_client.utils;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

public class SwipeDetector implements View.OnTouchListener
{
    public enum Action
    {
        LR, // Left to Right
        RL, // Right to Left
        TB, // Top to bottom
        BT, // Bottom to Top
        None // when no action was detected
    }

    /**
     * The minimum movement, in pixels, before a move counts. It comes from ViewConfiguration.
     */
    private int mSlop;
    private float mDownX;
    private float mDownY;
    private ViewConfiguration mViewConfiguration;
    private SwipeDetectorListener mSwipeDetectorListener;
    private Action mSwipeDetected = Action.None;

    public SwipeDetector(SwipeDetectorListener swipeDetectorListener, Context context)
    {
        mSwipeDetectorListener = swipeDetectorListener;
        try {
            mViewConfiguration = ViewConfiguration.get(context);
            mSlop = mViewConfiguration.getScaledTouchSlop();
        } catch (Exception e) {
            // If ViewConfiguration cannot be read, a fixed 30-pixel slop is used.
            mSlop = 30;
        }
    }

    public boolean isSwipeDetected()
    {
        return mSwipeDetected != Action.None;
    }

    public Action getAction()
    {
        return mSwipeDetected;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event)
    {
        switch (event.getAction())
        {
            case MotionEvent.ACTION_DOWN:
            {
                mDownX = event.getX();
                mDownY = event.getY();
                mSwipeDetected = Action.None;
                return false; // allow other events like Click to be processed
            }
            case MotionEvent.ACTION_MOVE:
            {
                // After a swipe is set, later moves return false, so they are no longer consumed.
                if (mSwipeDetected != Action.None) {
                    // swipe already detected
                    return false;
                }

                float deltaX = event.getX() - mDownX;
                float deltaY = event.getY() - mDownY;

                // Horizontal swipe
                if (Math.abs(deltaX) > mSlop && Math.abs(deltaX) > Math.abs(deltaY)) {
                    // The check above already keeps the angle within 45 degrees of horizontal, and
                    // this band narrows it to 15. For example, a delta of (100, 20) gives about
                    // 11.3 degrees, which is LR. A delta of (100, 40) gives about 21.8 degrees,
                    // which returns false and leaves the result None, so a later move can still
                    // qualify.
                    double angleDeg = Math.toDegrees(Math.atan2(deltaY, deltaX));
                    if ((angleDeg >= -15 && angleDeg <= 15) || (angleDeg <= -165 && angleDeg >= -180) || (angleDeg >= 165 && angleDeg <= 180)) {
                        if (deltaX >= 0) {
                            mSwipeDetected = Action.LR;
                            // The listener receives v.getTag() cast to View, not v itself.
                            mSwipeDetectorListener.onSwipeRight((View)v.getTag());
                        } else {
                            mSwipeDetected = Action.RL;
                            mSwipeDetectorListener.onSwipeLeft((View)v.getTag());
                        }
                        return true;
                    }
                    return false;
                }

                // A move is consumed while vertical travel stays within the slop. Once it exceeds
                // the slop, the move is released. ACTION_UP and other actions fall through to
                // false without clearing the result.
                return !(Math.abs(deltaY) > mSlop);
            }
        }
        return false;
    }

    public interface SwipeDetectorListener
    {
        void onSwipeLeft(View view);

        void onSwipeRight(View view);
    }
}

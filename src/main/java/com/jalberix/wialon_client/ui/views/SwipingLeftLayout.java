/*
 * Slides a child panel left by a fixed width to uncover what lies to its right, and slides it
 * back. The panel's left margin is the only position state: 0 means closed, minus the right view
 * width means open, and isOpen reads it back. toggle moves the margin at once or over about 100 ms
 * in steps posted every 16 ms on a Handler, and a flag drops a second toggle while an animation
 * runs. onFinishInflate must have found the panel with id sliding_left_panel before toggle or
 * isOpen is called.
 */
package com.jalberix.wialon_client.ui.views;

import android.content.Context;
import android.os.Handler;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.FrameLayout;

import com.jalberix.wialon_client.R;

public class SwipingLeftLayout extends FrameLayout {

    private View mDragLayout;

    /**
     * True while a toggle is moving the panel; cleared once the margin reaches its target.
     */
    private boolean mSwipingInProgress;

    private FrameLayout.LayoutParams mDragLayoutLayoutParams;

    private int mRightViewWidth;

    public SwipingLeftLayout(Context context) {
        super(context);
    }

    public SwipingLeftLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SwipingLeftLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mDragLayout = findViewById(R.id.sliding_left_panel);
        mDragLayoutLayoutParams = (FrameLayout.LayoutParams) mDragLayout.getLayoutParams();
        mRightViewWidth = getResources().getDimensionPixelSize(R.dimen.secondary_menu_header_right_view_width);
    }

    public void toggle(final boolean open, boolean needAnimation) {
        final boolean isClosed = mDragLayoutLayoutParams.leftMargin == 0;
        // This local hides the field of the same name and is true when the panel already sits in
        // the requested state, so nothing happens; for example open=true with margin 0 gives false
        // and the move goes ahead.
        final boolean mSwipingInProgress = !((open && isClosed) || (!open && !isClosed));
        if (!mSwipingInProgress) {
            // A call that arrives while an earlier animation is still running is dropped.
            if (this.mSwipingInProgress) return;
            this.mSwipingInProgress = true;
            if (needAnimation) {
                final long startTime = SystemClock.uptimeMillis();
                final Interpolator interpolator = new AccelerateInterpolator();

                final Handler handler = new Handler();
                final Runnable runnable = new Runnable() {
                    public void run() {
                        long elapsedTime = SystemClock.uptimeMillis() - startTime;
                        // Elapsed time over 100 ms gives 0 to 1; the accelerate interpolator makes
                        // the panel start slowly and speed up.
                        float interpolationProgress = interpolator.getInterpolation((float) elapsedTime / 100);

                        int initialLeftMargin = open ? 0 : -mRightViewWidth;
                        int shift = open ? -mRightViewWidth : 0;
                        // Blends start and target margins; opening with a 200 px width at progress
                        // 0.25 gives 0 + 0.25 × (−200 − 0) = −50.
                        int newLeftMargin = (int) (initialLeftMargin + interpolationProgress * (shift - initialLeftMargin));

                        // Frames repeat about every 16 ms until 100 ms have passed; the last frame
                        // snaps to the target so rounding or a late frame cannot leave the panel
                        // short.
                        if (elapsedTime < 100) {
                            handler.postDelayed(this, 16);
                        } else {
                            newLeftMargin = shift;
                        }
                        mDragLayoutLayoutParams.leftMargin = newLeftMargin;
                        mDragLayout.setLayoutParams(mDragLayoutLayoutParams);
                        // Only reaching the exact target clears the flag, and the final snap
                        // ensures that happens.
                        if (mDragLayoutLayoutParams.leftMargin == shift) {
                            SwipingLeftLayout.this.mSwipingInProgress = false;
                        }

                    }
                };
                handler.post(runnable);
            } else {
                // Without animation the margin jumps straight to its target.
                mDragLayoutLayoutParams.leftMargin = open ? -mRightViewWidth : 0;
                mDragLayout.setLayoutParams(mDragLayoutLayoutParams);
                SwipingLeftLayout.this.mSwipingInProgress = false;
            }
        }
    }

    public boolean isOpen() {
        // Any non-zero margin counts as open, including one partway through an animation.
        return mDragLayoutLayoutParams.leftMargin != 0;
    }
}

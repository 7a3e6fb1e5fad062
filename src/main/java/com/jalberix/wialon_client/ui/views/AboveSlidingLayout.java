package com.jalberix.wialon_client.ui.views;

import android.content.Context;
import android.os.Handler;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.FrameLayout;

import com.jalberix.wialon_client.R;

/**
 * Slides the child above_sliding_view up or down by animating its bottom margin. The child's
 * params are read on every frame, because its owner may replace them.
 */
public class AboveSlidingLayout extends FrameLayout {

    private static final int ANIMATION_DURATION = 200;
    private static final int FRAME_DELAY = 16;

    private View mSlidingView;

    private final Handler mHandler = new Handler();

    private Runnable mAnimation;

    public AboveSlidingLayout(Context context) {
        super(context);
    }

    public AboveSlidingLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AboveSlidingLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mSlidingView = findViewById(R.id.above_sliding_view);
    }

    /**
     * Moves the sliding view until its bottom margin is bottomMargin; a move still running stops
     * where it is and the new one starts from there.
     */
    public void moveToAnchor(final int bottomMargin) {
        if (mAnimation != null) {
            mHandler.removeCallbacks(mAnimation);
        }
        final int startMargin = ((FrameLayout.LayoutParams) mSlidingView.getLayoutParams()).bottomMargin;
        final long startTime = SystemClock.uptimeMillis();
        final Interpolator interpolator = new DecelerateInterpolator();

        mAnimation = new Runnable() {
            @Override
            public void run() {
                long elapsedTime = SystemClock.uptimeMillis() - startTime;
                int margin;
                if (elapsedTime < ANIMATION_DURATION) {
                    float progress = interpolator.getInterpolation((float) elapsedTime / ANIMATION_DURATION);
                    margin = (int) (startMargin + progress * (bottomMargin - startMargin));
                    mHandler.postDelayed(this, FRAME_DELAY);
                } else {
                    // The last frame lands exactly on the anchor.
                    margin = bottomMargin;
                    mAnimation = null;
                }
                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mSlidingView.getLayoutParams();
                params.bottomMargin = margin;
                mSlidingView.setLayoutParams(params);
            }
        };
        mHandler.post(mAnimation);
    }
}

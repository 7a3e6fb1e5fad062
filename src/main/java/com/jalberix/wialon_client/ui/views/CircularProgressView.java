package com.jalberix.wialon_client.ui.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import com.jalberix.wialon_client.R;

/**
 * Indeterminate circular progress: an arc that turns around the center while its length grows
 * and shrinks. Each drawn frame asks for the next one, so it only runs while it is shown.
 */
public class CircularProgressView extends View {

    /**
     * One turn takes this long; the arc grows and shrinks once every two turns.
     */
    private static final long TURN_DURATION = 1000;
    private static final float MIN_SWEEP = 20;
    private static final float MAX_SWEEP = 280;

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mBounds = new RectF();

    public CircularProgressView(Context context, int color) {
        super(context);
        init(color);
    }

    public CircularProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(getResources().getColor(R.color.circle_progress));
    }

    public CircularProgressView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(getResources().getColor(R.color.circle_progress));
    }

    private void init(int color) {
        mPaint.setColor(color);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The stroke is a tenth of the diameter and is kept inside the view.
        float size = Math.min(w - getPaddingLeft() - getPaddingRight(), h - getPaddingTop() - getPaddingBottom());
        float stroke = size / 10;
        mPaint.setStrokeWidth(stroke);
        float left = getPaddingLeft() + (w - getPaddingLeft() - getPaddingRight() - size) / 2 + stroke / 2;
        float top = getPaddingTop() + (h - getPaddingTop() - getPaddingBottom() - size) / 2 + stroke / 2;
        mBounds.set(left, top, left + size - stroke, top + size - stroke);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        long time = SystemClock.uptimeMillis();
        float turn = (float) (time % TURN_DURATION) / TURN_DURATION;
        float phase = (float) (time % (2 * TURN_DURATION)) / (2 * TURN_DURATION);
        float sweep = MIN_SWEEP + (MAX_SWEEP - MIN_SWEEP) * (float) Math.abs(Math.sin(Math.PI * phase));
        canvas.drawArc(mBounds, 360 * turn, sweep, false, mPaint);
        postInvalidateOnAnimation();
    }
}

/*
 * Draws a row or column of page circles from the pager's adapter count, and moves the filled one
 * as this view, registered as the pager's page-change listener, receives callbacks. setViewPager
 * wires it in and starts both tracked pages at the pager's current item. The three callbacks
 * update mCurrentPage, mSnapPage, mPageOffset and mScrollState, then invalidate so onDraw reads
 * them. onMeasure and onDraw share the same geometry: circle centres are three radii apart along
 * the orientation axis, and the view is sized to hold them plus padding.
 */
package com.jalberix.intro.indicator;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.jalberix.intro.R;

/**
 * One circle per page of a ViewPager, the current page's circle filled. Page changes of the pager
 * are passed on to the listener set with setOnPageChangeListener. Without "snap" the filled circle
 * follows the scrolling; with it, it jumps once a page is selected.
 */
public class CirclePageIndicator extends View implements ViewPager.OnPageChangeListener {

    /**
     * Empty circle fill, empty circle outline and selected circle fill; the constructor takes
     * their colours and the stroke width from the style attributes.
     */
    private final Paint mPaintPageFill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mPaintStroke = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mPaintFill = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Radius in pixels; it also sets the spacing, since circle centres are 3 * mRadius apart.
     */
    private float mRadius;
    /**
     * LinearLayout.HORIZONTAL lines the circles up along x; any other value lines them up along y.
     */
    private int mOrientation;
    private boolean mCentered;
    private boolean mSnap;

    private ViewPager mViewPager;
    /**
     * Gets every page-change callback after the indicator has handled it; may be null.
     */
    private ViewPager.OnPageChangeListener mListener;
    /**
     * Page the scroll position starts from; with mPageOffset, the fraction from 0 to 1 towards the
     * next page, it places the filled circle when snap is off.
     */
    private int mCurrentPage;
    /**
     * Page the filled circle sits on when snap is on, set only in setViewPager and onPageSelected.
     */
    private int mSnapPage;
    private float mPageOffset;
    /**
     * Last state from onPageScrollStateChanged; it starts at 0, which is
     * ViewPager.SCROLL_STATE_IDLE.
     */
    private int mScrollState;

    public CirclePageIndicator(Context context) {
        this(context, null);
    }

    public CirclePageIndicator(Context context, AttributeSet attrs) {
        // Uses the theme attribute as the default style, so a theme can style every indicator.
        this(context, attrs, R.attr.vpiCirclePageIndicatorStyle);
    }

    public CirclePageIndicator(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        final Resources res = getResources();
        // Values from XML or the style win; each getter below falls back to a default resource.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CirclePageIndicator, defStyle, 0);

        mCentered = a.getBoolean(R.styleable.CirclePageIndicator_centered, res.getBoolean(R.bool.default_circle_indicator_centered));
        mOrientation = a.getInt(R.styleable.CirclePageIndicator_android_orientation, res.getInteger(R.integer.default_circle_indicator_orientation));
        mPaintPageFill.setStyle(Paint.Style.FILL);
        mPaintPageFill.setColor(a.getColor(R.styleable.CirclePageIndicator_pageColor, res.getColor(R.color.default_circle_indicator_page_color)));
        mPaintStroke.setStyle(Paint.Style.STROKE);
        mPaintStroke.setColor(a.getColor(R.styleable.CirclePageIndicator_vpiStrokeColor, res.getColor(R.color.default_circle_indicator_stroke_color)));
        mPaintStroke.setStrokeWidth(a.getDimension(R.styleable.CirclePageIndicator_vpiStrokeWidth, res.getDimension(R.dimen.default_circle_indicator_stroke_width)));
        mPaintFill.setStyle(Paint.Style.FILL);
        mPaintFill.setColor(a.getColor(R.styleable.CirclePageIndicator_vpiFillColor, res.getColor(R.color.default_circle_indicator_fill_color)));
        mRadius = a.getDimension(R.styleable.CirclePageIndicator_radius, res.getDimension(R.dimen.default_circle_indicator_radius));
        mSnap = a.getBoolean(R.styleable.CirclePageIndicator_snap, res.getBoolean(R.bool.default_circle_indicator_snap));

        Drawable background = a.getDrawable(R.styleable.CirclePageIndicator_android_background);
        if (background != null) {
            setBackground(background);
        }
        // Every attribute has been read by now, and the TypedArray is not used after recycling.
        a.recycle();
    }

    /**
     * The pager must already have its adapter.
     */
    public void setViewPager(ViewPager viewPager) {
        // Setting the same pager again does nothing, so the listener is not added a second time.
        if (mViewPager == viewPager) {
            return;
        }
        // getPageCount reads the adapter without a null check, so a pager without one is rejected
        // here.
        if (viewPager.getAdapter() == null) {
            throw new IllegalStateException("ViewPager does not have adapter instance.");
        }
        // Detaches from the previous pager so its page changes no longer move this indicator.
        if (mViewPager != null) {
            mViewPager.removeOnPageChangeListener(this);
        }
        mViewPager = viewPager;
        mViewPager.addOnPageChangeListener(this);
        // Both the scrolling and the snapped position start on the pager's current page with no
        // offset.
        mCurrentPage = mSnapPage = mViewPager.getCurrentItem();
        mPageOffset = 0;
        // The page count may differ from the previous pager's, so both size and drawing are
        // redone.
        requestLayout();
        invalidate();
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        mListener = listener;
    }

    private int getPageCount() {
        // Zero before a pager is set, which makes onMeasure give the long axis no size and onDraw
        // draw nothing.
        return mViewPager == null ? 0 : mViewPager.getAdapter().getCount();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        final int count = getPageCount();
        if (count == 0) {
            return;
        }

        // "Long" is the axis the circles are lined up on, "short" the other one.
        int longSize, longPaddingBefore, longPaddingAfter, shortPaddingBefore;
        if (mOrientation == LinearLayout.HORIZONTAL) {
            longSize = getWidth();
            longPaddingBefore = getPaddingLeft();
            longPaddingAfter = getPaddingRight();
            shortPaddingBefore = getPaddingTop();
        } else {
            longSize = getHeight();
            longPaddingBefore = getPaddingTop();
            longPaddingAfter = getPaddingBottom();
            shortPaddingBefore = getPaddingLeft();
        }

        // Circles are 2 radii wide with 1 radius between them.
        final float step = mRadius * 3;
        // Circle centres across the row lie one radius past the leading padding.
        final float shortOffset = shortPaddingBefore + mRadius;
        float longOffset = longPaddingBefore + mRadius;
        if (mCentered) {
            // Adds half the free space. The row spans count * step - mRadius from the first
            // circle's outer edge to the last one's; e.g. radius 4 and 3 pages give step 12 and a
            // row of 32, so in a 100 px view without padding longOffset = 4 + (100 - 32) / 2 = 38.
            longOffset += (longSize - longPaddingBefore - longPaddingAfter - (count * step - mRadius)) / 2.0f;
        }

        // Empty circles shrink by half the stroke width, so their outline, which straddles the
        // path, stays inside mRadius.
        float strokeRadius = mRadius;
        if (mPaintStroke.getStrokeWidth() > 0) {
            strokeRadius -= mPaintStroke.getStrokeWidth() / 2.0f;
        }

        for (int i = 0; i < count; i++) {
            drawCircle(canvas, longOffset + i * step, shortOffset, strokeRadius, mPaintPageFill);
            // The outline is drawn only when a positive stroke width made strokeRadius differ from
            // mRadius.
            if (strokeRadius != mRadius) {
                drawCircle(canvas, longOffset + i * step, shortOffset, strokeRadius, mPaintStroke);
            }
        }

        // With snap the filled circle stays on mSnapPage; without it, it slides by the scroll
        // fraction, e.g. page 1 at offset 0.5 with step 12 puts it 18 px past the first circle.
        float fillOffset = (mSnap ? mSnapPage : mCurrentPage) * step;
        if (!mSnap) {
            fillOffset += mPageOffset * step;
        }
        // Drawn last and at full mRadius, so it covers the outline of the circle it lies on.
        drawCircle(canvas, longOffset + fillOffset, shortOffset, mRadius, mPaintFill);
    }

    private void drawCircle(Canvas canvas, float longCenter, float shortCenter, float radius, Paint paint) {
        // A fully transparent paint would draw nothing, so the call is skipped.
        if (paint.getAlpha() == 0) {
            return;
        }
        // Vertical layout swaps the axes, so callers only work in long and short coordinates.
        if (mOrientation == LinearLayout.HORIZONTAL) {
            canvas.drawCircle(longCenter, shortCenter, radius, paint);
        } else {
            canvas.drawCircle(shortCenter, longCenter, radius, paint);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int count = getPageCount();
        // Same row length as in onDraw, truncated to int with 1 added so the last circle is not
        // clipped; e.g. radius 4 and 3 pages give 33.
        int longSize = count == 0 ? 0 : (int) (count * mRadius * 3 - mRadius) + 1;
        // One circle across, with one extra pixel for the same reason.
        int shortSize = (int) (2 * mRadius) + 1;
        if (mOrientation == LinearLayout.HORIZONTAL) {
            // resolveSize keeps the wanted size unless the parent's measure spec caps or fixes it.
            setMeasuredDimension(resolveSize(longSize + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
                    resolveSize(shortSize + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
        } else {
            setMeasuredDimension(resolveSize(shortSize + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
                    resolveSize(longSize + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // The pager reports the page left of the visible area and the fraction towards the next
        // one.
        mCurrentPage = position;
        mPageOffset = positionOffset;
        invalidate();

        if (mListener != null) {
            mListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }
    }

    @Override
    public void onPageSelected(int position) {
        // While the pager still scrolls, onPageScrolled keeps mCurrentPage up to date.
        if (mSnap || mScrollState == ViewPager.SCROLL_STATE_IDLE) {
            // With snap the circle jumps here at once; without it, this runs only while the pager
            // is idle.
            mCurrentPage = position;
            mSnapPage = position;
            invalidate();
        }

        if (mListener != null) {
            mListener.onPageSelected(position);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // Kept for onPageSelected, which checks for the idle state.
        mScrollState = state;

        if (mListener != null) {
            mListener.onPageScrollStateChanged(state);
        }
    }
}

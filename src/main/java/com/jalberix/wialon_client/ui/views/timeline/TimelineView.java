/*
 * Draws one day as a vertical grid of time rows with labels and places event views in four equal
 * columns by time of day, then shows a popup list when an event is tapped. The static scaleFactor
 * and multFactor are shared by every instance: onMeasure turns scaleFactor into the step length
 * through ScaleHelper and multFactor into the row height, then sizes each child from its time
 * span. onLayout places children with the same time-to-y mapping, so it depends on the column
 * starts and measured sizes from the last measure. onDraw paints the grid, the labels, a closing
 * line and the date box. Before each click, the touch listener stores the touch y that the click
 * listener uses to place the popup.
 */
package com.jalberix.wialon_client.ui.views.timeline;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.jalberix.wialon_client.R;
import com.jalberix.wialon_client.utils.TimeUtils;
import com.jalberix.wialon_client.utils.UIUtils;
import com.wialon.util.DateTime;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import static com.jalberix.wialon_client.utils.UIUtils.dpToPx;
import static com.jalberix.wialon_client.utils.UIUtils.textSize;

public class TimelineView extends ViewGroup {

    /**
     * Static, so one popup is shared by all instances; the click listener returns early while it
     * is showing, which allows only one open popup at a time.
     */
    private static PopupWindow popupWindow;

    /**
     * Takes effect only on the next measure, when onMeasure converts it into timeStep; setting it
     * does not request a layout by itself.
     */
    public static void setScaleFactor(double scaleFactor) {
        TimelineView.scaleFactor = scaleFactor;
    }

    public static double getScaleFactor() {
        return scaleFactor;
    }

    /**
     * Scales the row height; onMeasure, calculateHeight, drawGrid and getCalcHeight all read it,
     * so it is shared by every instance.
     */
    public static void setMultFactor(double multFactor) {
        TimelineView.multFactor = multFactor;
    }

    // region Constant values
    private static final long MIN_TIME = 0;
    /**
     * One day in milliseconds (24 × 60 × 60 × 1000), so HOUR is 3,600,000.
     */
    private static final long MAX_TIME = 86400000;
    private static final long HOUR = MAX_TIME / 24;

    public static double scaleFactor = 1;

    private static final ScaleHelper scaleHelper = new ScaleHelper();
    private static double multFactor = 1;

    /**
     * The width is split into this many equal columns; onLayout throws for a column index at or
     * above it.
     */
    static final int MAX_COLUMN_COUNT = 4;

    /**
     * Height of one time step in pixels before multFactor is applied.
     */
    private static final int DEFAULT_ROW_HEIGHT = (int) dpToPx(32);

    private static final int BACKGROUND_COLOR = Color.parseColor("#f9f9f9");
    private static final int GRAY_TEXT_COLOR = Color.parseColor("#8d8d8d");
    private static final int LINE_COLOR = Color.parseColor("#c6c7c9");

    /**
     * Extra space below the last grid line; TOP_HEIGHT is the band at the top holding the date
     * box, and every row and child is shifted down by it.
     */
    private static final int BOTTOM_HEIGHT = (int) dpToPx(7.75f);
    private static final int TOP_HEIGHT = (int) dpToPx(24.25f);

    private static final Paint LINE_PAINT = new Paint();
    private static final Paint ROUNDED_RECT_PAINT;
    private static final TextPaint LARGE_TIME_PAINT;
    private static final TextPaint SMALL_TIME_PAINT;
    private static final TextPaint DATE_PAINT;

    private static final float LR_PADDING = (int) dpToPx(16);

    private static final float ROUNDED_RECT_WIDTH;
    private static final float ROUNDED_RECT_HEIGHT;

    private static final float ROUNDED_RECT_TOP;

    private static final float ROUNDED_CORNER = (int) dpToPx(8);
    private static final float DATE_TEXT_Y;

    static {
        LINE_PAINT.setColor(LINE_COLOR);
        LINE_PAINT.setStrokeWidth(dpToPx(0.5f));

        LARGE_TIME_PAINT = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
        LARGE_TIME_PAINT.setColor(Color.BLACK);
        LARGE_TIME_PAINT.setTextSize(textSize(16));
        LARGE_TIME_PAINT.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));

        SMALL_TIME_PAINT = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
        SMALL_TIME_PAINT.setColor(GRAY_TEXT_COLOR);
        SMALL_TIME_PAINT.setTextSize(textSize(14));
        SMALL_TIME_PAINT.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));

        DATE_PAINT = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
        DATE_PAINT.setColor(GRAY_TEXT_COLOR);
        DATE_PAINT.setTextSize(textSize(12));
        DATE_PAINT.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));

        ROUNDED_RECT_PAINT = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
        ROUNDED_RECT_PAINT.setColor(LINE_COLOR);
        ROUNDED_RECT_PAINT.setStyle(Paint.Style.STROKE);

        // Sizes the date box from a sample date string, so its width does not follow the real date
        // text: width is the text width plus 16 dp on each side, height is the text height plus 4
        // dp above and below.
        final Rect bounds = new Rect();
        final String dateString = "00.00.0000";
        DATE_PAINT.getTextBounds(dateString, 0, dateString.length(), bounds);

        final float padding = dpToPx(4);

        ROUNDED_RECT_WIDTH = bounds.width() + LR_PADDING * 2;
        ROUNDED_RECT_HEIGHT = bounds.height() + padding * 2;

        ROUNDED_RECT_TOP = 0;
        // The baseline sits 4 dp below the text height, which places the text inside the box's
        // vertical padding.
        DATE_TEXT_Y = ROUNDED_RECT_TOP + bounds.height() + padding;
    }
    // endregion

    private long timeStep;
    /**
     * The defaults cover one day with 48 steps of 1,800,000 ms (30 minutes); onMeasure recomputes
     * both as MAX_TIME / timeStep.
     */
    private long timeStepCount;

    private String currentDayAsString = "";

    private DateFormat mDateFormat;

    /**
     * Left x of each column, filled in onMeasure; null after reset until the next measure runs.
     */
    private int[] eventXPoint;

    /**
     * Pixels per timeStep, equal to DEFAULT_ROW_HEIGHT × multFactor.
     */
    private double rowHeight;

    private int eventColumnWidth;

    private final View.OnClickListener clickListener = new ItemClickListener();
    private final View.OnTouchListener touchListener = new EventViewTouchListener();

    private TimelineFragment.TimelineAdapter timelineAdapter;
    private TimelineItemCallback callback;

    /**
     * Y of the last touch inside an event view, in that child's coordinates; the click listener
     * adds it to the popup's y.
     */
    private int childYTouch = 0;

    public TimelineView(Context context) {
        super(context);
        init(context);
    }

    public TimelineView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public TimelineView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public TimelineView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }

    private void init(Context context) {
        // A ViewGroup skips onDraw by default, and without this call the grid would never be
        // drawn.
        setWillNotDraw(false);

        mDateFormat = TimeUtils.getDeviceDefaultTimeFormat(context);
        // Grid labels format plain offsets from 0 as Dates, and in UTC offset 0 is 00:00, so each
        // label reads as a time of day.
        mDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

        rowHeight = DEFAULT_ROW_HEIGHT;

        timeStepCount = 48;
        timeStep = 1800000;

        setBackgroundColor(BACKGROUND_COLOR);
    }

    public void setAdapter(TimelineFragment.TimelineAdapter timelineAdapter) {
        this.timelineAdapter = timelineAdapter;
    }

    /**
     * The column index becomes the layout position, the color choice and the tag's tabPosition.
     * hasNextDay is true when the last event's end (to.t in seconds, × 1000 to milliseconds) is
     * later than the pair's end. The events list needs at least one entry, and addView starts a
     * new layout.
     */
    public void add(PairTime pairTime, int position, int column) {
        int eventCounts = pairTime.events.size();
        EventView child = new EventView(getContext(), eventCounts);
        TimelineView.LayoutParams lp = new TimelineView.LayoutParams(pairTime.start, pairTime.end,
                pairTime.events.get(pairTime.events.size() - 1).to.t * 1000 > pairTime.end, column);

        child.setLayoutParams(lp);
        child.setOnClickListener(clickListener);
        child.setOnTouchListener(touchListener);
        child.setColors(TimelineUtils.getColumnColor(column), TimelineUtils.getSelectedColumnColor(column));
        child.setTag(new Tag(position, column));
        addView(child);
    }

    public void setDate(String dateAsString) {
        this.currentDayAsString = dateAsString;
    }

    public void setTimelineItemCallback(TimelineItemCallback callback) {
        this.callback = callback;
    }

    /**
     * Drops all children and column data; requestLayout rebuilds the column starts during the next
     * measure.
     */
    public void reset() {
        eventXPoint = null;
        eventColumnWidth = 0;

        removeAllViews();
        requestLayout();
        invalidate();
    }

    /**
     * The order matters: timeStep and rowHeight must be set before the height and child sizes, and
     * eventColumnWidth before the column starts. With timeStep 1,800,000 and multFactor 1 there
     * are 48 rows, so the height is 48 × 32 dp plus padding, TOP_HEIGHT and BOTTOM_HEIGHT.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        timeStep = scaleHelper.convert(scaleFactor).intValue();
        timeStepCount = (int) (MAX_TIME / timeStep);

        rowHeight = DEFAULT_ROW_HEIGHT * multFactor;

        // Uses the width from the previous measure plus padding, and resolveSizeAndState weighs it
        // against the parent's spec, for example taking the spec size when it is EXACTLY.
        final int calculatedWidth = getMeasuredWidth()
                + getPaddingLeft() + getPaddingRight();
        final int width = resolveSizeAndState(calculatedWidth, widthMeasureSpec, 1);

        eventColumnWidth = getColumnWidth(
                MeasureSpec.getSize(width)
        );

        calculateColumnStartXPoints();

        final int height = calculateHeight()
                + getPaddingBottom() + getPaddingTop()
                + TOP_HEIGHT + BOTTOM_HEIGHT;

        determineChildsSize();

        setMeasuredDimension(width, height);
    }

    /**
     * Integer division, so a width of 1083 px gives columns of 270 px and the remaining 3 px stay
     * empty.
     */
    private int getColumnWidth(int parentWidth) {
        return parentWidth / MAX_COLUMN_COUNT;
    }

    /**
     * With a column width of 270 the starts are 0, 270, 540 and 810.
     */
    private void calculateColumnStartXPoints() {
        eventXPoint = new int[MAX_COLUMN_COUNT];
        int xPoint = 0;
        for (int i = 0; i < MAX_COLUMN_COUNT; i++) {
            eventXPoint[i] = xPoint;
            xPoint += eventColumnWidth;
        }
    }

    private int calculateHeight() {
        return (int) (DEFAULT_ROW_HEIGHT * timeStepCount * multFactor);
    }

    /**
     * A child whose time falls outside the day gets height -1 from calculateChildHeight; it is
     * neither resized nor measured here.
     */
    private void determineChildsSize() {
        final int count = getChildCount();

        for (int i = 0; i < count; i++) {
            final View child = getChildAt(i);
            final LayoutParams layoutParams = (LayoutParams) child.getLayoutParams();

            final int height = calculateChildHeight(layoutParams.timeStart, layoutParams.timeEnd, layoutParams.hasNextDay);

            if (height != -1) {
                layoutParams.width = eventColumnWidth;
                layoutParams.height = height;
                // sourceHeight keeps the real span so onLayout can center a stretched child on it.
                layoutParams.sourceHeight = layoutParams.height;
                layoutParams.drawCircle = false;

                // Very short events are stretched to a full row and drawn as a circle
                if (layoutParams.height < DEFAULT_ROW_HEIGHT * 3.0f / 4.0f) {
                    layoutParams.height = DEFAULT_ROW_HEIGHT;
                    layoutParams.drawCircle = true;
                }

                child.measure(
                        MeasureSpec.makeMeasureSpec(
                                layoutParams.width,
                                MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(
                                layoutParams.height,
                                MeasureSpec.EXACTLY)
                );

                // Redraws the child so its circle shape is painted at the new size.
                if (layoutParams.drawCircle) {
                    child.invalidate();
                }
            }
        }
    }

    /**
     * Maps each time to y = rowHeight × (offset / timeStep). For 09:00–10:30 with timeStep
     * 1,800,000 and rowHeight 96, yStart = 96 × 18 = 1728 and yEnd = 96 × 21 = 2016, giving a
     * height of 288. Returns -1 if either end is out of range.
     */
    private int calculateChildHeight(final long timeStart, final long timeEnd, boolean hasNextDay) {
        final long keyStart = findTimelineKeyByTime(timeStart);
        final double yStart = rowHeight * (keyStart / (double) timeStep);

        final long keyEnd = findTimelineKeyByTime(timeEnd);
        final double yEnd = rowHeight * (keyEnd / (double) timeStep);

        return keyStart != -1 && keyEnd != -1 ? (int) (yEnd - yStart) : -1;
    }

    /**
     * Returns the offset of time from the start of its day in DateTime's simple time zone.
     * MILLISECOND is not cleared, so the sub-second part cancels out: 09:00:00.500 gives
     * 32,400,000. Out-of-range values are logged and become -1, while 0 stays a valid key for
     * midnight.
     */
    private long findTimelineKeyByTime(long time) {
        Calendar calendar = Calendar.getInstance(DateTime.getSimpleTimeZone());
        calendar.setTimeInMillis(time);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        time = time - calendar.getTimeInMillis();

        if (time < MIN_TIME || time > MAX_TIME) {
            Log.e(TimelineView.class.getSimpleName(), String.format("time must be between %d and %d. [time = %d]", MIN_TIME, MAX_TIME, time));
            time = -1;
        }

        return time;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Children are drawn later in dispatchDraw, so they appear on top of the grid.
        super.onDraw(canvas);

        drawGrid(canvas);
    }

    /**
     * With timeStep 1,800,000, row 2 gives 3,600,000 % 3,600,000 = 0 (large label), while row 3
     * gives 5,400,000 (small label).
     */
    private boolean isFullHour(final int i) {
        return (i * timeStep) % HOUR == 0;
    }

    private void drawGrid(final Canvas canvas) {
        final Date date = new Date();
        // Each line takes four floats (x0, y0, x1, y1), so all rows can go into a single drawLines
        // call.
        final float[] pts = new float[(int) timeStepCount * 4];
        final int width = getWidth();
        final int height = getHeight();
        final int stopX = width;

        // Width 0 is a one-pixel hairline; it overrides the 0.5 dp set in the static block on this
        // shared paint.
        LINE_PAINT.setStrokeWidth(0);

        final float paddingX = dpToPx(8);
        final float paddingY = dpToPx(4);

        for (int i = 0; i < timeStepCount; i++) {
            final long time = timeStep * i;

            // Recomputed from the current multFactor, so the grid follows multFactor at draw time
            // while child positions come from the last layout.
            rowHeight = DEFAULT_ROW_HEIGHT * multFactor;
            final float y = (float) (rowHeight * i + TOP_HEIGHT);

            date.setTime(time);
            final String str = mDateFormat.format(date);
            final Rect bounds = new Rect();

            final Paint textPaint = isFullHour(i) ? LARGE_TIME_PAINT : SMALL_TIME_PAINT;
            textPaint.getTextBounds(str, 0, str.length(), bounds);

            final float startX = stopX;

            // Each row's line starts 4 dp to the right of its label and runs to the view's right
            // edge.
            setupPoints(pts, i, paddingX + bounds.width() + paddingY, y, startX);

            // Using y plus half the text height as the baseline centers the label vertically on
            // its row line.
            canvas.drawText(str, paddingX, y + bounds.height() / 2, textPaint);
        }

        canvas.drawLines(pts, LINE_PAINT);

        // Closes the grid at the bottom edge of the last row.
        final float y = (float) (rowHeight * timeStepCount + TOP_HEIGHT);

        final float startX = 0;
        final float stopX1 = width;

        canvas.drawLine(startX, y, stopX1, y, LINE_PAINT);

        // Centers the date box horizontally; with ROUNDED_RECT_TOP at 0 it sits inside the
        // TOP_HEIGHT band.
        final float roundedRectLeft = (width - ROUNDED_RECT_WIDTH) / 2;
        drawRect(canvas, roundedRectLeft, ROUNDED_RECT_TOP, ROUNDED_RECT_WIDTH, ROUNDED_RECT_HEIGHT, ROUNDED_CORNER);

        canvas.drawText(this.currentDayAsString, roundedRectLeft + LR_PADDING, DATE_TEXT_Y, DATE_PAINT);
    }

    /**
     * Canvas.drawRoundRect with float edges exists only from API 21, so older versions draw a path
     * built by TimelineUtils instead.
     */
    private void drawRect(Canvas canvas, float left, float top, float width, float height, float corner) {
        if (Build.VERSION.SDK_INT >= 21) {
            canvas.drawRoundRect(left, top, left + width, top + height, corner, corner, ROUNDED_RECT_PAINT);
        } else {
            canvas.drawPath(TimelineUtils.drawPreLollipopRoundRect(left, top, left + width, top + height, corner, corner, false), ROUNDED_RECT_PAINT);
        }
    }

    /**
     * The line for row index starts at slot 4 × index, so index 3 fills slots 12–15.
     */
    private void setupPoints(float[] pts, final int index, final float startX, final float y, final float stopX) {
        /**
         * startX - X where line starts
         * y - Y where line starts
         *
         * stopX - X where line stops
         * y - Y where line stops
         */

        final int pointsIndex = 4 * index;
        pts[pointsIndex + 0] = startX;
        pts[pointsIndex + 1] = y;
        pts[pointsIndex + 2] = stopX;
        pts[pointsIndex + 3] = y;
    }

    /**
     * Params of any other type are replaced through generateLayoutParams(ViewGroup.LayoutParams),
     * which returns default params and drops the source's values.
     */
    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams lp) {
        return lp instanceof TimelineView.LayoutParams;
    }

    /**
     * Zero size, time 0 and column 0.
     */
    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new TimelineView.LayoutParams(0, 0);
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new TimelineView.LayoutParams(getContext(), attrs);
    }

    @Override
    protected LayoutParams generateLayoutParams(ViewGroup.LayoutParams lp) {
        return generateDefaultLayoutParams();
    }

    /**
     * Needs eventXPoint and measured sizes from the preceding onMeasure. The top uses the same
     * time-to-y formula as the heights, rounded, then shifted by TOP_HEIGHT. offsetY centers a
     * stretched child on its real span: with sourceHeight 10 and height 96, offsetY is 43 and the
     * child moves up 43 px.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        final int count = getChildCount();

        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            LayoutParams lp = (LayoutParams) child.getLayoutParams();

            if (lp.height == -1) {
                continue;
            }

            if (lp.position >= MAX_COLUMN_COUNT) {
                throw new IllegalArgumentException(String.format("LayoutParams.position must be less than MAX_COLUMN_COUNT. " +
                        "[position = %d; MAX_COLUMN_COUNT = %d]", lp.position, MAX_COLUMN_COUNT));
            }

            final int childLeft = eventXPoint[lp.position];

            final long key = findTimelineKeyByTime(lp.timeStart);
            final int childTop = (int) Math.round(rowHeight * (key / (double) timeStep));

            final int childBottom = childTop + child.getMeasuredHeight();
            final int childRight = childLeft + child.getMeasuredWidth();

            final int offsetY = (lp.height - lp.sourceHeight) / 2;
            child.layout(childLeft, childTop + TOP_HEIGHT - offsetY, childRight, childBottom + TOP_HEIGHT - offsetY);
        }
    }

    /**
     * Uses timeStepCount from the last measure. With 48 rows of 32 px, TOP_HEIGHT 24,
     * BOTTOM_HEIGHT 7 and multFactor 1, this gives 1567, and 3134 at scale 2.
     */
    public double getCalcHeight(double scale) {
        final double calculatedHeight = multFactor * DEFAULT_ROW_HEIGHT * timeStepCount + TOP_HEIGHT + BOTTOM_HEIGHT;

        final double value = scale * calculatedHeight;

        return value;
    }

    /**
     * timeStart and timeEnd are epoch milliseconds, and position is the column index.
     * determineChildsSize fills sourceHeight and drawCircle during each measure.
     */
    public static class LayoutParams extends ViewGroup.LayoutParams {
        public final int position;

        final long timeStart;
        final long timeEnd;

        final boolean hasNextDay;

        public int sourceHeight;
        public boolean drawCircle;

        private LayoutParams(Context c, AttributeSet attrs) {
            super(c, attrs);

            timeStart = 0;
            timeEnd = 0;
            position = 0;
            hasNextDay = false;
        }

        private LayoutParams(int width, int height) {
            super(width, height);

            timeStart = 0;
            timeEnd = 0;
            position = 0;
            hasNextDay = false;
        }

        private LayoutParams(ViewGroup.LayoutParams source) {
            super(source);

            timeStart = 0;
            timeEnd = 0;
            position = 0;
            hasNextDay = false;
        }

        /**
         * Width and height start at 0 and are set during measure.
         */
        public LayoutParams(long timeStart, long timeEnd, boolean hasNextDay, int position) {
            super(0, 0);

            this.timeStart = timeStart;
            this.timeEnd = timeEnd;

            this.position = position;

            this.hasNextDay = hasNextDay;
        }
    }

    /**
     * Returns false so the touch still reaches the view's own handling and the click can fire; the
     * last event before a click is the release, whose y is kept.
     */
    private class EventViewTouchListener implements OnTouchListener {

        @Override
        public boolean onTouch(View view, MotionEvent event) {
            childYTouch = (int) event.getY();
            return false;
        }
    }

    /**
     * Does nothing without a callback or while a popup is showing. Otherwise it marks the view
     * checked and stores its tag in TimelineFragment, and the dismiss listener undoes both.
     */
    private class ItemClickListener implements OnClickListener {

        @Override
        public void onClick(final View view) {
            if (callback == null) {
                return;
            }

            if (popupWindow != null && popupWindow.isShowing()) {
                return;
            }

            TimelineFragment.eventViewTag = (Tag) view.getTag();
            ((EventView) view).check(true);

            final View popupContainerView = UIUtils.inflate(getContext(), R.layout.view_timeline_popup);
            final ViewGroup contentContainer = (ViewGroup) popupContainerView.findViewById(R.id.contentContainer);

            final Tag tag = (Tag) view.getTag();
            final ListView popupListView = callback.getPopupListView(TimelineView.this, tag.pairOrder, tag.tabPosition);
            popupListView.setVerticalScrollBarEnabled(false);

            // The left strip's background is taken from the array by tabPosition; the TypedArray
            // is recycled once it has been read.
            final TypedArray colors = getResources().obtainTypedArray(R.array.timeline_popups);
            final View left = popupContainerView.findViewById(R.id.left);
            left.setBackgroundResource(colors.getResourceId(tag.tabPosition, 0));
            colors.recycle();

            // The list height comes from the item count, and the popup adds 32 dp to it.
            final int height = TimelineUtils.getListViewHeight(popupListView.getAdapter().getCount());
            final FrameLayout.LayoutParams listViewParams = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    height);

            contentContainer.addView(popupListView, listViewParams);
            final int width = getResources().getDimensionPixelSize(R.dimen.timeline_popup_container_width);
            popupWindow = new PopupWindow(popupContainerView, width, height + (int) dpToPx(32), true);
            popupWindow.setOutsideTouchable(true);
            popupWindow.setFocusable(true);
            popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

            final int[] position = new int[2];
            view.getLocationOnScreen(position);

            // x is half the event view's screen x; y is the view's screen top plus the touch y
            // inside it, so the popup opens where the user tapped.
            popupWindow.showAtLocation(TimelineView.this, Gravity.NO_GRAVITY, position[0] / 2, position[1] + childYTouch);

            popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {

                @Override
                public void onDismiss() {
                    TimelineFragment.eventViewTag = null;
                    ((EventView) view).check(false);
                    // Refreshes the adapter so the list reflects the cleared selection.
                    if(timelineAdapter != null) {
                        timelineAdapter.notifyDataSetChanged();
                    }
                }
            });
        }
    }

    /**
     * Compares by both fields, so tags with equal values match, for example against
     * TimelineFragment.eventViewTag. The hash of (2, 1) is 2 × 31 + 1 = 63.
     */
    public class Tag {
        private final int pairOrder;
        private final int tabPosition;

        Tag(int pairOrder, int tabPosition) {
            this.pairOrder = pairOrder;
            this.tabPosition = tabPosition;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }

            if (!(o instanceof Tag)) {
                return false;
            }

            Tag tag = (Tag) o;

            if (pairOrder != tag.pairOrder) {
                return false;
            }

            return tabPosition == tag.tabPosition;
        }

        @Override
        public int hashCode() {
            return pairOrder * 31 + tabPosition;
        }
    }

    /**
     * Supplies the ListView shown in the popup for a pair order and tab position; each click adds
     * the returned view to a freshly inflated container.
     */
    public interface TimelineItemCallback {
        ListView getPopupListView(TimelineView timelineView, int pairOrder, int tabPosition);
    }
}

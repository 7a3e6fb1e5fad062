/*
 * Draws one timeline event as a bar in its normal or selected colour, optionally with a 16 dp
 * circle centred on it, and prints the event count in bold white text when it exceeds one. Layout
 * data comes from TimelineView.LayoutParams: a height of -1 skips drawing, and drawCircle adds the
 * circle and shrinks the bar to sourceHeight. Selection comes from check or from the view's tag
 * matching TimelineFragment.eventViewTag during drawing. The constructor that takes a count caps
 * it at 99 before init measures its text.
 */
package com.jalberix.wialon_client.ui.views.timeline;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.jalberix.wialon_client.utils.UIUtils;

public class EventView extends View {

    private static final float LIMIT_HEIGHT = UIUtils.dpToPx(32.0F) * 2.0F / 3.0F;

    private int normalColor;

    private int selectedColor;

    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private final Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private Rect textBounds;

    private int eventsNumber;

    private boolean isSelected;

    public EventView(Context context) {
        super(context);
        init(context);
    }

    public EventView(Context context, int eventsNumber) {
        super(context);
        // Counts above 99 are capped so the label has at most two digits; the cap comes before
        // init, which measures this text.
        this.eventsNumber = eventsNumber > 99 ? 99 : eventsNumber;
        init(context);
    }

    public EventView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public EventView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public EventView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }

    /**
     * Constructors without a count leave eventsNumber at 0, so init measures the text "0" for
     * them.
     */
    private void init(Context context) {
        circlePaint.setColor(Color.WHITE);
        textBounds = new Rect();

        String input = String.valueOf(eventsNumber);

        textPaint.setColor(Color.WHITE);
        int textSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics());
        textPaint.setTextSize(textSize);
        textPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        textPaint.setTextAlign(Paint.Align.CENTER);
        // Measured once here; onDraw uses the height to centre the digits vertically.
        textPaint.getTextBounds(input, 0, input.length(), textBounds);
    }

    public void setColors(int normalColor, int selectedColor) {
        this.normalColor = normalColor;
        this.selectedColor = selectedColor;
        // This sets the View's framework selected state, which is separate from the isSelected
        // field that picks the paint colour.
        setSelected(true);
    }

    /**
     * Sets the field that chooses the selected colour and requests a redraw.
     */
    public void check(boolean isChecked) {
        isSelected = isChecked;
        invalidate();
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        return super.onSaveInstanceState();
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        TimelineView.LayoutParams lp = (TimelineView.LayoutParams) getLayoutParams();
        if (lp.height == -1) {
            return;
        }
        super.onDraw(canvas);
        // A view whose tag equals the fragment's stored tag becomes selected while drawing and
        // stays so until check clears it.
        if (!isSelected && TimelineFragment.eventViewTag != null) {
            if (TimelineFragment.eventViewTag.equals(getTag())) {
                isSelected = true;
            }
        }
        linePaint.setColor(isSelected ? selectedColor : normalColor);
        int barTop = 0;
        int barHeight = getHeight();
        if (lp.drawCircle) {
            canvas.drawCircle(getWidth() / 2, getHeight() / 2, UIUtils.dpToPx(16.0F), linePaint);
            // The bar is centred vertically: with a height of 96 and sourceHeight 32 it runs from
            // 32 to 64.
            barTop = (getHeight() - lp.sourceHeight) / 2;
            barHeight = lp.sourceHeight;
        }
        canvas.drawRect(0, barTop, getWidth(), barTop + barHeight, linePaint);
        if (eventsNumber > 1) {
            // The baseline sits half the text height below centre so the digits appear vertically
            // centred.
            canvas.drawText(String.valueOf(eventsNumber), getWidth() / 2, getHeight() / 2 + textBounds.height() / 2, textPaint);
        }
    }
}

/*
 * A vertical, horizontally centred block showing a name, a value and a coloured indicator,
 * inflated from a layout into itself. Every constructor calls init, so the three child views are
 * looked up before any setter can run. setColor tints the name text and the indicator together,
 * while setName and setValue only change text.
 */
package com.jalberix.wialon_client.ui.views.timeline;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalberix.wialon_client.R;
import com.jalberix.wialon_client.utils.UIUtils;

public class StatisticView extends LinearLayout {

    public StatisticView(Context context) {
        super(context);
        init(context);
    }

    public StatisticView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public StatisticView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public StatisticView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }

    private TextView nameTextView;
    private TextView valueTextView;

    private View indicatorView;


    private void init(Context context) {
        final View root = UIUtils.inflateToParent(context, R.layout.view_statistic, this);

        // Stacks the inflated children vertically and centres them across. Being focusable and
        // clickable lets the whole block take focus and report clicks.
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER_HORIZONTAL);
        setFocusable(true);
        setClickable(true);
        nameTextView = (TextView) root.findViewById(R.id.name);
        valueTextView = (TextView) root.findViewById(R.id.value);
        indicatorView = root.findViewById(R.id.indicator);
    }

    public void setColor(int color) {
        // The same colour goes to the name text and to the indicator's background, so the two
        // always match.
        nameTextView.setTextColor(color);
        indicatorView.setBackgroundColor(color);
    }

    public void setName(String name) {
        nameTextView.setText(name);
    }

    public void setValue(String value) {
        valueTextView.setText(value);
    }
}

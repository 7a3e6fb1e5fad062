/*
 * A clickable tab showing a name with a coloured dot drawable and a coloured indicator view. It
 * inflates view_filter_tab into itself and starts unselected. setColor tints the dot and colours
 * the indicator with the same value. Selection is just the indicator's visibility, which
 * isSelected reads back instead of the View's own selected flag.
 */
package com.jalberix.wialon_client.ui.views.timeline;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.jalberix.wialon_client.R;
import com.jalberix.wialon_client.utils.UIUtils;

public class FilterTab extends FrameLayout {

    private TextView nameTextView;

    private View indicatorView;

    public FilterTab(Context context) {
        super(context);
        init(context);
    }

    public FilterTab(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public FilterTab(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public FilterTab(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }

    private void init(Context context) {
        // Inflated into this layout, so the views found below are children of this tab.
        View view = UIUtils.inflateToParent(context, R.layout.view_filter_tab, this);
        setFocusable(true);
        setClickable(true);
        nameTextView = (TextView) view.findViewById(R.id.name);
        indicatorView = view.findViewById(R.id.indicator);
        // Every tab starts unselected, with the indicator hidden.
        selectTab(false);
    }

    public void setColor(int color) {
        Drawable circle = getResources().getDrawable(R.drawable.shape_filter_circle);
        // The circle gets the same colour as the indicator so dot and strip match.
        Drawable drawableLeft = UIUtils.tintColorMutate(circle, color);
        nameTextView.setCompoundDrawablesWithIntrinsicBounds(drawableLeft, null, null, null);
        indicatorView.setBackgroundColor(color);
    }

    public void setName(String name) {
        nameTextView.setText(name);
    }

    public void selectTab(boolean selectTab) {
        // INVISIBLE rather than GONE keeps the indicator's space, so the tab keeps its size when
        // selection changes.
        int visibility = selectTab ? View.VISIBLE : View.INVISIBLE;
        indicatorView.setVisibility(visibility);
    }

    @Override
    public boolean isSelected() {
        return indicatorView.getVisibility() == View.VISIBLE;
    }
}

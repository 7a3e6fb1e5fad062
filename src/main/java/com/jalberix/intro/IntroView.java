/*
 * Lays out an onboarding screen as a vertical stack: a text button at the top, a pager of image
 * pages filling the remaining height, an action button shown only on the last page, and a circle
 * page indicator. Nothing loads until setData runs. setData creates the IntroAdapter, wires one
 * click listener to both buttons and attaches the indicator to the pager. After that, each page
 * change stops the previous page's WebView, loads the new one, swaps the visible button and
 * reports the page to an optional listener; onStart loads and reports the page shown first.
 */
package com.jalberix.intro;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalberix.intro.indicator.CirclePageIndicator;

public class IntroView extends LinearLayout {

    private ViewPager pager;
    private CirclePageIndicator indicator;
    private IntroAdapter adapter;
    private TextView topButton;
    private Button bottomButton;

    /**
     * Optional; while null, page changes are not reported.
     */
    private OnPageSelectedListener listener;

    public IntroView(Context context) {
        super(context);
        init(context);
    }

    public IntroView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public IntroView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(final Context context) {
        setOrientation(LinearLayout.VERTICAL);

        // Screens sized small or normal are locked to portrait; this casts the context to
        // Activity, so on those screens the view must be created with an Activity context.
        if (!isTablet(context)) {
            ((Activity) context).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        topButton = new TextView(context);
        topButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        topButton.setTextColor(getResources().getColor(R.color.tutorial_skip_button_color));
        topButton.setAllCaps(true);
        // 16dp in pixels, reused below as the base unit for padding and corner radius.
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics());
        topButton.setPadding(0, padding, padding, 0);

        LayoutParams topParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        topParams.gravity = Gravity.END;
        addView(topButton, topParams);


        pager = new ViewPager(context);
        // Height 0 with weight 1 gives the pager all the vertical space the other three children
        // leave.
        addView(pager, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));

        bottomButton = new Button(context);
        bottomButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        // Horizontal padding of three base units, i.e. 48dp.
        bottomButton.setPadding(padding * 3, 0, padding * 3, 0);
        bottomButton.setTextColor(Color.GRAY);

        //Hacks around API v16 restrictions
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(Color.WHITE);
        // Half the base unit with integer division, e.g. 32px padding gives a 16px corner radius.
        shape.setCornerRadius(padding / 2);

        // setBackground exists only from API 16; older versions take the same drawable through
        // setBackgroundDrawable.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            bottomButton.setBackground(shape);
        } else {
            bottomButton.setBackgroundDrawable(shape);
        }

        bottomButton.setAllCaps(true);
        // INVISIBLE rather than GONE keeps its space reserved, so the layout does not shift when
        // it appears on the last page.
        bottomButton.setVisibility(INVISIBLE);

        LayoutParams bottomParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        bottomParams.gravity = Gravity.CENTER_HORIZONTAL;
        addView(bottomButton, bottomParams);

        indicator = new CirclePageIndicator(context);
        indicator.setPadding(0, padding * 2, 0, padding);
        addView(indicator, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);


        indicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            // Index of the page whose WebView was last loaded here; starts at 0, the pager's first
            // page.
            private int previousPosition = 0;

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Page changes are ignored until setData has created the adapter.
                if (adapter != null) {
                    // Pauses the page being left before loading the new one.
                    adapter.stopLoading(previousPosition);
                    previousPosition = position;
                    adapter.load(position);

                    // With 3 pages, position 2 equals count - 1, so the top button hides and the
                    // bottom button shows; any earlier position does the opposite.
                    topButton.setVisibility(position >= adapter.getCount() - 1 ? INVISIBLE : VISIBLE);
                    bottomButton.setVisibility(position >= adapter.getCount() - 1 ? VISIBLE : INVISIBLE);

                    // Reports the pager's current item rather than the callback position, with a
                    // flag telling whether it is the last page.
                    if (listener != null) listener.onPageSelected(pager.getCurrentItem(),
                            pager.getCurrentItem() == adapter.getCount() - 1);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    public void setOnPageSelectedListener(OnPageSelectedListener listener) {
        this.listener = listener;
    }

    public void setData(String[] svgUrls,
                        String[] titles,
                        String[] subtitles,
                        String topText,
                        String bottomText,
                        int textColor,
                        OnClickListener listener) {
        // A new adapter replaces any earlier one and builds all its pages at once; the three
        // arrays must follow IntroAdapter's length rule.
        adapter = new IntroAdapter(getContext(), svgUrls, titles, subtitles, textColor);
        pager.setAdapter(adapter);

        topButton.setText(topText);
        topButton.setOnClickListener(listener);
        // Both buttons share one listener, so a handler that must tell them apart has to check
        // which view was clicked.
        bottomButton.setOnClickListener(listener);
        bottomButton.setText(bottomText);
        indicator.setViewPager(pager);
    }

    public void setTopButtonTextColor(int color) {
        topButton.setTextColor(color);
    }

    public void onStart() {
        if (adapter != null) {
            // Loads and reports the page currently shown; later selections go through the
            // page-change callback above.
            adapter.load(pager.getCurrentItem());

            if (listener != null) listener.onPageSelected(pager.getCurrentItem(), pager.getCurrentItem() == adapter.getCount() - 1);
        }
    }

    private boolean isTablet(Context context) {
        // Keeps only the size bits of screenLayout; small and normal count as phones, while large,
        // xlarge or undefined all return true.
        int screenLayout = context.getResources().getConfiguration().screenLayout &
                Configuration.SCREENLAYOUT_SIZE_MASK;
        switch (screenLayout) {
            case Configuration.SCREENLAYOUT_SIZE_SMALL:
                return false;
            case Configuration.SCREENLAYOUT_SIZE_NORMAL:
                return false;
            default:
                return true;
        }
    }

    /**
     * Receives the zero-based page index and whether that page is the last one.
     */
    public interface OnPageSelectedListener {
        void onPageSelected(int index, boolean isLast);
    }
}

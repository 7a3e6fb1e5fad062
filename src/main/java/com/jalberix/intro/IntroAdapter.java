/*
 * Builds one page per image for a pager. Each page is a centered column holding a square WebView
 * that shows the image, then a title and a subtitle. The constructor creates all pages up front,
 * and the pager attaches and detaches those same objects as it needs them. The host controls
 * loading: load renders a page's image and, shortly after, blanks the pages next to it, while
 * stopLoading pauses a page that is being left.
 */
package com.jalberix.intro;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

public class IntroAdapter extends PagerAdapter {

    private Context context;

    /**
     * Stays the default only until the constructor assigns the passed color; create reads it when
     * it builds each page.
     */
    private int textColor = Color.BLACK;

    /**
     * Pages indexed by position and parallel to svg; each entry is the FrameLayout that create
     * returns.
     */
    private ViewGroup[] views;
    private String[] svg;

    /**
     * Asset root on Android, so relative image URLs inside the generated HTML resolve to files
     * bundled in the app's assets.
     */
    private static final String BASE_URL = "file:///android_asset/";

    /**
     * The %s is replaced by an image URL, which becomes a centered, non-repeating background of a
     * div stretched over the whole page, so the image sits in the middle of the WebView box.
     */
    private static final String WRAPPER = "<html><body><div style=\"margin:0; padding:0; top:0; bottom:0; "
            + "left:0; right:0; position:absolute; background:url(%s) no-repeat center;\"/></body></html>";

    /**
     * The page count comes from imageUrls, so titles and subtitles need at least as many entries
     * or the loop throws ArrayIndexOutOfBoundsException.
     */
    public IntroAdapter(Context context, String[] imageUrls, String[] titles, String[] subtitles, int textColor) {
        this.textColor = textColor;
        this.context = context;

        this.svg = imageUrls;
        views = new ViewGroup[svg.length];

        for (int i = 0; i < svg.length; i++) {
            views[i] = create(titles[i], subtitles[i]);
        }
    }

    public void setTextColor(int textColor) {
        this.textColor = textColor;
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {
        // Returns the prebuilt view, which isViewFromObject matches by identity.
        final ViewGroup view = views[position];
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView(views[position]);
    }

    private ViewGroup create(String title, String subtitle) {
        // Reads the screen size and orientation at build time, so every page gets the same square
        // side.
        int size = getWebViewSize();

        FrameLayout frame = new FrameLayout(context);

        LinearLayout group = new LinearLayout(context);
        group.setOrientation(LinearLayout.VERTICAL);
        group.setGravity(Gravity.CENTER);


        final WebView webView = new WebView(context);

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.setBackgroundColor(Color.TRANSPARENT);
        webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        // The WebView must be the group's first child, because getWebView finds it at index 0.
        group.addView(webView, size, size);
        webView.setScrollContainer(false);

        webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);

        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);

        // Swallow move events so the page cannot be scrolled
        webView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Consumes only ACTION_MOVE, so taps and other events still reach the WebView
                // while drags cannot scroll the image.
                return motionEvent.getAction() == MotionEvent.ACTION_MOVE;
            }
        });


        TextView textView = new TextView(context);
        textView.setText(title);
        textView.setTextColor(textColor);
        textView.setGravity(Gravity.CENTER);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
        // 20dp converted to pixels for the current density, e.g. 40px at density 2.0.
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, context.getResources().getDisplayMetrics());
        textView.setPadding(0, padding, 0, padding);
        group.addView(textView, size, ViewGroup.LayoutParams.WRAP_CONTENT);

        TextView subtitleView = new TextView(context);
        subtitleView.setText(subtitle);
        subtitleView.setTextColor(textColor);
        subtitleView.setGravity(Gravity.CENTER);
        subtitleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        group.addView(subtitleView, size, ViewGroup.LayoutParams.WRAP_CONTENT);

        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.CENTER;
        frame.addView(group, layoutParams);
        return frame;
    }

    public void load(final int position) {
        // Embeds the page's URL into WRAPPER; the base URL below lets a relative path resolve
        // against the app assets.
        String data = String.format(WRAPPER, svg[position]);

        WebView webView = getWebView(position);

        webView.clearCache(true);
        // Resumes a WebView that stopLoading may have paused when this page was last left.
        webView.onResume();
        webView.loadDataWithBaseURL(BASE_URL, data, "text/html", "UTF-8", null);

        // The Handler is bound to the calling thread's looper, so load must run on a looper thread
        // such as the UI thread; after 50 ms the neighbouring pages are blanked, leaving only this
        // page's image loaded among its neighbours.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                clearNearestWebView(position);
            }
        }, 50);
    }

    public void stopLoading(int position) {
        WebView webView = getWebView(position);
        webView.stopLoading();
        webView.onPause();
        webView.destroyDrawingCache();
    }

    private int getWebViewSize() {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        int size = Math.min(metrics.widthPixels, metrics.heightPixels);
        // Side of the square WebView as a share of the shorter screen edge, e.g. 1080x1920 in
        // portrait gives 1080 * 0.7 = 756px; landscape uses 0.48 instead.
        return (int) (size * (isPortrait(context) ? 0.7f : 0.48f));
    }

    private void clearNearestWebView(int position) {
        // Blanks the one or two adjacent pages: with 5 pages, position 0 clears 1, position 4
        // clears 3, and position 2 clears 1 and 3. A single page has no neighbours, so nothing is
        // cleared.
        if (position == 0) {
            if (views.length > 1) {
                getWebView(position + 1).loadUrl("about:blank");
            }
        } else if (position == views.length - 1) {
            getWebView(position - 1).loadUrl("about:blank");
        } else {
            getWebView(position + 1).loadUrl("about:blank");
            getWebView(position - 1).loadUrl("about:blank");
        }
    }

    private WebView getWebView(int position) {
        // Walks frame, then column, then first child, matching the order in which create adds
        // views.
        return (WebView)((ViewGroup) views[position].getChildAt(0)).getChildAt(0);
    }

    @Override
    public int getCount() {
        // Equal to views.length, since both come from the image array.
        return svg.length;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    private boolean isPortrait(Context context) {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }
}

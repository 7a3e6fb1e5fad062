package com.jalberix.wialon_client.ui.views.utils;

import android.text.TextPaint;
import android.text.style.URLSpan;

/**
 * A link drawn in its own color instead of the text view's link color. A non-zero text color is
 * how a text with such a link is recognised.
 */
public class ColoredURLSpan extends URLSpan {

    private static final int LINK_COLOR = 0xFF1E88E5;

    private final int mTextColor;

    public ColoredURLSpan(String url) {
        super(url);
        mTextColor = LINK_COLOR;
    }

    public int getTextColor() {
        return mTextColor;
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        super.updateDrawState(ds);
        ds.setColor(mTextColor);
    }
}

package com.jalberix.wialon_client.ui.views.utils;

import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.widget.TextView;

/**
 * Link movement that only handles taps on links. Other touches are left to the parent, and the
 * text never scrolls, so the text view can sit in a list row.
 */
public class DisableScrollingLinkMovementMethod extends LinkMovementMethod {

    private static DisableScrollingLinkMovementMethod sInstance;

    public static MovementMethod getInstance() {
        if (sInstance == null) {
            sInstance = new DisableScrollingLinkMovementMethod();
        }
        return sInstance;
    }

    @Override
    public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_UP) {
            Layout layout = widget.getLayout();
            if (layout != null) {
                int x = (int) event.getX() - widget.getTotalPaddingLeft() + widget.getScrollX();
                int y = (int) event.getY() - widget.getTotalPaddingTop() + widget.getScrollY();
                int line = layout.getLineForVertical(y);
                // A touch beside the end of a line is not on the link that ends it.
                if (x >= layout.getLineLeft(line) && x <= layout.getLineRight(line)) {
                    int offset = layout.getOffsetForHorizontal(line, x);
                    if (buffer.getSpans(offset, offset, ClickableSpan.class).length > 0) {
                        return super.onTouchEvent(widget, buffer, event);
                    }
                }
            }
            Selection.removeSelection(buffer);
        }
        return false;
    }
}

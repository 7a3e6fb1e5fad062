package com.jalberix.wialon_client.ui.views;

import android.content.Context;
import android.text.Spannable;
import android.text.method.MovementMethod;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.TextView;

/**
 * Text view for list rows whose links stay clickable while every other touch goes to the row, so
 * the row can still be clicked and swiped.
 */
public class LinkifiedTextView extends TextView {

    public LinkifiedTextView(Context context) {
        super(context);
    }

    public LinkifiedTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LinkifiedTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setFocusable(int focusable) {
        // A text view makes itself focusable when it gets a movement method, and a list row with a
        // focusable child gets no item clicks.
        super.setFocusable(NOT_FOCUSABLE);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only the movement method decides, so a touch outside a link is not consumed.
        MovementMethod movement = getMovementMethod();
        if (movement != null && getText() instanceof Spannable && getLayout() != null) {
            return movement.onTouchEvent(this, (Spannable) getText(), event);
        }
        return false;
    }
}

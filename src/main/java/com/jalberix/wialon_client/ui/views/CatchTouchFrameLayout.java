package com.jalberix.wialon_client.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

/**
 * Frame that reports every touch reaching it to a listener before passing it on as usual, so the
 * views inside still get their gestures.
 */
public class CatchTouchFrameLayout extends FrameLayout {

    public interface CatchTouchFrameLayoutListener {
        void onTouch(MotionEvent event);
    }

    private CatchTouchFrameLayoutListener mListener;

    public CatchTouchFrameLayout(Context context) {
        super(context);
    }

    public CatchTouchFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CatchTouchFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void registerMapFrameLayoutListener(CatchTouchFrameLayoutListener listener) {
        mListener = listener;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (mListener != null) {
            mListener.onTouch(ev);
        }
        return super.dispatchTouchEvent(ev);
    }
}

// Small replacement for jeremyfeinstein's SlidingMenu (not served): holds the activity content above a menu on the left;
// showing the menu moves the content right by the menu width. A swipe from the left margin opens it, a tap on the
// content beside it closes it. Fades, shadows and animations are not drawn.
package com.jeremyfeinstein.slidingmenu.lib;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {
    public static final int SLIDING_WINDOW = 0;
    public static final int SLIDING_CONTENT = 1;
    public static final int TOUCHMODE_MARGIN = 0;
    public static final int TOUCHMODE_FULLSCREEN = 1;
    public static final int LEFT = 0;

    public interface OnOpenListener {
        void onOpen();
    }

    public interface OnCloseListener {
        void onClose();
    }

    public interface OnClosedListener {
        void onClosed();
    }

    private final FrameLayout mBehind;
    private final FrameLayout mAbove;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final int mTouchSlop;
    private boolean mMenuShowing;
    private int mTouchModeAbove = TOUCHMODE_MARGIN;
    private int mMarginThreshold;
    private float mDownX = -1;
    private boolean mClosing;
    private OnOpenListener mOpenListener;
    private OnCloseListener mCloseListener;
    private OnClosedListener mClosedListener;

    public SlidingMenu(Context context) {
        super(context);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        mBehind = new FrameLayout(context);
        mBehind.setVisibility(INVISIBLE);
        addView(mBehind, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        mAbove = new FrameLayout(context);
        addView(mAbove, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /** SLIDING_CONTENT: the activity's content view moves into this menu, which takes its place. */
    public void attachToActivity(Activity activity, int slideStyle) {
        ViewGroup contentParent = (ViewGroup) activity.findViewById(android.R.id.content);
        View content = contentParent.getChildAt(0);
        contentParent.removeView(content);
        contentParent.addView(this, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        setContent(content);
    }

    public void setContent(View view) {
        mAbove.removeAllViews();
        if (view != null)
            mAbove.addView(view);
    }

    public void setMenu(View view) {
        mBehind.removeAllViews();
        mBehind.addView(view);
    }

    public void setBehindWidth(int width) {
        mBehind.setLayoutParams(new LayoutParams(width, LayoutParams.MATCH_PARENT));
    }

    public void setTouchModeAbove(int mode) {
        mTouchModeAbove = mode;
    }

    /** Width in px of the left edge a swipe must start in to open the menu; 0 turns swiping off. */
    public void setTouchmodeMarginThreshold(int touchmodeMarginThreshold) {
        mMarginThreshold = touchmodeMarginThreshold;
    }

    // Only the left mode and a content that slides fully are supported; the look settings below are
    // accepted and not drawn.

    public void setMode(int mode) {
    }

    public void setAboveOffset(int offset) {
    }

    public void setFadeEnabled(boolean enabled) {
    }

    public void setFadeDegree(float degree) {
    }

    public void setContentFadeEnabled(boolean enabled) {
    }

    public void setContentFadeDegree(float degree) {
    }

    public void setShadowWidthRes(int resId) {
    }

    public void setShadowDrawable(int resId) {
    }

    public void setBehindScrollScale(float scrollScale) {
    }

    public boolean isMenuShowing() {
        return mMenuShowing;
    }

    public void showMenu() {
        if (mMenuShowing)
            return;
        mMenuShowing = true;
        mBehind.setVisibility(VISIBLE);
        mAbove.setTranslationX(mBehind.getLayoutParams().width > 0 ? mBehind.getLayoutParams().width : getWidth());
        if (mOpenListener != null)
            mOpenListener.onOpen();
    }

    public void showContent() {
        showContent(true);
    }

    /** onClose now; onClosed once the menu is out of sight, to the listener set by then. */
    public void showContent(boolean animate) {
        if (!mMenuShowing)
            return;
        mMenuShowing = false;
        mAbove.setTranslationX(0);
        mBehind.setVisibility(INVISIBLE);
        if (mCloseListener != null)
            mCloseListener.onClose();
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mClosedListener != null)
                    mClosedListener.onClosed();
            }
        });
    }

    public void toggle(boolean animate) {
        if (mMenuShowing)
            showContent(animate);
        else
            showMenu();
    }

    public void setOnOpenListener(OnOpenListener listener) {
        mOpenListener = listener;
    }

    public void setOnCloseListener(OnCloseListener listener) {
        mCloseListener = listener;
    }

    public void setOnClosedListener(OnClosedListener listener) {
        mClosedListener = listener;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return handleTouch(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        handleTouch(event);
        return true;
    }

    /** True once the gesture is the menu's: a swipe from the margin, or a touch on the content beside the open menu. */
    private boolean handleTouch(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                boolean inMargin = mTouchModeAbove == TOUCHMODE_FULLSCREEN || event.getX() <= mMarginThreshold;
                mDownX = !mMenuShowing && inMargin ? event.getX() : -1;
                mClosing = mMenuShowing && event.getX() >= mAbove.getTranslationX();
                return mClosing;
            case MotionEvent.ACTION_MOVE:
                if (mDownX >= 0 && event.getX() - mDownX > mTouchSlop) {
                    mDownX = -1;
                    showMenu();
                    return true;
                }
                return false;
            case MotionEvent.ACTION_UP:
                if (mClosing) {
                    mClosing = false;
                    showContent();
                }
                return false;
            default:
                return false;
        }
    }
}

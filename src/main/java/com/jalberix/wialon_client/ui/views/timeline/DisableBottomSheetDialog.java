package com.jalberix.wialon_client.ui.views.timeline;

import android.content.Context;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.CoordinatorLayout;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

/**
 * Bottom sheet dialog whose dragging can be switched off, so that a list inside it can scroll. The
 * sheet's behavior is replaced by a DisableBottomSheetBehavior with the same settings when the
 * content is set.
 */
public class DisableBottomSheetDialog extends android.support.design.widget.BottomSheetDialog {

    private DisableBottomSheetBehavior<View> mBehavior;

    public DisableBottomSheetDialog(Context context, int theme) {
        super(context, theme);
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        // The dialog puts the content into a frame that carries the sheet's behavior.
        View bottomSheet = (View) view.getParent();
        ViewGroup.LayoutParams params = bottomSheet.getLayoutParams();
        if (params instanceof CoordinatorLayout.LayoutParams) {
            CoordinatorLayout.Behavior behavior = ((CoordinatorLayout.LayoutParams) params).getBehavior();
            mBehavior = new DisableBottomSheetBehavior<>();
            if (behavior instanceof BottomSheetBehavior) {
                BottomSheetBehavior sheetBehavior = (BottomSheetBehavior) behavior;
                mBehavior.setPeekHeight(sheetBehavior.getPeekHeight());
                mBehavior.setHideable(sheetBehavior.isHideable());
                mBehavior.setSkipCollapsed(sheetBehavior.getSkipCollapsed());
            }
            ((CoordinatorLayout.LayoutParams) params).setBehavior(mBehavior);
        }
    }

    public DisableBottomSheetBehavior<View> getDisableBottomSheetBehavior() {
        return mBehavior;
    }

    /**
     * While disabled the sheet takes no touches and no nested scrolls, so they reach its content.
     */
    public static class DisableBottomSheetBehavior<V extends View> extends BottomSheetBehavior<V> {

        private boolean mEnabled = true;

        public void setEnabled(boolean enabled) {
            mEnabled = enabled;
        }

        @Override
        public boolean onInterceptTouchEvent(CoordinatorLayout parent, V child, MotionEvent event) {
            return mEnabled && super.onInterceptTouchEvent(parent, child, event);
        }

        @Override
        public boolean onTouchEvent(CoordinatorLayout parent, V child, MotionEvent event) {
            return mEnabled && super.onTouchEvent(parent, child, event);
        }

        @Override
        public boolean onStartNestedScroll(CoordinatorLayout coordinatorLayout, V child, View directTargetChild,
                                           View target, int axes, int type) {
            return mEnabled && super.onStartNestedScroll(coordinatorLayout, child, directTargetChild, target, axes, type);
        }
    }
}

package com.jalberix.wialon_client.ui.views.utils;

import android.widget.AbsListView;

import com.jalberix.wialon_client.ui.views.timeline.DisableBottomSheetDialog;

/**
 * Lets the bottom sheet be dragged only while its list shows its first row at the top. Otherwise
 * the drag scrolls the list.
 */
public class OnBottomSheetEnabledListener implements AbsListView.OnScrollListener {

    private final DisableBottomSheetDialog.DisableBottomSheetBehavior mBehavior;

    public OnBottomSheetEnabledListener(DisableBottomSheetDialog.DisableBottomSheetBehavior behavior) {
        mBehavior = behavior;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        updateBehavior(view);
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        updateBehavior(view);
    }

    private void updateBehavior(AbsListView view) {
        if (mBehavior != null) {
            boolean onTop = view.getChildCount() == 0
                    || (view.getFirstVisiblePosition() == 0 && view.getChildAt(0).getTop() >= view.getPaddingTop());
            mBehavior.setEnabled(onTop);
        }
    }
}

/*
 * Fits the base swipe listener to a smaller callback set. Pre-dismiss is switched off, so a row
 * that slides out goes straight to shrinking, and the caller only answers canDismiss and receives
 * the removed positions.
 */
package com.jalberix.wialon_client.ui.views.utils;

import android.widget.ListView;

/**
 * Swipe-to-dismiss for the notifications list: a swiped row is removed at once, without asking.
 */
public class NotificationsSwipeToDismissListener extends SwipeDismissListViewTouchListener {

    public interface DismissCallbacks {
        boolean canDismiss(int position);

        void onDismiss(ListView listView, int[] reverseSortedPositions);
    }

    public NotificationsSwipeToDismissListener(ListView listView, final DismissCallbacks callbacks) {
        super(listView, new SwipeDismissListViewTouchListener.DismissCallbacks() {
            @Override
            public boolean isPreDismissEnabled() {
                // With this false, the base listener never calls onPreDismiss and never waits for
                // a request.
                return false;
            }

            @Override
            public boolean canDismiss(int position) {
                return callbacks.canDismiss(position);
            }

            @Override
            public void onPreDismiss(DismissRequest request, int position) {
                // This runs only if pre-dismiss is enabled, and then it confirms at once.
                request.dismiss();
            }

            @Override
            public void onDismiss(ListView listView, int[] reverseSortedPositions) {
                callbacks.onDismiss(listView, reverseSortedPositions);
            }
        });
    }
}

/*
 * Shows a panel that slides up over the map and lists a cluster's units. A one-time layout pass
 * parks the panel below the view, with its bottom margin at minus the root height, and
 * isClusterMenuOpen treats exactly that margin as closed. openClusterMenu raises the panel, sizes
 * its list, pads the map and spreads a touch-catching strip over the area above the panel;
 * closeClusterMenu undoes these steps. Tapping the strip, flinging down while the list shows its
 * first row, or choosing a unit closes the menu. The first two re-center the map on the cluster,
 * and choosing a unit passes its id to the activity after 100 ms. The menu should only be opened
 * after layout, because it sizes everything from the root view's height.
 */
package com.jalberix.wialon_client.ui.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.google.android.gms.maps.model.LatLng;
import com.jalberix.wialon_client.R;
import com.jalberix.wialon_client.ui.MainActivity;
import com.jalberix.wialon_client.ui.adapters.ClusterMarkersAdapter;
import com.jalberix.wialon_client.ui.fragments.base.BaseFragment;
import com.jalberix.wialon_client.ui.fragments.base.BaseHeaderFragment;
import com.jalberix.wialon_client.ui.views.AboveSlidingLayout;
import com.jalberix.wialon_client.ui.views.CatchTouchFrameLayout;

import java.util.List;

public class FrontMapFragment extends BaseFragment {

    private View mRootView;

    private AboveSlidingLayout mAboveSlidingLayout;
    private CatchTouchFrameLayout mTouchForCLoseView;
    private ViewGroup mAboveSlidingView;
    private ListView mAboveSlidingLayoutListView;
    private GestureDetector mGestureDetector;

    /**
     * Cluster position that the map re-centers on after the menu closes; it stays set after
     * closing.
     */
    private LatLng mClusterLatLng;
    /**
     * Unit ids shown in the list; update rebuilds the adapter from them.
     */
    private List<Long> mClusterUnitsIds;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_front_map, container, false);
        mAboveSlidingLayout = (AboveSlidingLayout) mRootView.findViewById(R.id.above_sliding_layout);
        mTouchForCLoseView = (CatchTouchFrameLayout) mRootView.findViewById(R.id.touch_for_close_view);
        mAboveSlidingView = (ViewGroup) mRootView.findViewById(R.id.above_sliding_view);
        mAboveSlidingLayoutListView = (ListView) mRootView.findViewById(R.id.above_sliding_view_list);

        // Runs once and then removes itself, so later layout passes do not reset a panel that has
        // already been moved.
        mRootView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(mRootView.getWidth(), mRootView.getHeight(), Gravity.BOTTOM);

                // A negative margin equal to the height places the panel fully below the view,
                // which is the closed marker.
                layoutParams.bottomMargin = -mRootView.getHeight();
                mAboveSlidingView.setLayoutParams(layoutParams);
                mRootView.removeOnLayoutChangeListener(this);
            }
        });

        mGestureDetector = new GestureDetector(getActivity(), new GestureDetector.OnGestureListener() {

            private boolean mListViewTop;

            @Override
            public boolean onDown(MotionEvent e) {
                // Records at touch-down whether the first row is visible, so a downward fling
                // closes the menu only from the top of the list.
                mListViewTop = mAboveSlidingLayoutListView != null && mAboveSlidingLayoutListView.getFirstVisiblePosition() == 0;
                return false;
            }

            @Override
            public void onShowPress(MotionEvent e) {

            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                return false;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                return false;
            }

            @Override
            public void onLongPress(MotionEvent e) {

            }

            @Override
            public boolean onFling(MotionEvent e1, final MotionEvent e2, float velocityX, float velocityY) {
                // Requires the finger to move more than 150 px downward; for example, from y=400
                // to y=600 is 200 px and closes the menu. Re-centering is posted 100 ms later.
                if (mListViewTop && e2.getY() - e1.getY() > 150) {
                    closeClusterMenu();
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (mClusterLatLng != null) {
                                ((MainActivity) mActivity).centerOnUnit(mClusterLatLng, false);
                            }
                        }
                    }, 100);
                }
                return false;
            }
        });

        mAboveSlidingLayoutListView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Every listener method returns false, so the list keeps its own scrolling and
                // click handling.
                return mGestureDetector.onTouchEvent(event);
            }
        });

        mTouchForCLoseView.registerMapFrameLayoutListener(new CatchTouchFrameLayout.CatchTouchFrameLayoutListener() {
            @Override
            public void onTouch(MotionEvent event) {
                // Any touch on the strip above the panel closes the menu and re-centers the map
                // immediately.
                closeClusterMenu();
                if (mClusterLatLng != null) {
                    ((MainActivity) mActivity).centerOnUnit(mClusterLatLng, false);
                }
            }
        });

        return mRootView;
    }

    public void openClusterMenu(LatLng clusterLatLng, List<Long> unitsIds) {
        mClusterLatLng = clusterLatLng;
        mClusterUnitsIds = unitsIds;

        // The margin is the height left above the panel; moveToAnchor is given its negative.
        int panelBottomMarginPixels = getPanelBottomMargin();
        mAboveSlidingLayout.moveToAnchor(-panelBottomMarginPixels);

        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) mAboveSlidingLayoutListView.getLayoutParams();
        // The list fills the space below the anchor. For example, with a 1000 px root and a 200 px
        // header, the margin is 520 and the list is 480 px tall.
        layoutParams.height = mRootView.getHeight() - panelBottomMarginPixels;
        mAboveSlidingLayoutListView.setLayoutParams(layoutParams);
        mAboveSlidingLayoutListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, final long id) {
                closeClusterMenu();
                // Reads the mode before the delay, so the deferred call branches on the state at
                // click time.
                final boolean finalAllOptions = ((MainActivity) mActivity).isCenterOnAllUnitsMode();
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (finalAllOptions) {
                            ((MainActivity) mActivity).switchToUnitAtMapAndSecondaryMenu(id, BaseHeaderFragment.HeaderType.MENU_TITLE_MAP);
                        } else {
                            ((MainActivity) mActivity).updateUnitAtMapAndSecondaryMenu(id);
                        }
                    }
                }, 100);

            }
        });

        ListView listView = (ListView) mAboveSlidingView.findViewById(R.id.above_sliding_view_list);
        ClusterMarkersAdapter adapter = new ClusterMarkersAdapter(getActivity(), mClusterUnitsIds);
        listView.setAdapter(adapter);

        ((MainActivity) mActivity).setMapPadding(-1, -1, -1, layoutParams.height, false);

        // Stretches the touch strip over the uncovered top area, so taps there close the menu
        // instead of reaching the map.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(mRootView.getWidth(), getPanelBottomMargin(), Gravity.TOP);
        mTouchForCLoseView.setLayoutParams(params);
    }

    private boolean isClusterMenuOpen() {
        FrameLayout.LayoutParams layoutParam = (FrameLayout.LayoutParams) mAboveSlidingView.getLayoutParams();
        // Open means the margin differs from the value set by the one-time layout listener.
        return (layoutParam.bottomMargin != -mRootView.getHeight());
    }

    public void closeClusterMenu() {
        if (isClusterMenuOpen()) {
            // Moves the panel back to the hidden anchor. Map padding is restored through the
            // secondary menu when it is visible, or the bottom padding is reset to 0 otherwise.
            mAboveSlidingLayout.moveToAnchor(-mRootView.getHeight());
            if (((MainActivity) mActivity).getSecondaryMenuFragment().isVisible()) {
                ((MainActivity) mActivity).getSecondaryMenuFragment().forceUpdateMapPaddings();
            } else {
                ((MainActivity) mActivity).setMapPadding(-1, -1, -1, 0, false);
            }
            // Collapses the touch strip to zero height so the map receives touches again.
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(mRootView.getWidth(), 0, Gravity.TOP);
            mTouchForCLoseView.setLayoutParams(params);
        }
    }

    /**
     * Rebuilds the list from the stored ids, and still works if the menu is closed.
     */
    public void update() {
        ListView listView = (ListView) mAboveSlidingView.findViewById(R.id.above_sliding_view_list);
        ClusterMarkersAdapter adapter = new ClusterMarkersAdapter(getActivity(), mClusterUnitsIds);
        listView.setAdapter(adapter);
    }

    private int getPanelBottomMargin() {
        // Returns the header height plus 40% of the remaining height; with a 1000 px root and a
        // 200 px header, that is 800 × 0.4 + 200 = 520.
        return (int) ((mRootView.getHeight() - ((MainActivity) mActivity).getHeaderContainerHeight()) * 0.4 + ((MainActivity) mActivity).getHeaderContainerHeight());
    }
}

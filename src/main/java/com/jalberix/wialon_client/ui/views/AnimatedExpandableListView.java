/*
 * Marks a group as fading, with a start time, when it is expanded through
 * expandGroupWithAnimation. The adapter's final getChildView then starts a fade-in on each child
 * it binds for that group while the animation window lasts. The view and its nested adapter share
 * mAnimatedGroup and mAnimationStart; collapsing clears the mark so that later binds of that group
 * are not faded. The list asks for children through getChildrenCount and getChildView, and the
 * adapter forwards both calls to the getReal methods.
 */
package com.jalberix.wialon_client.ui.views;

import android.content.Context;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

/**
 * Expandable list whose groups can be opened with the children fading in. Collapsing hides the
 * children at once. Its adapter must extend AnimatedExpandableListAdapter.
 */
public class AnimatedExpandableListView extends ExpandableListView {

    /**
     * Fade length in milliseconds, measured on the uptime clock from the expand call.
     */
    private static final int ANIMATION_DURATION = 250;

    private AnimatedExpandableListAdapter mAdapter;

    public AnimatedExpandableListView(Context context) {
        super(context);
    }

    public AnimatedExpandableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AnimatedExpandableListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setAdapter(ExpandableListAdapter adapter) {
        super.setAdapter(adapter);
        // Any other adapter leaves mAdapter null, so the animated methods just expand and
        // collapse.
        mAdapter = adapter instanceof AnimatedExpandableListAdapter ? (AnimatedExpandableListAdapter) adapter : null;
    }

    public boolean expandGroupWithAnimation(int groupPosition) {
        if (mAdapter != null) {
            // Set before expandGroup, so the mark and start time are already in place when the
            // list next binds that group's children.
            mAdapter.mAnimatedGroup = groupPosition;
            mAdapter.mAnimationStart = SystemClock.uptimeMillis();
        }
        return expandGroup(groupPosition);
    }

    public boolean collapseGroupWithAnimation(int groupPosition) {
        // The mark is cleared only when it belongs to this group, so collapsing another group
        // leaves a running fade alone.
        if (mAdapter != null && mAdapter.mAnimatedGroup == groupPosition) {
            mAdapter.mAnimatedGroup = -1;
        }
        return collapseGroup(groupPosition);
    }

    /**
     * Adapter whose children come from getRealChildView and getRealChildrenCount. The children of
     * a group that has just been expanded fade in once.
     */
    public static abstract class AnimatedExpandableListAdapter extends BaseExpandableListAdapter {

        /**
         * -1 while no group is fading.
         */
        private int mAnimatedGroup = -1;

        private long mAnimationStart;

        public abstract View getRealChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent);

        public abstract int getRealChildrenCount(int groupPosition);

        @Override
        public final View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            View view = getRealChildView(groupPosition, childPosition, isLastChild, convertView, parent);
            long elapsed = SystemClock.uptimeMillis() - mAnimationStart;
            if (groupPosition == mAnimatedGroup && elapsed < ANIMATION_DURATION) {
                // A child bound again while it is still fading keeps its running animation.
                Animation running = view.getAnimation();
                if (running == null || running.hasEnded()) {
                    Animation fadeIn = new AlphaAnimation(0, 1);
                    // Only the time left runs, so a child bound late finishes with the others;
                    // e.g. a child bound at 100 ms fades for 150 ms.
                    fadeIn.setDuration(ANIMATION_DURATION - elapsed);
                    view.startAnimation(fadeIn);
                }
            } else if (groupPosition == mAnimatedGroup) {
                // The window is over, so the mark is cleared and later binds of this group show
                // their children without a fade.
                mAnimatedGroup = -1;
            }
            return view;
        }

        @Override
        public final int getChildrenCount(int groupPosition) {
            return getRealChildrenCount(groupPosition);
        }
    }
}

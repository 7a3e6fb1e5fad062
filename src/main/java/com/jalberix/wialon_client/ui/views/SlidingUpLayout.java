/*
 * Hosts a panel that slides vertically inside this FrameLayout by changing its top margin. The
 * margin rests at one of three anchors computed from the current height: 0 for FullyOpened, 40% of
 * the height for Opened, and the height minus the header height for Closed. A touch listener on
 * the header drags the margin, hands mostly horizontal swipes to the header's toggle, and on
 * release picks a target anchor. moveToAnchor animates to that anchor and then updates mState and
 * mPrevState, the latter telling a tap on Opened which way to continue. draw adds two shadow
 * strips after the children, and both states survive saving and restoring instance state.
 */
package com.jalberix.wialon_client.ui.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.FrameLayout;

import com.jalberix.wialon_client.R;

public class SlidingUpLayout extends FrameLayout {

    private boolean mFirstOnDraw = true;
    private View mDragLayout;
    private View mDragHeader;
    /**
     * Drag, animation and setInitialState all write topMargin here and reapply it to mDragLayout,
     * so that a new layout pass runs.
     */
    private FrameLayout.LayoutParams mDragLayoutLayoutParams;
    private Drawable mShadowDrawableBelow;
    private Drawable mShadowDrawableAbove;
    private int mShadowHeight;

    /**
     * Changes only when an animation finishes or setInitialState runs; during a drag it still
     * names the anchor the gesture started from.
     */
    private State mState;
    private State mPrevState;

    private static final int DEFAULT_SHADOW_HEIGHT = 3;

    public SlidingUpLayout(Context context) {
        super(context);
    }

    public SlidingUpLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SlidingUpLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // The inflated children must include both ids, and the panel's layout params must be
        // FrameLayout.LayoutParams, or the cast fails.
        mDragLayout = findViewById(R.id.sliding_up_panel);
        mDragHeader = findViewById(R.id.sliding_up_panel_header);
        mDragLayoutLayoutParams = (LayoutParams) mDragLayout.getLayoutParams();

        // ViewGroups skip their own draw by default; clearing the flag lets the overridden draw
        // run so the shadows are painted.
        setWillNotDraw(false);

        mShadowDrawableBelow = getResources().getDrawable(R.drawable.shadow_horizontal_below);
        mShadowDrawableAbove = getResources().getDrawable(R.drawable.shadow_horizontal_above);
        // 3 dp rounded to the nearest pixel, for example 5 px at density 1.5.
        mShadowHeight = (int) ((getContext().getResources().getDisplayMetrics().density * DEFAULT_SHADOW_HEIGHT) + 0.5f);

        mViewConfiguration = ViewConfiguration.get(getContext());
        mSlop = mViewConfiguration.getScaledTouchSlop();
        mState = mPrevState = State.Closed;

        addTouchListener();
    }

    /**
     * Anchors are top margins taken from the current height, so they only hold after layout. With
     * a height of 1000 px and a 60 px header they are 0, 400 and 940. Any other argument, such as
     * null, returns -1, the same value ACTION_UP uses for no target.
     */
    private int getAnchor(State actualState) {
        if (actualState == State.FullyOpened) {
            return 0;
        }
        if (actualState == State.Opened) {
            double opened = (getHeight()) * 0.4;
            return (int) opened;
        }
        if (actualState == State.Closed) {
            return getHeight() - getResources().getDimensionPixelSize(R.dimen.secondary_menu_header_height);
        }
        return -1;
    }

    private static final int INVALID_POINTER_ID = -1;

    private float mLastTouchY;
    private int mActivePointerId = INVALID_POINTER_ID;

    private VelocityTracker mVelocityTracker;
    private float mPosY;

    private ViewConfiguration mViewConfiguration;
    private int mSlop;

    private float mLastRawY;
    private float mLastRawX;

    /**
     * Set once a gesture is taken as a horizontal swipe; the rest of that gesture is ignored until
     * ACTION_UP or ACTION_CANCEL clears it.
     */
    private boolean mIsSwiping;

    private void addTouchListener() {
        // Every event returns true, so the header consumes the whole gesture and later events keep
        // arriving here.
        mDragHeader.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent ev) {
                final int action = ev.getAction();

                switch (action & MotionEvent.ACTION_MASK) {
                    case MotionEvent.ACTION_DOWN: {
                        if (mVelocityTracker == null)
                        {
                            // Retrieve a new VelocityTracker object to watch the velocity of a motion.
                            mVelocityTracker = VelocityTracker.obtain();
                        }
                        else
                        {
                            // Reset the velocity tracker back to its initial state.
                            mVelocityTracker.clear();
                        }

                        // Add a user's movement to the tracker.
                        mVelocityTracker.addMovement(ev);

                        final float y = ev.getY();

                        mLastRawY = ev.getRawY();
                        mLastRawX = ev.getRawX();
                        mLastTouchY = y;
                        // Top margin at the start of the gesture; vertical drags offset from it.
                        mPosY = mDragLayoutLayoutParams.topMargin;
                        mActivePointerId = ev.getPointerId(0);
                        break;
                    }

                    case MotionEvent.ACTION_UP:
                        // A horizontal swipe already handled in ACTION_MOVE ends here without
                        // moving the panel.
                        if (mIsSwiping) {
                            mIsSwiping = false;
                            return true;
                        }

                        mActivePointerId = INVALID_POINTER_ID;
                        float deltaY = ev.getRawY() - mLastRawY;

                        int toMargin = -1;
                        // With anchors 0/400/940: from Closed, releasing 100 px above the press
                        // animates to 400; from Opened, releasing 100 px below goes to 940. Closed
                        // with a downward swipe and FullyOpened with an upward one leave toMargin
                        // at -1, so the panel keeps its dragged margin.
                        if (Math.abs(deltaY) > mSlop) {
                            // A release more than three quarters of the height from the press
                            // snaps to the nearest anchor instead of stepping one anchor.
                            if (Math.abs(deltaY) > getHeight() * 3 / 4) {
                                toMargin = getClosestAnchor();
                            }
                            // swipe up
                            else if (mState == State.Closed && deltaY < 0) {
                                toMargin = getAnchor(State.Opened);
                            }
                            else if (mState == State.Opened) {
                                // swipe up
                                if (deltaY < 0) {
                                    toMargin = getAnchor(State.FullyOpened);
                                }
                                // swipe down
                                else {
                                    toMargin = getAnchor(State.Closed);
                                }
                            }
                            else if (mState == State.FullyOpened && deltaY > 0) {
                                toMargin = getAnchor(State.Opened);
                            }
                        } else if (deltaY != 0) {
                            // i.e. closest anchor
                            toMargin = getClosestAnchor();
                        } else {
                            // click: move on to the next anchor
                            if (mState == State.Closed) {
                                toMargin = getAnchor(State.Opened);
                            } else if (mState == State.Opened) {
                                // mPrevState gives the direction: arriving from Closed continues
                                // to FullyOpened, and arriving from FullyOpened returns to Closed,
                                // so taps cycle Closed, Opened, FullyOpened, Opened, Closed.
                                if (mPrevState == State.Closed) {
                                    toMargin = getAnchor(State.FullyOpened);
                                } else if (mPrevState == State.FullyOpened) {
                                    toMargin = getAnchor(State.Closed);
                                }
                            } else if (mState == State.FullyOpened && deltaY >= 0) {
                                toMargin = getAnchor(State.Opened);
                            }
                        }

                        if (toMargin != -1) {
                            // The animation starts from wherever the drag left the margin, not
                            // from the previous anchor.
                            moveToAnchor(mDragLayoutLayoutParams.topMargin, toMargin);
                        }

                        break;

                    case MotionEvent.ACTION_MOVE: {

                        if (mIsSwiping) {
                            return true;
                        }

                        // The index is looked up by id on each event because pointer indexes shift
                        // as other pointers go down or up.
                        final int pointerIndex = ev.findPointerIndex(mActivePointerId);
                        final float y = ev.getY(pointerIndex);

                        mVelocityTracker.addMovement(ev);

                        // Remember this touch position for the next move event
                        mLastTouchY = y;

                        // deltaY is the local declared in the unbraced ACTION_UP case, which keeps
                        // it in scope here; it is assigned before any read.
                        deltaY = ev.getRawY() - mLastRawY;
                        float deltaX = ev.getRawX() - mLastRawX;

                        boolean isHeaderMoved = (Math.abs(deltaY) > mSlop || Math.abs(deltaX) > mSlop);

                        if (isHeaderMoved) {
                            // atan2 of the raw deltas, with y growing downward: within 45° of 0 is
                            // a rightward swipe and within 45° of ±180 a leftward one. For
                            // example, deltaX -30, deltaY 10 gives about 161.6° (leftward), while
                            // deltaX 5, deltaY -40 gives about -82.9° and drags the panel. Both
                            // toggle casts require the header to be a SwipingLeftLayout.
                            double degrees = Math.atan2(deltaY, deltaX);
                            degrees = Math.toDegrees(degrees);
                            boolean is45 = (degrees >= -45 && degrees <= 45);
                            boolean is135 = (degrees <= -135 && degrees >= -180) || (degrees >= 135 && degrees <= 180);

                            if (is45) {
                                ((SwipingLeftLayout) mDragHeader).toggle(false, true);
                                mIsSwiping = true;
                                return true;
                            } else if (is135) {
                                ((SwipingLeftLayout) mDragHeader).toggle(true, true);
                                mIsSwiping = true;

                                return true;
                            } else {
                                // that's swiping in vertical direction
                                mDragLayoutLayoutParams.topMargin = (int) (mPosY + deltaY);

                                // The margin follows the finger from its gesture-start value and
                                // is clamped between the FullyOpened and Closed anchors, for
                                // example 0 to 940.
                                if (mDragLayoutLayoutParams.topMargin < getAnchor(State.FullyOpened)) {
                                    mDragLayoutLayoutParams.topMargin = getAnchor(State.FullyOpened);
                                }

                                if (mDragLayoutLayoutParams.topMargin > getAnchor(State.Closed)) {
                                    mDragLayoutLayoutParams.topMargin = getAnchor(State.Closed);
                                }

                                mDragLayout.setLayoutParams(mDragLayoutLayoutParams);
                            }
                        }
                        break;
                    }
                    case MotionEvent.ACTION_CANCEL: {
                        // No anchor is chosen on cancel, so the panel keeps its current margin.
                        mActivePointerId = INVALID_POINTER_ID;
                        mIsSwiping = false;
                        break;
                    }

                    case MotionEvent.ACTION_POINTER_UP: {
                        final int pointerIndex = (action & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
                        final int pointerId = ev.getPointerId(pointerIndex);

                        // With two pointers down, the surviving one is at index 1 if index 0
                        // lifted, and at index 0 otherwise.
                        if (pointerId == mActivePointerId) {
                            // This was our active pointer going up. Choose a new
                            // active pointer and adjust accordingly.
                            final int newPointerIndex = pointerIndex == 0 ? 1 : 0;
                            mLastTouchY = ev.getY(newPointerIndex);
                            mActivePointerId = ev.getPointerId(newPointerIndex);
                        }
                        break;
                    }
                }


                return true;
            }
        });
    }

    @Override
    public void draw(Canvas canvas) {
        // The first call only clears the flag and draws nothing, not even the children; every
        // later call draws normally.
        if (!mFirstOnDraw) {
            super.draw(canvas);

            // shadow below the sliding panel
            int shadowRight = mDragLayout.getRight();
            // The first strip spans the panel's width in the band just above its top edge.
            int shadowTop = mDragLayout.getTop() - mShadowHeight;
            int shadowBottom = mDragLayout.getTop();
            int shadowLeft = mDragLayout.getLeft();
            mShadowDrawableBelow.setBounds(shadowLeft, shadowTop, shadowRight, shadowBottom);
            mShadowDrawableBelow.draw(canvas);

            

            // shadow above the sliding panel
            shadowTop = 0;
            // The second strip runs across the top of the layout and is cut at the panel's top, so
            // it has zero height at margin 0; with a 5 px shadow and the top at 3 px it covers 0
            // to 3.
            shadowBottom = (mDragLayout.getTop() > mShadowHeight)
                            ? mShadowHeight
                            : mDragLayout.getTop();
            shadowLeft = 0;
            shadowRight = getWidth();

            mShadowDrawableAbove.setBounds(shadowLeft, shadowTop, shadowRight, shadowBottom);
            mShadowDrawableAbove.draw(canvas);

        } else {
            mFirstOnDraw = false;
        }

    }

    /**
     * The threshold is a quarter of the height. With height 1000 and anchors 0/400/940, margins
     * under 150 go to FullyOpened, those between 150 and 690 go to Opened, and the rest go to
     * Closed. A margin of exactly 150 passes neither strict test and yields Closed.
     */
    private int getClosestAnchor() {
        int threshold = getHeight() / 4;
        if (mDragLayoutLayoutParams.topMargin < (getAnchor(State.Opened) - threshold)) {
            return getAnchor(State.FullyOpened);
        }
        if (mDragLayoutLayoutParams.topMargin > (getAnchor(State.Opened) - threshold) &&
                mDragLayoutLayoutParams.topMargin < (getAnchor(State.Closed) - threshold)) {
            return getAnchor(State.Opened);
        }
        return getAnchor(State.Closed);
    }

    public enum State {
        Closed,
        Opened,
        FullyOpened
    }

    public State getState() {
        return mState;
    }

    /**
     * Animates to the anchor of newState, and mState updates only when the animation ends. A null
     * state keeps margin 0, the FullyOpened position.
     */
    public void setState(State newState) {
        int margin = 0;
        if (newState == State.Closed) {
            margin = getAnchor(State.Closed);
        } else if (newState == State.Opened) {
            margin = getAnchor(State.Opened);
        } else if (newState == State.FullyOpened) {
            margin = getAnchor(State.FullyOpened);
        }

        moveToAnchor(mDragLayoutLayoutParams.topMargin, margin);
    }

    /**
     * Jumps without animation and sets mPrevState to a neighbour so taps continue consistently:
     * Opened after Closed goes on to FullyOpened. Needs a laid-out height for correct anchors.
     */
    public void setInitialState(State newState) {
        int margin = 0;
        if (newState == State.Closed) {
            margin = getAnchor(State.Closed);
            mPrevState = State.Opened;
            mState = State.Closed;
        } else if (newState == State.Opened) {
            margin = getAnchor(State.Opened);
            mPrevState = State.Closed;
            mState = State.Opened;
        } else if (newState == State.FullyOpened) {
            margin = getAnchor(State.FullyOpened);
            mPrevState = State.Opened;
            mState = State.FullyOpened;
        }

        mDragLayoutLayoutParams.topMargin = margin;
        mDragLayout.setLayoutParams(mDragLayoutLayoutParams);
    }

    private static final int ANIMATION_FRAME_DISTANCE = 16;
    private static final int ANIMATION_DURATION = 150;

    /**
     * Frames are posted through a Handler on the calling thread's Looper every 16 ms until 150 ms
     * have passed, and the final frame sets toMargin exactly. The header is toggled before the
     * animation starts.
     */
    private void moveToAnchor(final int fromMargin, final int toMargin) {

        ((SwipingLeftLayout) mDragHeader).toggle(false, true);

        final long start = SystemClock.uptimeMillis();
        final Interpolator interpolator = new AccelerateInterpolator();
        final Handler handler = new Handler();

        handler.post(new Runnable() {
            @Override
            public void run() {
                long elapsed = SystemClock.uptimeMillis() - start;
                // t passes 1 after 150 ms, but that frame's value is replaced by toMargin.
                // AccelerateInterpolator here squares t, so moving 940 → 400 gives 940 - 540 ×
                // 0.25 = 805 at 75 ms.
                float t = elapsed / (float) ANIMATION_DURATION;

                float interpolation = interpolator.getInterpolation(t);
                int newMargin = (int) (fromMargin + (toMargin - fromMargin) * interpolation);

                if (elapsed < ANIMATION_DURATION) {
                    handler.postDelayed(this, ANIMATION_FRAME_DISTANCE);
                } else {
                    newMargin = toMargin;
                }

                mDragLayoutLayoutParams.topMargin = newMargin;
                mDragLayout.setLayoutParams(mDragLayoutLayoutParams);

                if (newMargin != toMargin) {
                    return;
                }

                // Landing on the current state's anchor leaves both fields untouched, so a
                // snap-back keeps mPrevState and the tap cycle's direction.
                if (getAnchor(mState) == toMargin) {
                    return;
                }
                mPrevState = mState;
                // Anchors are compared in FullyOpened, Opened, Closed order, so if two coincide
                // the first match wins.
                if (toMargin == getAnchor(State.FullyOpened)) {
                    mState = State.FullyOpened;
                } else if (toMargin == getAnchor(State.Opened)) {
                    mState = State.Opened;
                } else if (toMargin == getAnchor(State.Closed)) {
                    mState = State.Closed;
                }


            }
        });
    }

    /**
     * Only the two state fields are saved; restoring sets them but does not move the panel.
     */
    @Override
    protected Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        SavedState ss = new SavedState(superState);

        ss.state = mState;
        ss.prevState = mPrevState;

        return ss;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        SavedState ss = (SavedState) state;
        super.onRestoreInstanceState(ss.getSuperState());

        mState = ss.state;
        mPrevState = ss.prevState;
    }

    static class SavedState extends BaseSavedState {

        State state;
        State prevState;

        SavedState(Parcelable superState) {
            super(superState);
        }

        /**
         * Names are read in the order writeToParcel wrote them; an unknown name sets both fields
         * to Closed.
         */
        private SavedState(Parcel in) {
            super(in);
            try {
                state = Enum.valueOf(State.class, in.readString());
                prevState = Enum.valueOf(State.class, in.readString());
            } catch (IllegalArgumentException e) {
                state = State.Closed;
                prevState = State.Closed;
            }

        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            // toString on this enum returns the constant name, which Enum.valueOf reads back.
            out.writeString(state.toString());
            out.writeString(prevState.toString());
        }

        /**
         * Parcelable requires this static CREATOR to rebuild SavedState from a parcel.
         */
        public static final Creator<SavedState> CREATOR = new Creator<SavedState>() {

            @Override
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }
}

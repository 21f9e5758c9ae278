/*
 * Lets the user drag a CoordinatorLayout child vertically and fling it, passing vertical offsets
 * to subclass hooks. onInterceptTouchEvent decides on ACTION_DOWN whether a drag starts, using
 * canDragView and the touch point, and claims later moves once they pass the touch slop.
 * onTouchEvent then turns each move into scrollBy and each release into fling, and both paths
 * share the pointer, last-y and velocity tracker fields. A fling drives an OverScroller and posts
 * FlingRunnable on each animation frame, calling scrollTo until the scroller stops and then
 * onFlingFinished.
 */
package app.behavior;

import androidx.core.view.ViewCompat;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.OverScroller;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

public abstract class FlingBehavior extends OffsetBehavior {

    /**
     * -1 means no active pointer; the value is set when a drag starts and switched on pointer up.
     */
    public int activePointerId = -1;
    public int lastTouchY;
    public boolean isBeingDragged;
    public VelocityTracker velocityTracker;
    /**
     * Stays negative until the first intercepted event reads the scaled touch slop from
     * ViewConfiguration.
     */
    public int touchSlop = -1;

    public OverScroller scroller;
    /**
     * Holds the current fling's frame callback so that a new fling can remove it from the view
     * first.
     */
    public Runnable flingRunnable;

    public FlingBehavior() {
        super();
    }

    public FlingBehavior(Context c, AttributeSet attrs) {
        super(c, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(CoordinatorLayout parent, View child, MotionEvent ev) {
        if (touchSlop < 0) {
            touchSlop = ViewConfiguration.get(parent.getContext()).getScaledTouchSlop();
        }

        // A drag already in progress is claimed only once the finger moves more than the slop from
        // the last recorded y, which then becomes the new reference point.
        if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && isBeingDragged) {
            if (activePointerId == -1) {
                return false;
            }

            int pointerIndex = ev.findPointerIndex(activePointerId);
            if (pointerIndex == -1) {
                return false;
            }

            int y = (int) ev.getY(pointerIndex);
            if (Math.abs(y - lastTouchY) > touchSlop) {
                lastTouchY = y;
                return true;
            }
        }

        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            activePointerId = MotionEvent.INVALID_POINTER_ID;

            int x = (int) ev.getX();
            int y = (int) ev.getY();
            // A drag starts only when canDragView allows it and parent.isPointInChildBounds returns true for the down
            // point.
            isBeingDragged = canDragView(child) && parent.isPointInChildBounds(child, x, y);
            // If a fling is still animating, the new touch stops it and the gesture is intercepted
            // at once, so the finger catches the moving view.
            if (isBeingDragged) {
                lastTouchY = y;
                activePointerId = ev.getPointerId(0);
                initVelocityTracker();
                if (scroller != null && !scroller.isFinished()) {
                    scroller.abortAnimation();
                    return true;
                }
            }
        }

        if (velocityTracker != null) {
            velocityTracker.addMovement(ev);
        }
        return false;
    }

    public final int scrollBy(CoordinatorLayout parent, View header, int deltaY, int minOffset, int maxOffset) {
        // The target displacement is getMaxDragOffset() minus deltaY, limited by clampScroll to
        // minOffset..maxOffset; clampScroll's return value is passed back.
        return clampScroll(parent, header, getMaxDragOffset() - deltaY, minOffset, maxOffset);
    }

    public int scrollTo(CoordinatorLayout parent, View header, int displacement) {
        // Used by fling frames, with no bounds beyond those that clampScroll itself enforces.
        return clampScroll(parent, header, displacement, Integer.MIN_VALUE, Integer.MAX_VALUE);
    }

    @Override
    public boolean onTouchEvent(CoordinatorLayout parent, View child, MotionEvent ev) {
        boolean returnValue = false;

        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_UP:
                if (velocityTracker != null) {
                    velocityTracker.addMovement(ev);
                    // Units of 1000 give velocity in pixels per second, which is what
                    // OverScroller.fling expects.
                    velocityTracker.computeCurrentVelocity(/* units= */ 1000);

                    float yVelocity = velocityTracker.getYVelocity(activePointerId);
                    // Flings between the negated bottom range and 0, then falls through to the
                    // cancel branch, so the drag state and tracker are reset either way.
                    fling(parent, child, -getBottomOffsetRange(child), 0, yVelocity);
                    returnValue = true;
                }

                // $FALL-THROUGH$
            case MotionEvent.ACTION_CANCEL:
                isBeingDragged = false;
                activePointerId = MotionEvent.INVALID_POINTER_ID;
                if (velocityTracker != null) {
                    velocityTracker.recycle();
                    velocityTracker = null;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                int pointerIndex = ev.findPointerIndex(activePointerId);
                if (pointerIndex == -1) {
                    return false;
                }

                int y = (int) ev.getY(pointerIndex);
                // dy is positive when the finger moves up; scrollBy is bounded by
                // getTopOffsetRange and 0.
                int dy = lastTouchY - y;

                lastTouchY = y;
                scrollBy(parent, child, dy, getTopOffsetRange(child), 0);
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // Hands tracking to the other of the first two pointers: lifting index 0 switches
                // to index 1, and lifting any other index switches to index 0. Adding 0.5 rounds
                // the new y to the nearest pixel.
                int index = ev.getActionIndex();
                if (index == 0) {
                    index = 1;
                } else {
                    index = 0;
                }

                activePointerId = ev.getPointerId(index);
                lastTouchY = (int) (ev.getY(index) + 0.5f);
                break;
        }

        if (velocityTracker != null) {
            velocityTracker.addMovement(ev);
        }
        // Reports the event as consumed while dragging, or when a fling started on release.
        return isBeingDragged || returnValue;
    }

    public final boolean fling(
        CoordinatorLayout parent,
        View header,
        int minOffset,
        int maxOffset,
        float velocityY) {

        // Cancels the previous fling's frame callback so that two runnables never drive the
        // scroller at once.
        if (flingRunnable != null) {
            header.removeCallbacks(flingRunnable);
            flingRunnable = null;
        }

        if (scroller == null) {
            scroller = new OverScroller(header.getContext());
        }

        // Flings on y only, starting at the current top offset, with x fixed at 0.
        scroller.fling(
            /* startX= */0,
            getTopAndBottomOffset(),
            /* velocityX= */0,
            Math.round(velocityY),
            /* minX= */0,
            /* maxX= */0,
            minOffset,
            maxOffset);

        // If the scroller has nothing to animate, onFlingFinished runs immediately and false is
        // returned.
        if (scroller.computeScrollOffset()) {
            flingRunnable = new FlingRunnable(parent, header);
            ViewCompat.postOnAnimation(header, flingRunnable);
            return true;
        } else {
            onFlingFinished(parent, header);
            return false;
        }
    }

    public abstract boolean canDragView(View view);

    public abstract int getMaxDragOffset();

    public abstract int getTopOffsetRange(View view);

    public abstract int getBottomOffsetRange(View view);

    public abstract void onFlingFinished(CoordinatorLayout parent, View child);

    public abstract int clampScroll(
        CoordinatorLayout parent, View header, int displacement, int minOffset, int maxOffset);

    /**
     * Reuses the existing tracker; a new one is obtained only after up or cancel has recycled the
     * last one.
     */
    public final void initVelocityTracker() {
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
    }

    public class FlingRunnable implements Runnable {
        public final CoordinatorLayout parentLayout;
        public final View targetView;

        public FlingRunnable(CoordinatorLayout parentLayout, View targetView) {
            this.parentLayout = parentLayout;
            this.targetView = targetView;
        }

        @Override
        public void run() {
            if (targetView == null || scroller == null) {
                return;
            }

            // Each frame moves the view to the scroller's current y and reposts itself until
            // computeScrollOffset reports the end.
            if (scroller.computeScrollOffset()) {
                scrollTo(parentLayout, targetView, scroller.getCurrY());
                ViewCompat.postOnAnimation(targetView, this);
            } else {
                onFlingFinished(parentLayout, targetView);
            }
        }
    }
}

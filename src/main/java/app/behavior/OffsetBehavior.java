/*
 * Keeps a child's offsets across relayouts. onLayoutChild lets layoutChild place the child,
 * records the new position in an OffsetHelper and re-applies the stored offsets. It then applies
 * any pending offsets that were set before the helper existed.
 */
package app.behavior;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

public abstract class OffsetBehavior extends CoordinatorLayout.Behavior {

    public OffsetHelper offsetHelper;

    public int pendingTopOffset = 0;
    public int pendingLeftOffset = 0;

    public OffsetBehavior() {
        super();
    }

    public OffsetBehavior(Context c, AttributeSet s) {
        super(c, s);
    }

    /**
     * Returns 0 until the first layout creates the helper.
     */
    public int getTopAndBottomOffset() {
        return offsetHelper != null ? offsetHelper.getOffsetTop() : 0;
    }


    public void layoutChild(CoordinatorLayout parent, View child, int layoutDirection) {
        parent.onLayoutChild(child, layoutDirection);
    }


    @Override
    public boolean onLayoutChild(CoordinatorLayout parent, View child, int layoutDirection) {
        layoutChild(parent, child, layoutDirection);

        if (offsetHelper == null) {
            offsetHelper = new OffsetHelper(child);
        }

        offsetHelper.captureLayout();
        offsetHelper.applyOffsets();

        // A pending value of 0 counts as none; a non-zero value is applied once and then cleared.
        if (pendingTopOffset != 0) {
            offsetHelper.setTopAndBottomOffset(pendingTopOffset);
            pendingTopOffset = 0;
        }

        if (pendingLeftOffset != 0) {
            offsetHelper.setLeftAndRightOffset(pendingLeftOffset);
            pendingLeftOffset = 0;
        }

        return true;
    }
}

/*
 * Shifts a view by top and left offsets measured from its last captured layout position, so that
 * the same shift can be reapplied after each layout.
 */
package app.behavior;

import androidx.core.view.ViewCompat;

import android.view.View;

public class OffsetHelper {

	public final View view;

	public int layoutTop;
	public int layoutLeft;
	public int offsetTop;
	public int offsetLeft;

	public boolean verticalOffsetsEnabled = true;
	public boolean horizontalOffsetsEnabled = true;

	public OffsetHelper(View view) {
		this.view = view;
	}

	public void applyOffsets() {
		// Moves the view by the gap between the wanted offset and its current offset. With
		// layoutTop 100, a current top of 110 and offsetTop 30, the view moves 20 to a top of 130.
		// captureLayout must run after layout and before this call.
		ViewCompat.offsetTopAndBottom(view, offsetTop - (view.getTop() - layoutTop));
		ViewCompat.offsetLeftAndRight(view, offsetLeft - (view.getLeft() - layoutLeft));
	}

	public int getOffsetTop() {
		return offsetTop;
	}

	public void captureLayout() {
		layoutTop = view.getTop();
		layoutLeft = view.getLeft();
	}

	public boolean setLeftAndRightOffset(int offset) {
			if (horizontalOffsetsEnabled && offsetLeft != offset) {
				offsetLeft = offset;
				applyOffsets();
				return true;
		}
		return false;
	}

	public boolean setTopAndBottomOffset(int offset) {
		// Returns true only when vertical offsets are enabled and the value actually changed.
		if (verticalOffsetsEnabled && offsetTop != offset) {
			offsetTop = offset;
			applyOffsets();
			return true;
		}
		return false;
	}
}

/*
 * Positions a CoordinatorLayout child directly below a dependency view chosen by the subclass, and
 * sizes it to fill the space under that view. While measuring, onMeasureChild builds a height spec
 * from the parent's available height and the dependency's size. While laying out, layoutChild
 * places the child by its gravity inside an area that starts at the dependency's bottom, then
 * lifts it by an overlap offset that getOverlapRatio scales and maxOverlap caps. Without a
 * dependency, both steps fall back to default behavior.
 */
package app.behavior;

import androidx.core.math.MathUtils;
import androidx.core.view.GravityCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.ViewCompat;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import java.util.List;

public abstract class DependentPositionBehavior extends OffsetBehavior {

    /**
     * Scratch rectangles are reused on every layout pass instead of being allocated. tempRect1
     * holds the area below the dependency and tempRect2 holds the gravity-placed child bounds, so
     * neither can be relied on between calls.
     */
    public final Rect tempRect1 = new Rect();
    public final Rect tempRect2 = new Rect();
    /**
     * Distance from the dependency's bottom to the child's gravity-placed top in the last layout,
     * taken before the overlap shift; it is reset to 0 when no dependency is found.
     */
    public int lastOffset = 0;

    /**
     * Upper bound of the offset returned by {@link #getOverlapOffset(View)}.
     */
    public int maxOverlap;

    public DependentPositionBehavior() {
        super();
    }

    public DependentPositionBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void layoutChild(CoordinatorLayout parent, View child, int layoutDirection) {
        // Find our dependent view and use its bounds to position the child.
        View dependency = findDependency(parent.getDependencies(child));
        if (dependency != null) {
            CoordinatorLayout.LayoutParams lp = (CoordinatorLayout.LayoutParams) child.getLayoutParams();

            Rect dependencyBounds = tempRect1;
            // The area's top is the dependency's bottom plus the top margin, and its bottom adds
            // the dependency's bottom to the parent height, so the area keeps a full parent
            // height. Example: a parent 1000 tall with no padding or margins and a dependency
            // bottom of 200 gives top 200 and bottom 1200.
            dependencyBounds.set(
                parent.getPaddingLeft() + lp.leftMargin,
                dependency.getBottom() + lp.topMargin,
                parent.getWidth() - parent.getPaddingRight() - lp.rightMargin,
                parent.getHeight() +
                    dependency.getBottom() -
                    parent.getPaddingBottom() -
                    lp.bottomMargin
            );

            WindowInsetsCompat lastInsets = parent.getLastWindowInsets();
            if (lastInsets != null
                && ViewCompat.getFitsSystemWindows(parent)
                && !ViewCompat.getFitsSystemWindows(child)) {
                // If we're set to handle insets but this child isn't, then it has been measured as if
                // there are no insets. We need to lay it out to match horizontally.
                dependencyBounds.left += lastInsets.getSystemWindowInsetLeft();
                dependencyBounds.right -= lastInsets.getSystemWindowInsetRight();
            }

            Rect childBounds = tempRect2;
            // Places the measured child inside the area. With no gravity set, resolveGravity makes
            // it start and top, so the child's top lands on the dependency's bottom plus its top
            // margin.
            GravityCompat.apply(
                resolveGravity(lp.gravity),
                child.getMeasuredWidth(),
                child.getMeasuredHeight(),
                dependencyBounds,
                childBounds,
                layoutDirection
            );

            int overlap = getOverlapOffset(dependency);

            // Only the vertical edges move: the child is raised by the overlap, so it slides up
            // over the dependency.
            child.layout(
                childBounds.left,
                childBounds.top - overlap,
                childBounds.right,
                childBounds.bottom - overlap);

            lastOffset = childBounds.top - dependency.getBottom();
        } else {
            // If we don't have a dependency, let super handle it.
            super.layoutChild(parent, child, layoutDirection);
            lastOffset = 0;
        }
    }

    public abstract View findDependency(List dependencies);

    public abstract float getOverlapRatio(View view);

    public boolean isOverlapAllowed() {
        return false;
    }

    /**
     * Scales the ratio by maxOverlap, truncates to int and clamps to 0..maxOverlap; with
     * maxOverlap 40, a ratio of 0.5 gives 20 and a ratio of 1.5 gives 40. When maxOverlap is zero
     * it returns 0 without calling getOverlapRatio.
     */
    public final int getOverlapOffset(View child) {
        return maxOverlap == 0
            ? 0 :
            MathUtils.clamp((int) (
                (getOverlapRatio(child) * maxOverlap)),
            0,
            maxOverlap
        );
    }

    public int getChildHeight(View child) {
        return child.getMeasuredHeight();
    }

    public final int getLastOffset() {
        return lastOffset;
    }

    public final void setOverlapTop(int overlapTop) {
        maxOverlap = overlapTop;
    }

    public static int resolveGravity(int gravity) {
        return gravity == Gravity.NO_GRAVITY ? Gravity.START | Gravity.TOP : gravity;
    }

    @Override public boolean onMeasureChild(CoordinatorLayout parent, View child, int parentWidthMeasureSpec, int widthUsed, int parentHeightMeasureSpec, int heightUsed) {

        final int childLpHeight = child.getLayoutParams().height;
        // Only match_parent and wrap_content heights are recomputed; a fixed height returns false,
        // so CoordinatorLayout measures that child normally.
        if (childLpHeight != CoordinatorLayout.LayoutParams.MATCH_PARENT
            && childLpHeight != CoordinatorLayout.LayoutParams.WRAP_CONTENT)
            return false;

        List dependencies = parent.getDependencies(child);
        View dependency = findDependency(dependencies);
        if (dependency == null)
            // No dependency found, normal measuring
            return false;

        int availableHeight = View.MeasureSpec.getSize(parentHeightMeasureSpec);
        // A spec with a size keeps it, plus the top and bottom insets when the dependency fits
        // system windows; a zero-size spec uses the parent's current height instead.
        if (availableHeight > 0) {
            if (ViewCompat.getFitsSystemWindows(dependency)) {
                final WindowInsetsCompat insets = parent.getLastWindowInsets();
                if (insets != null) {
                    availableHeight += (insets.getSystemWindowInsetTop() + insets.getSystemWindowInsetBottom());
                }
            }
        } else {
            // The parent spec carries no size, fall back to the parent's height
            availableHeight = parent.getHeight();
        }

        // Adds the dependency height, then, unless overlap is allowed, subtracts its measured
        // height again. With the default getChildHeight, a 1000 spec and a 200-tall dependency
        // give 1200 and then 1000. When overlap is allowed, the child keeps the extra height and
        // is translated up by the dependency's height.
        availableHeight += getChildHeight(dependency);

        final int depMeasuredHeight = dependency.getMeasuredHeight();

        if (isOverlapAllowed()) {
            child.setTranslationY(-depMeasuredHeight);
        } else {
            child.setTranslationY(0);
            availableHeight -= depMeasuredHeight;
        }

        // match_parent gets exactly this height, while wrap_content gets it only as an upper
        // bound.
        final int heightMeasureSpec = (childLpHeight == CoordinatorLayout.LayoutParams.MATCH_PARENT)
            ? View.MeasureSpec.makeMeasureSpec(availableHeight, View.MeasureSpec.EXACTLY)
            :
            View.MeasureSpec.makeMeasureSpec(availableHeight, View.MeasureSpec.AT_MOST);

        // Measure same width spec of default implementation, force the new computed heightMeasureSpec
        parent.onMeasureChild(
            child, parentWidthMeasureSpec, widthUsed, heightMeasureSpec, heightUsed);
        return true;
    }
}

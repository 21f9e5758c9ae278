/*
 * Robolectric tests of two CoordinatorLayout behaviours: a header that is dragged and flung, and
 * content placed below a dependency. layout() builds a 400x800 CoordinatorLayout holding a 200 px
 * header view and a content view, each with the given behaviour, and runs one measure and layout
 * pass. The tests then check positions, offsets and fling results. Touches go through the parent,
 * so the behaviours receive them as they would in an app.
 */
package app.behavior

import android.app.Activity
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.coordinatorlayout.widget.CoordinatorLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** An app's header behaviour: dragged and flung between -height and 0. */
class HeaderBehavior : FlingBehavior() {
    /**
     * Counts onFlingFinished calls; both fling tests expect exactly one.
     */
    var finished = 0
    override fun canDragView(view: View) = true
    override fun getMaxDragOffset() = getTopAndBottomOffset()
    override fun getTopOffsetRange(view: View) = -view.height
    override fun getBottomOffsetRange(view: View) = view.height
    override fun onFlingFinished(parent: CoordinatorLayout, child: View) { finished++ }
    /**
     * Keeps the displacement within the given range and within [-height, 0], applies it, and
     * returns the old offset minus the new one. For example, from -50 a displacement of -400 on a
     * 200 px header lands at -200 and returns 150.
     */
    override fun clampScroll(parent: CoordinatorLayout, header: View, displacement: Int, minOffset: Int, maxOffset: Int): Int {
        val wanted = displacement.coerceIn(maxOf(minOffset, -header.height), minOf(maxOffset, 0))
        val consumed = getTopAndBottomOffset() - wanted
        offsetHelper.setTopAndBottomOffset(wanted)
        return consumed
    }
}

/** An app's content behaviour: placed below the header, pulled up by ratio * maxOverlap. */
class ContentBehavior(private val ratio: Float = 0f, private val overlap: Boolean = false) : DependentPositionBehavior() {
    /**
     * Only a view 200 px tall, the header built in layout(), counts as a dependency.
     */
    override fun layoutDependsOn(parent: CoordinatorLayout, child: View, dependency: View) =
        dependency.layoutParams.height == 200
    /**
     * The first listed dependency, or null when the list is empty.
     */
    override fun findDependency(dependencies: MutableList<Any?>) = dependencies.firstOrNull() as View?
    override fun getOverlapRatio(view: View) = ratio
    override fun isOverlapAllowed() = overlap
}

@RunWith(RobolectricTestRunner::class)
class BehaviorsTest {
    private fun layout(header: FlingBehavior?, content: ContentBehavior, contentHeight: Int = ViewGroup.LayoutParams.MATCH_PARENT): Pair<CoordinatorLayout, List<View>> {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val parent = CoordinatorLayout(activity)
        activity.setContentView(parent, ViewGroup.LayoutParams(400, 800))
        val views = listOf(200 to header, contentHeight to content).map { (h, b) ->
            View(activity).also {
                parent.addView(it, CoordinatorLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, h).apply { behavior = b })
            }
        }
        measureAndLayout(parent)
        return parent to views
    }

    /**
     * requestLayout only schedules the pass; idling the main looper runs the measure and layout it
     * posts.
     */
    private fun measureAndLayout(parent: CoordinatorLayout) {
        parent.requestLayout()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * The event goes to the parent as a real touch would, and it is recycled after dispatch
     * because MotionEvent objects are pooled.
     */
    private fun touch(parent: CoordinatorLayout, action: Int, y: Float, time: Long) {
        val event = MotionEvent.obtain(0, time, action, 100f, y, 0)
        parent.dispatchTouchEvent(event)
        event.recycle()
    }

    @Test
    fun contentIsLaidOutBelowItsDependencyWithPendingOffsetsAppliedOnce() {
        val content = ContentBehavior()
        content.pendingTopOffset = 30
        val (parent, views) = layout(null, content)
        val body = views[1]
        // The measured height adds getChildHeight(dependency) and takes the dependency's height off again.
        assertEquals(800, body.height)
        // The header's 200 px plus the pending offset of 30.
        assertEquals(230, body.top)
        assertEquals(30, content.getTopAndBottomOffset())

        // A later layout pass keeps the offset and does not add the pending one again.
        body.requestLayout()
        measureAndLayout(parent)
        assertEquals(230, body.top)
        // The pending offset is cleared once it has been applied.
        assertEquals(0, content.pendingTopOffset)
    }

    @Test
    fun overlapPullsContentUpByTheClampedRatio() {
        val half = ContentBehavior(0.5f).apply { setOverlapTop(40) }
        // A ratio of 0.5 lifts the content by 0.5 * 40 = 20, to 180.
        assertEquals(180, layout(null, half).second[1].top)
        val over = ContentBehavior(1.5f).apply { setOverlapTop(40) }
        // A ratio of 1.5 acts as 1, so the content rises by the full 40, to 160.
        assertEquals(160, layout(null, over).second[1].top)
    }

    @Test
    fun wrapContentIsMeasuredAtMostAndOverlapUsesTranslation() {
        val body = layout(null, ContentBehavior(overlap = true), ViewGroup.LayoutParams.WRAP_CONTENT).second[1]
        // With overlap allowed, the content is moved up through translation by the dependency's
        // full 200 px.
        assertEquals(-200f, body.translationY)
        // A fixed height is left to the default measuring.
        val fixed = layout(null, ContentBehavior(), 300).second[1]
        assertEquals(300, fixed.height)
        // Without overlap, no translation is set.
        assertEquals(0f, fixed.translationY)
    }

    @Test
    fun headerIsDraggedAndFlungWithinItsRange() {
        val header = HeaderBehavior()
        val (parent, views) = layout(header, ContentBehavior())
        val top = views[0]
        val t = SystemClock.uptimeMillis()
        touch(parent, MotionEvent.ACTION_DOWN, 150f, t)
        touch(parent, MotionEvent.ACTION_MOVE, 100f, t + 10)
        // Moving from y 150 to 100 drags the header up by 50 px.
        assertEquals(-50, header.getTopAndBottomOffset())
        assertEquals(-50, top.top)
        touch(parent, MotionEvent.ACTION_MOVE, -400f, t + 20)
        // A further 500 px upward stops at -200, the header's full height.
        assertEquals(-200, header.getTopAndBottomOffset())

        // The last moves go downward before release, so lifting the finger starts a fling, which
        // creates the scroller.
        touch(parent, MotionEvent.ACTION_MOVE, 0f, t + 30)
        touch(parent, MotionEvent.ACTION_UP, 60f, t + 40)
        assertTrue(header.scroller != null)
        // Five seconds of looper time let the fling run to its end, which must report exactly one
        // finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        assertEquals(1, header.finished)
        val end = header.getTopAndBottomOffset()
        // Where the fling ends depends on its speed, so only the range is checked; the view's top
        // must follow the offset.
        assertTrue("offset $end", end in -200..0)
        assertEquals(end, top.top)
    }

    @Test
    fun aDownDuringAFlingStopsItAndTakesOver() {
        val header = HeaderBehavior()
        val (parent, views) = layout(header, ContentBehavior())
        // A fling over the range -200..0 with velocity -3000 reports that it started.
        assertTrue(header.fling(parent, views[0], -200, 0, -3000f))
        // A down during the fling is intercepted, and it stops the scroller.
        assertTrue(header.onInterceptTouchEvent(parent, views[0], MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 100f, 50f, 0)))
        assertTrue(header.scroller.isFinished)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, header.finished)
    }
}

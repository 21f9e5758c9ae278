package inapp.display

import android.app.Activity
import position.InAppPosition
import java.lang.ref.WeakReference
import java.util.UUID

/**
 * The process's in-app screen state: the current activity, its screen session (a new one each time
 * another activity comes to the front) and the nudge positions taken in that session.
 */
internal object InAppUiState {

    private const val MAX_NUDGES_PER_SCREEN = 3

    private var currentActivity: WeakReference<Activity>? = null
    private var currentActivityName: String? = null
    private var screenSessionId: String = UUID.randomUUID().toString()
    private val processingPositions = mutableMapOf<String, MutableSet<InAppPosition>>()
    private val visiblePositions = mutableMapOf<String, MutableSet<InAppPosition>>()
    private val nudgeCounts = mutableMapOf<String, Int>()
    private var isInAppShowing = false

    /** Held while a nudge is chosen and its position claimed. */
    val lock = Any()

    fun onActivityResumed(activity: Activity) = synchronized(lock) {
        if (activity.javaClass.name != currentActivityName) {
            screenSessionId = UUID.randomUUID().toString()
            nudgeCounts.clear()
        }
        currentActivity = WeakReference(activity)
        currentActivityName = activity.javaClass.name
    }

    fun onActivityPaused(activity: Activity) {
        if (currentActivity?.get() === activity) currentActivity = null
    }

    fun getCurrentActivity(): Activity? = currentActivity?.get()

    fun getNotNullCurrentActivity(): Activity = getCurrentActivity() ?: error("No activity in the foreground")

    /** The name of the activity last in the foreground. */
    fun getCurrentActivityName(): String? = currentActivityName

    fun getNotNullCurrentActivityName(): String = currentActivityName.orEmpty()

    fun getCurrentScreenName(): String? = currentActivityName

    fun getScreenSessionId(): String = screenSessionId

    fun isNudgeLimitReached(screenName: String): Boolean = (nudgeCounts[screenName] ?: 0) >= MAX_NUDGES_PER_SCREEN

    fun countNudge(screenName: String) = synchronized(lock) {
        nudgeCounts[screenName] = (nudgeCounts[screenName] ?: 0) + 1
    }

    fun isPositionVisible(position: InAppPosition?, sessionId: String): Boolean =
        visiblePositions[sessionId]?.contains(position) == true

    fun isPositionProcessing(position: InAppPosition, sessionId: String): Boolean =
        processingPositions[sessionId]?.contains(position) == true

    fun markPositionProcessing(position: InAppPosition, sessionId: String) {
        processingPositions.getOrPut(sessionId) { mutableSetOf() }.add(position)
    }

    /** The nudge at [position] is on screen now. */
    fun markPositionVisible(position: InAppPosition, sessionId: String) = synchronized(lock) {
        processingPositions[sessionId]?.remove(position)
        visiblePositions.getOrPut(sessionId) { mutableSetOf() }.add(position)
    }

    /** The position is free again: the nudge was dismissed or could not be shown. */
    fun releasePosition(position: InAppPosition, sessionId: String) = synchronized(lock) {
        processingPositions[sessionId]?.remove(position)
        visiblePositions[sessionId]?.remove(position)
    }

    fun setInAppShowing(showing: Boolean) {
        isInAppShowing = showing
    }
}

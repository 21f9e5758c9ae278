package inapp.display

import android.app.Activity
import position.InAppPosition
import java.lang.ref.WeakReference
import java.util.UUID

/**
 * The in-app UI state of the process: the activity on screen, its screen session (a new one each
 * time another activity comes to the front), the nudge positions taken in that session, and
 * whether an in-app is showing.
 */
internal object InAppPreferences {

    private const val MAX_NUDGES_PER_SCREEN = 3

    private var currentActivity: WeakReference<Activity>? = null
    private var lastActivityName: String? = null
    private var screenSessionId: String = UUID.randomUUID().toString()
    private val processingPositions = mutableMapOf<String, MutableSet<InAppPosition>>()
    private val visiblePositions = mutableMapOf<String, MutableSet<InAppPosition>>()
    private val nudgeCounts = mutableMapOf<String, Int>()

    @Volatile
    private var isInAppShowing = false

    /** Held while a nudge is chosen and its position claimed. */
    val lock = Any()

    fun setCurrentActivity(activity: Activity?) = synchronized(lock) {
        if (activity != null && activity.javaClass.name != lastActivityName) {
            screenSessionId = UUID.randomUUID().toString()
            nudgeCounts.clear()
            lastActivityName = activity.javaClass.name
        }
        currentActivity = activity?.let { WeakReference(it) }
    }

    fun getCurrentActivity(): Activity? = currentActivity?.get()

    fun getCurrentActivityName(): String? = getCurrentActivity()?.javaClass?.name

    fun getNotNullCurrentActivityName(): String = getCurrentActivityName() ?: ""

    fun getCurrentScreenName(): String? = getCurrentActivityName()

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

    /** The position is free again: its nudge was dismissed or could not be shown. */
    fun releasePosition(position: InAppPosition, sessionId: String) = synchronized(lock) {
        processingPositions[sessionId]?.remove(position)
        visiblePositions[sessionId]?.remove(position)
    }

    fun setInAppShowing(isShowing: Boolean) {
        isInAppShowing = isShowing
    }
}

package inapp.display

import android.app.Activity
import java.lang.ref.WeakReference

/**
 * The in-app UI state of the process: the activity on screen and whether an in-app is showing.
 */
internal object InAppPreferences {

    private var currentActivity: WeakReference<Activity>? = null

    @Volatile
    private var isInAppShowing = false

    fun setCurrentActivity(activity: Activity?) {
        currentActivity = activity?.let { WeakReference(it) }
    }

    fun getCurrentActivity(): Activity? = currentActivity?.get()

    fun getCurrentActivityName(): String? = getCurrentActivity()?.javaClass?.name

    fun getNotNullCurrentActivityName(): String = getCurrentActivityName() ?: ""

    fun setInAppShowing(isShowing: Boolean) {
        isInAppShowing = isShowing
    }
}

/*
 * Connects the app's process and activity lifecycles to the core. On process start and stop,
 * ProcessObserver opens or closes the app through the controller and notifies the app-state
 * notifier. It also tells the shared AppStateRegistry, once per change across all instances.
 * ActivityTracker and ActivityObserver keep the class name of the most recently started activity.
 * LifecycleHandler does the open and close work. On open it may start a new session, syncs the
 * config, and informs in-app and screen-name tracking. On close it stores the background time and
 * triggers a data sync.
 */
package lifecycle

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import app.core.ComponentProvider
import app.core.mapper.ContextUtils
import app.mirazo.ScreenNameTrackingHelper
import sdk.session.UserSession
import utils.TimeUtils
import inapp.display.InAppModule
import model.SdkInstance
import prefs.PreferenceHelper
import state.AppStateRegistry
import sync.DataSyncManager
import sync.SyncReason

/** Tells the core when the app's process comes to the foreground and goes to the background. */
class ProcessObserver(private val context: Context, private val sdkInstance: SdkInstance) : DefaultLifecycleObserver {
    override fun onStart(owner: LifecycleOwner) {
        val controller = ComponentProvider.getController(sdkInstance)
        controller.openApp(context)
        controller.appStateNotifier.onForeground()
        tellRegistry(context, true)
    }

    override fun onStop(owner: LifecycleOwner) {
        val controller = ComponentProvider.getController(sdkInstance)
        controller.closeApp(context)
        controller.appStateNotifier.onBackground()
        tellRegistry(context, false)
    }

    private companion object {
        /** The state the registry was told last: its listeners serve every instance, so it is told once a change. */
        private var toldForeground: Boolean? = null

        @Synchronized
        fun tellRegistry(context: Context, foreground: Boolean) {
            if (toldForeground == foreground) return
            toldForeground = foreground
            AppStateRegistry.onAppStateChanged(context)
        }
    }
}

/** The activity the app shows now. */
class ActivityTracker(private val sdkInstance: SdkInstance) {
    @Volatile var currentActivityName: String? = null
}

class ActivityObserver(private val sdkInstance: SdkInstance, private val tracker: ActivityTracker) :
    Application.ActivityLifecycleCallbacks {
    override fun onActivityStarted(activity: Activity) {
        tracker.currentActivityName = activity.javaClass.name
    }

    /**
     * The name is cleared only if the stopped activity is the one recorded, so a stop that arrives
     * after the next activity's start does not erase the new name.
     */
    override fun onActivityStopped(activity: Activity) {
        if (tracker.currentActivityName == activity.javaClass.name) tracker.currentActivityName = null
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
    override fun onActivityResumed(activity: Activity) {}
    override fun onActivityPaused(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    override fun onActivityDestroyed(activity: Activity) {}
}

/** What the core does when the app opens and closes. */
class LifecycleHandler(private val sdkInstance: SdkInstance) {
    private val tag = "Core_LifecycleHandler"

    fun openApp(context: Context) {
        sdkInstance.logger.log { "$tag openApp() : " }
        val repository = ComponentProvider.getRepository(context, sdkInstance)
        val now = TimeUtils.currentMillis()
        // A new session starts when the app has been in the background longer than the inactive
        // duration, which is given in seconds: with 1800 s, a gap of more than 1,800,000 ms starts
        // one.
        if (now - repository.getLastBackgroundTime() > sdkInstance.remoteConfig.sessionInActiveDuration * 1000) {
            ComponentProvider.getController(sdkInstance).userStateNotifier
                .onSessionChanged(UserSession(ContextUtils.generateUuid(), TimeUtils.currentUtcTime(), null))
        }
        ComponentProvider.getController(sdkInstance).syncConfig(context)
        InAppModule.onAppOpen(context, sdkInstance)
        ScreenNameTrackingHelper(sdkInstance).trackScreenNames(context)
        PreferenceHelper().setFirstAppOpen(context, false)
    }

    fun closeApp(context: Context) {
        sdkInstance.logger.log { "$tag closeApp() : " }
        ComponentProvider.getRepository(context, sdkInstance).storeLastBackgroundTime(TimeUtils.currentMillis())
        DataSyncManager.triggerDataSync(context, sdkInstance, SyncReason.APP_BACKGROUND, false)
    }
}

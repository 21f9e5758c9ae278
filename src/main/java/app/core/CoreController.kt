/*
 * Routes calls for one SdkInstance to its handlers. Event, unique-id, attribute, alias and
 * identify calls run UserHandler methods directly on the calling thread. App open/close, logout,
 * install tracking and user deletion are wrapped in named Tasks and submitted to the instance's
 * task manager. Lifecycle registration attaches an activity observer and a process observer, each
 * guarded by a lock and a null check on its field. Config sync is queued only when the stored
 * last-sync time plus a delay has passed.
 */
package app.core

import lifecycle.ActivityObserver
import lifecycle.ActivityTracker
import lifecycle.LifecycleHandler
import lifecycle.ProcessObserver
import android.app.Application
import android.content.Context
import androidx.lifecycle.ProcessLifecycleOwner
import app.core.mapper.ContextUtils
import utils.TimeUtils
import app.mirazo.UserHandler
import handler.LazyHandler
import listener.DeleteUserListener
import install.InstallStatus
import task.Task
import model.AttributeModel
import model.SdkInstance
import properties.EventProperties
import config.ConfigSyncer

class CoreController(val sdkInstance: SdkInstance) {

    /**
     * Set in registerProcessLifecycleObserver before the observer is added to
     * ProcessLifecycleOwner, so non-null means a registration has already been started.
     */
    var processObserver: ProcessObserver? = null
    /**
     * Non-null once the callbacks are registered with the Application; it is read and written
     * under this instance's lock, so a repeated call does not register a second callback.
     */
    private var activityObserver: ActivityObserver? = null

    private val TAG = "Core_CoreController"
    private val userHandler = UserHandler(sdkInstance)
    private val sessionHandler = DispatchHandler(sdkInstance)
    /**
     * Built on the first getLazyHandler call; Kotlin's lazy is synchronized by default, so
     * concurrent first calls still produce a single instance.
     */
    private val lazyHandler = lazy { LazyHandler(sdkInstance) }
    private val lifecycleHandler = LifecycleHandler(sdkInstance)

    /**
     * Dedicated lock that serializes syncConfig's age check and task submission.
     */
    private val configLock = Any()

    /**
     * Shared with the ActivityObserver created in registerActivityLifecycle.
     */
    private val activityTracker = ActivityTracker(sdkInstance)

    /**
     * Two distinct StateNotifier types with the same simple name, told apart by their fully
     * qualified package names.
     */
    internal val appStateNotifier = appstate.StateNotifier(sdkInstance)
    internal val userStateNotifier = app.state.StateNotifier(sdkInstance)

    /**
     * Handles observers for tacking app background and foreground
     */
    private fun registerProcessLifecycleObserver(context: Context) {
        synchronized(CoreController::class.java) {      // To allow only one registration per process
            try {
                sdkInstance.logger.log { "$TAG registerProcessLifecycleObserver() : " }
                if (processObserver != null) {
                    sdkInstance.logger.log { "$TAG registerProcessLifecycleObserver() : Observer already registered." }
                    return
                }
                // Assigned before any main-thread hop, so a call that arrives while the post is
                // still pending sees a non-null field and returns early. The application context
                // is kept so the observer does not hold an Activity.
                processObserver = ProcessObserver(context.applicationContext, sdkInstance)

                // ProcessLifecycleOwner's lifecycle accepts observers only on the main thread, so
                // callers on other threads post the registration instead of doing it inline.
                if (ContextUtils.isMainThread()) {
                    registerProcessObserver()
                } else {
                    sdkInstance.logger.log { "$TAG registerProcessLifecycleObserver() : Moving to main thread to register." }
                    ContextUtils.runOnMainThread {
                        registerProcessObserver()
                    }
                }
            } catch (e: Throwable) {
                sdkInstance.logger.log(1, e) { "$TAG registerProcessLifecycleObserver() : " }
            }
        }
    }

    /**
     * Registers the activity callbacks first and the process observer second; both steps are
     * guarded, so calling this again only logs.
     */
    fun registerLifecycle(application: Application) {
        this.registerActivityLifecycle(application)
        this.registerProcessLifecycleObserver(application.applicationContext)
    }

    private fun registerActivityLifecycle(app: Application) {
        synchronized(this) {
            sdkInstance.logger.log { "$TAG registerActivityLifecycle() : " }
            if (activityObserver == null) {
                sdkInstance.logger.log { "$TAG registerActivityLifecycle() : Registering observer." }
                val observer = ActivityObserver(sdkInstance, activityTracker)
                activityObserver = observer
                app.registerActivityLifecycleCallbacks(observer)
            } else {
                sdkInstance.logger.log { "$TAG registerActivityLifecycle() : Observer registered" }
            }
        }
    }

    fun openApp(context: Context) {
        // Unlike the other task-submitting calls, openApp and closeApp have no try/catch, so an
        // exception thrown by submit propagates to the caller.
        sdkInstance.taskManager.submit(Task("APP_OPEN", false) {
            lifecycleHandler.openApp(context)
        })
    }

    fun closeApp(context: Context) {
        sdkInstance.taskManager.submit(Task("APP_CLOSE", false) {
            lifecycleHandler.closeApp(context)
        })
    }

    fun trackEvent(context: Context, eventName: String, eventAttributes: EventProperties) {
        try {
            // Any Throwable from the handler is logged at level 1 instead of rethrown;
            // setUniqueId, setUserAttribute, setAlias and identifyUser follow the same pattern.
            userHandler.trackEvent(context, eventName, eventAttributes)
        } catch (t: Throwable) {
            sdkInstance.logger.log(1, t) { "$TAG trackEvent() : " }
        }
    }

    /**
     * Set unique Id of the user
     */
    fun setUniqueId(context: Context, uniqueId: AttributeModel) {
        try {
            userHandler.setUniqueId(context, uniqueId)
        } catch (t: Throwable) {
            sdkInstance.logger.log(1, t) { "$TAG setUniqueId() : " }
        }
    }

    /**
     * User attribute
     */
    fun setUserAttribute(context: Context, attribute: AttributeModel) {
        try {
            userHandler.setUserAttribute(context, attribute)
        } catch (t: Throwable) {
            sdkInstance.logger.log(1, t) { "$TAG setUserAttribute() : " }
        }
    }

    /**
     * Used to identify user update unique id
     */
    fun setAlias(context: Context, attribute: AttributeModel) {
        try {
            userHandler.setAlias(context, attribute)
        } catch (t: Throwable) {
            sdkInstance.logger.log(1, t) { "$TAG setAlias() : " }
        }
    }

    /**
     * Used to identify user update unique id
     */
    fun identifyUser(context: Context, identifiers: Map<String, String>) {
        try {
            userHandler.identifyUser(context, identifiers)
        } catch (t: Throwable) {
            sdkInstance.logger.log(1, t) { "$TAG identifyUser() : " }
        }
    }

    /**
     * Logs out the current user on a background task.
     */
    fun logoutUser(context: Context, deleteUserData: Boolean) {
        try {
            // The try covers only the submission; the logout itself runs later, inside the task
            // body.
            sdkInstance.taskManager.submit(Task("LOGOUT_USER", false) {
                sessionHandler.logoutUser(context, deleteUserData)
            })
        } catch (t: Throwable) {
            sdkInstance.logger.log(1, t) { "$TAG logoutUser() : " }
        }
    }

    /**
     * Synchronizes SDK configuration when the last sync is older than [delay] milliseconds.
     */
    fun syncConfig(context: Context, delay: Long = 60L * 60L * 1000L) {
        synchronized(configLock) {
            try {
                sdkInstance.logger.log { "$TAG syncConfig() : " }
                val repository = ComponentProvider.getRepository(context, sdkInstance)
                // Earliest time a new sync is allowed. With the default delay of 3,600,000 ms, a
                // last sync at 1,000,000 gives 4,600,000, and a task is queued only once the
                // current time exceeds that.
                val lastSyncInterval = repository.getLastSyncTime() + delay
                if (lastSyncInterval < TimeUtils.currentMillis()) {
                    // Submitted through submitSync while configLock is still held, so concurrent
                    // callers perform the age check one at a time.
                    sdkInstance.taskManager.submitSync(Task("SYNC_CONFIG", true) {
                        ConfigSyncer().sync(context, sdkInstance)
                    })
                }
            } catch (t: Throwable) {
                sdkInstance.logger.log(1, t) { "$TAG syncConfig() : " }
            }
        }
    }


    /**
     * Tracks Installation and Update of App
     */
    fun trackInstallUpdate(context: Context, status: InstallStatus) {
        try {
            sdkInstance.taskManager.submit(Task("INSTALL_UPDATE_TASK", true) {
                userHandler.trackInstallUpdate(context, status)
            })
        } catch (t: Throwable) {
            sdkInstance.logger.log(1, t) { "$TAG trackAppStatus() : " }
        }
    }

    // region Handlers

    fun getSessionHandler(): DispatchHandler {
        return sessionHandler
    }

    fun getUserHandler(): UserHandler {
        return userHandler
    }

    fun getLazyHandler(): LazyHandler {
        return lazyHandler.value
    }

    /**
     * Register observer callbacks to track app lifecycle
     */
    private fun registerProcessObserver() {
        try {
            // Does nothing if no observer has been created.
            processObserver?.let {
                ProcessLifecycleOwner.get().lifecycle.addObserver(it)
            }
        } catch (e: Throwable) {
            sdkInstance.logger.log(1, e) { "$TAG addObserver() : " }
        }
    }

    /**
     * Deletes the user through the push handler on a background task.
     */
    fun deleteUser(context: Context, deleteUserListener: DeleteUserListener) {
        try {
            sdkInstance.taskManager.submit(Task("TAG_DELETE_USER", true) {
                // The application context is passed so the queued task does not keep an Activity
                // context alive.
                ComponentProvider.getPush(sdkInstance).deleteUser(context.applicationContext, deleteUserListener)
            })
        } catch (t: Throwable) {
            sdkInstance.logger.log(1, t) { "$TAG deleteUser() : " }
        }
    }
}
// endregion

package appstate

import sdk.data.AppStateInfoFactory
import model.SdkInstance
import java.util.Collections

/**
 * This class will notify observers about changes in the Application Lifecycle state.
 * Observers will be registered using addObserver method and will be notified using
 * observer design pattern.
 */
internal class StateNotifier(val sdkInstance: SdkInstance) {

    private val tag = "Core_StateNotifier"
    /**
     * Set wrapper synchronizes single calls only; iteration must hold the set's own lock, as
     * notifyObservers does.
     */
    private val observers = Collections.synchronizedSet(
        mutableSetOf<AppStateObserver>(),
    )

    /**
     * This method will add observers to a set of observers
     */
    fun addObserver(observer: AppStateObserver) {
        // Failures while adding are logged and swallowed so registration never throws to the
        // caller.
        try {
            observers.add(observer)
        } catch (throwable: Throwable) {
            sdkInstance.logger.log(
                1,
                throwable,
                message = {
                    "$tag addObserver() : "
                }
            )
        }
    }

    /**
     * This method will take state change and notify each observer in the set of observers
     */
    fun notifyObservers(data: AppStateData) {
        sdkInstance.logger.log {
            "$tag notifyObservers() : Notifying observers - $data"
        }
        try {
            // Locking on the set blocks concurrent adds during iteration, which would otherwise
            // throw ConcurrentModificationException.
            synchronized(observers) {
                for (observer in observers) {
                    // Each observer is guarded separately so one failing callback does not stop
                    // the rest from being notified.
                    try {
                        observer.onStateChanged(data)
                    } catch (throwable: Throwable) {
                        sdkInstance.logger.log(
                            1,
                            throwable,
                            message = {
                                "$tag () : "
                            }
                        )
                    }
                }
            }
        } catch (throwable: Throwable) {
            sdkInstance.logger.log(
                1,
                throwable,
                message = {
                    "$tag notifyObservers() : "
                }
            )
        }
    }

    /**
     * Callback of background state
     */
    fun onBackground() {
        // A fresh AppStateInfo is created for every transition, so each notification carries its
        // own snapshot.
        notifyObservers(AppStateData(AppStateType.ON_BACKGROUND, AppStateInfoFactory.create()))
    }

    /**
     * Callback of foreground state
     */
    fun onForeground() {
        notifyObservers(AppStateData(AppStateType.ON_FOREGROUND, AppStateInfoFactory.create()))
    }
}

/*
 * Turns user and session changes into UserStateData events and pushes them to registered
 * observers. Each on-method logs, packs its arguments into an AppStateInfo through
 * AppStateInfoFactory.create, tags it with a UserState and an async flag, and passes it to
 * notifyObservers. addObserver and notifyObservers share one synchronized set, and both log
 * failures at level 1 rather than rethrowing.
 */
package app.state

import java.util.Collections
import sdk.data.AppStateInfoFactory
import model.SdkInstance
import sdk.serialization.SourceSerializer
import sdk.session.UserSession

internal class StateNotifier(private val sdkInstance: SdkInstance) {
    private val tag = "Core_StateNotifier"

    /**
     * A set, so adding an observer that is already present by equals has no effect.
     */
    private val observers = Collections.synchronizedSet(mutableSetOf<UserStateObserver>())

    fun onSessionChanged(session: UserSession) {
        sdkInstance.logger.log { "$tag onSessionChanged() : session - $session" }
        val data = AppStateInfoFactory.create {
            put("sessionId", session.sessionId)
            put("startTime", session.startTime)
            // The source key is written only when the serializer returns an object; otherwise the
            // payload holds just the id and start time.
            SourceSerializer.toJsonObject(session.source)?.let { put("source", it) }
        }
        notifyObservers(UserStateData(UserState.SESSION_CHANGED, true, data))
    }

    fun onUserDeleted() {
        sdkInstance.logger.log { "$tag onUserDeletion() : " }
        // Deletion and logout-start events pass false as the async flag; every other event here
        // passes true.
        notifyObservers(UserStateData(UserState.USER_DELETED, false, AppStateInfoFactory.empty()))
    }

    fun onUserIdentitySet(identities: Map<String, Any>) {
        sdkInstance.logger.log { "$tag onUserIdentitySet() : $identities" }
        val data = AppStateInfoFactory.create {
            put("identities", identities)
        }
        notifyObservers(UserStateData(UserState.USER_IDENTITY_SET, true, data))
    }

    fun onUserIdentityUpdated(
        identity: Map<String, Any>,
        previousIdentity: Map<String, Any>,
    ) {
        sdkInstance.logger.log { "$tag onUserIdentityUpdated() : current: $identity, previous:$previousIdentity" }
        val data = AppStateInfoFactory.create {
            put("identities", identity)
            put("previousIdentities", previousIdentity)
        }
        notifyObservers(UserStateData(UserState.USER_IDENTITY_UPDATED, true, data))
    }

    fun onUserUniqueIdSet(uniqueId: String) {
        sdkInstance.logger.log { "$tag onUserUniqueIdSet() : $uniqueId" }
        val data = AppStateInfoFactory.create {
            put("uid", uniqueId)
        }
        notifyObservers(UserStateData(UserState.USER_UNIQUE_ID_SET, true, data))
    }

    fun addObserver(observer: UserStateObserver) {
        try {
            observers.add(observer)
        } catch (ex: Throwable) {
            sdkInstance.logger.log(1, ex) { "$tag addObserver() : " }
        }
    }

    fun notifyObservers(state: UserStateData) {
        sdkInstance.logger.log { "$tag notifyObservers() : Notifying observers - $state" }
        try {
            // A synchronized set's iterator must be guarded by the set's own lock. Without it, a
            // concurrent addObserver could corrupt the iteration. Because callbacks run under this
            // lock, a slow observer makes other threads' addObserver calls wait.
            synchronized(observers) {
                for (observer in observers) {
                    // Caught per observer so one throwing callback does not stop the rest from
                    // being notified.
                    try {
                        observer.onStateChanged(state)
                    } catch (e: Throwable) {
                        sdkInstance.logger.log(1, e) { "$tag () : " }
                    }
                }
            }
        } catch (ex: Throwable) {
            sdkInstance.logger.log(1, ex) { "$tag notifyObservers() : " }
        }
    }

    fun onLogoutStarted(isForced: Boolean) {
        sdkInstance.logger.log { "$tag onLogoutStarted() : " }

        val data = AppStateInfoFactory.create {
            put("isForced", isForced)
        }
        notifyObservers(UserStateData(UserState.LOGOUT_STARTED, false, data))
    }

    /**
     * Carries the same isForced payload as onLogoutStarted, so observers can pair the start and
     * completion events.
     */
    fun onLogoutCompleted(isForced: Boolean) {
        sdkInstance.logger.log { "$tag onLogoutCompleted() : " }

        val completeData = AppStateInfoFactory.create {
            put("isForced", isForced)
        }
        notifyObservers(UserStateData(UserState.LOGOUT_COMPLETED, true, completeData))
    }
}

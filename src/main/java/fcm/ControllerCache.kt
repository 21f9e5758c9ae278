/*
 * Keeps one FcmController and one TokenStorage per SDK instance id, builds each the first time it
 * is asked for, and returns the same object after that. Each getter first reads the concurrent map
 * without locking. On a miss it reads the map again inside a lock on the class, so that concurrent
 * first callers for one id end up sharing a single object.
 */
package fcm

import android.content.Context
import app.core.mapper.getPreferences
import model.SdkInstance
import repository.TokenStorage
import repository.TokenStorageImpl
import java.util.concurrent.ConcurrentHashMap

/**
 * Caches controllers and token storages per SDK instance.
 */
internal object ControllerCache {

    private val controllers = ConcurrentHashMap<String, FcmController>()

    internal fun getController(sdkInstance: SdkInstance): FcmController {
        var controller = controllers[sdkInstance.meta.instanceId]
        if (controller == null) {
            // The second read under the lock makes a thread that lost the race reuse the
            // controller the winning thread stored, rather than building a second one.
            synchronized(ControllerCache::class.java) {
                controller = controllers[sdkInstance.meta.instanceId]
                if (controller == null) {
                    controller = FcmController(sdkInstance)
                }
                controllers[sdkInstance.meta.instanceId] = controller as FcmController
            }
        }
        return controller as FcmController
    }

    private val storages = ConcurrentHashMap<String, TokenStorage>()

    internal fun getStorage(context: Context, sdkInstance: SdkInstance): TokenStorage {
        var storage = storages[sdkInstance.meta.instanceId]
        if (storage == null) {
            synchronized(ControllerCache::class.java) {
                storage = storages[sdkInstance.meta.instanceId]
                if (storage == null) {
                    storage = TokenStorage(
                        TokenStorageImpl(
                            getPreferences(context),
                            sdkInstance
                        )
                    )
                }
                storages[sdkInstance.meta.instanceId] = storage as TokenStorage
            }
        }
        return storage as TokenStorage
    }
}

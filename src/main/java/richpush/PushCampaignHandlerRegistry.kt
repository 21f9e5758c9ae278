/*
 * Caches one PushCampaignHandler per app id in a concurrent map, creating it under a class-level
 * lock only when missing.
 */
package richpush

import model.SdkInstance
import java.util.concurrent.ConcurrentHashMap

internal object PushCampaignHandlerRegistry {

    private val handlers: MutableMap<String, PushCampaignHandler> = ConcurrentHashMap()

    // Double-checked lookup so each app id gets a single handler
    fun getHandler(sdkInstance: SdkInstance): PushCampaignHandler {
        handlers[sdkInstance.config.appId]?.let { handler -> return handler }
        // The re-check under the lock stops two threads from both creating a handler.
        synchronized(PushCampaignHandler::class.java) {
            return handlers[sdkInstance.config.appId] ?: PushCampaignHandler(sdkInstance).also {
                handlers[sdkInstance.config.appId] = it
            }
        }
    }
}

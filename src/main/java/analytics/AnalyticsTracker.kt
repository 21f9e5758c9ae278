/*
 * Routes an event to the controller of the registered SDK instance with the given id; an unknown
 * id drops the event without error.
 */
package analytics

import android.content.Context
import app.core.ComponentProvider
import app.core.SdkInstanceRegistry
import properties.EventProperties

/** Tracks an event for the instance of [instanceId]. */
object AnalyticsTracker {
    fun trackEvent(context: Context, eventName: String, properties: EventProperties, instanceId: String) {
        val sdkInstance = SdkInstanceRegistry.getInstances()[instanceId] ?: return
        ComponentProvider.getController(sdkInstance).trackEvent(context, eventName, properties)
    }
}

package inapp.cache

import inapp.test.TestInAppTrackingEvent
import model.SdkInstance
import java.util.concurrent.ConcurrentHashMap

/** Keeps the in-app module's test events of each instance until they are uploaded. */
internal object AnalyticsTracker {

    private val events = ConcurrentHashMap<String, MutableList<TestInAppTrackingEvent>>()

    fun trackEvent(sdkInstance: SdkInstance, event: TestInAppTrackingEvent) {
        sdkInstance.logger.log { "InApp_9.1.1_AnalyticsTracker trackEvent() : ${event.name}" }
        events.getOrPut(sdkInstance.instanceMeta.instanceId) { mutableListOf() }.add(event)
    }

    /** Returns the events kept for the instance and forgets them. */
    fun takeEvents(sdkInstance: SdkInstance): List<TestInAppTrackingEvent> =
        events.remove(sdkInstance.instanceMeta.instanceId).orEmpty()
}

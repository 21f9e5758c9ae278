package inapp.test

/** An event of the in-app module that a test in-app session reports to the backend. */
internal class TestInAppTrackingEvent(
    val name: String,
    val attributes: Map<String, Any> = emptyMap(),
    val source: String? = null,
)

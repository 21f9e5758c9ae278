package inapp.test

import kotlinx.serialization.json.JsonElement

/** The test in-app session the app is in: the test campaign, its version and its attributes. */
internal data class TestInAppMeta(
    val campaignId: String,
    val nortaVanVersion: String,
    val moeCidAttr: JsonElement,
    val sessionStartTime: Long,
)

internal class TestInAppState(val screenName: String?, val context: Set<String>)

internal class TestInAppEvent(val name: String, val currentState: TestInAppState, val timestamp: String, val attributes: Any?)

internal class TestInAppBatch(
    val campaignId: String,
    val moeCidAttr: JsonElement,
    val events: List<TestInAppEvent>,
    val campaignPath: JsonElement?,
)

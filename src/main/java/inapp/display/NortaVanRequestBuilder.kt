/*
 * Turns test in-app batches, events, screen state and meta into kotlinx.serialization JsonObject
 * payloads through companion functions; nothing holds state. A batch payload nests one event
 * object per event, and each event nests its current-state object, so buildNortaVanBatchPayload
 * drives the event and state builders.
 */
package inapp.display

import app.core.mapper.JsonMapper
import inapp.test.TestInAppBatch
import inapp.test.TestInAppEvent
import inapp.test.TestInAppMeta
import inapp.test.TestInAppState
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject

sealed class NortaVanRequestBuilder {
    internal companion object {

        fun buildNortaVanBatchPayload(nortaVanBatch: TestInAppBatch): JsonObject {
            return buildJsonObject {
                put("campaignId", JsonPrimitive(nortaVanBatch.campaignId))
                put("moe_cid_attr", nortaVanBatch.moeCidAttr)
                put("events", buildEventsPayload(nortaVanBatch.events))
                // When campaignPath is null the campaign_path_android key is left out entirely
                // rather than written as null.
                nortaVanBatch.campaignPath?.let {
                    put(
                        "campaign_path_android", it
                    )
                }
            }
        }

        fun buildCurrentStatePayload(currentState: TestInAppState): JsonObject {
            return buildJsonObject {
                put("screenName", JsonPrimitive(currentState.screenName))
                // The context list keeps its order, each item wrapped as a JSON primitive.
                put("context", JsonArray(currentState.context.map { JsonPrimitive(it) }))
            }
        }


        /**
         * Unlike buildNortaVanMetaSyncPayload, this uses the test_cid key and converts values
         * through JsonMapper.toJsonValue instead of wrapping them in JsonPrimitive.
         */
        fun buildNortaVanMetaPayload(nortaVanMeta: TestInAppMeta): JsonObject {
            return buildJsonObject {
                put("test_cid", JsonMapper.toJsonValue(nortaVanMeta.campaignId))
                put("test_inapp_version", JsonMapper.toJsonValue(nortaVanMeta.nortaVanVersion))
            }
        }

        fun buildNortaVanEventPayload(nortaVanEvent: TestInAppEvent): JsonObject {
            return buildJsonObject {
                put("name", JsonPrimitive(nortaVanEvent.name))
                put("currentState", buildCurrentStatePayload(nortaVanEvent.currentState))
                put("timestamp", JsonPrimitive(nortaVanEvent.timestamp))
                put("attributes", JsonMapper.toJsonValue(nortaVanEvent.attributes))
            }
        }

        private fun buildEventsPayload(events: List<TestInAppEvent>): JsonArray {
            return buildJsonArray {
                // Events keep their list order; an empty list gives an empty JSON array.
                events.forEach {
                    add(buildNortaVanEventPayload(it))
                }
            }
        }

        /**
         * Shares campaignId and moe_cid_attr with the batch payload and adds the test version and
         * session start time.
         */
        fun buildNortaVanMetaSyncPayload(meta: TestInAppMeta): JsonObject {
            return buildJsonObject {
                put("campaignId", JsonPrimitive(meta.campaignId))
                put("moe_cid_attr", meta.moeCidAttr)
                put("test_inapp_version", JsonPrimitive(meta.nortaVanVersion))
                put("session_start_time", JsonPrimitive(meta.sessionStartTime))
            }
        }
    }

}

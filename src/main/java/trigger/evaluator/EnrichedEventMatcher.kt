package trigger.evaluator

import app.filter.AttributeFilter
import conditions.FilterConditionEvaluator
import conditions.SerializationUtils
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import model.SdkInstance
import org.json.JSONObject
import rules.filter.ConditionEvaluator
import rules.filter.FilterCondition
import java.util.TimeZone

/** Checks a path node's attribute filter against a tracked event's attributes. */
internal object EnrichedEventMatcher {

    /**
     * [filter] is one condition of the filter rules; its `name` is the attribute it checks. The Kotlin
     * engine evaluates it when the remote config allows it (`ce_kmm`), the Java engine otherwise.
     */
    @Suppress("UNCHECKED_CAST")
    fun matchAttributes(sdkInstance: SdkInstance, filter: JSONObject, attributes: JSONObject): Boolean {
        return (if (sdkInstance.remoteConfig.conditionEvaluatorKmmState == "allowed") {
            val attributeFilter = SerializationUtils.deserialize(
                AttributeFilter.serializer() as KSerializer<Any>, Json.parseToJsonElement(filter.toString())
            ) as AttributeFilter
            FilterConditionEvaluator(attributeFilter).evaluate(Json.parseToJsonElement(attributes.toString()).jsonObject)
        } else {
            val condition = FilterCondition().apply { fromJson(filter) }
            ConditionEvaluator(condition, TimeZone.getDefault()).matches(attributes.opt(condition.name))
        }).also {
            sdkInstance.logger.log { "TriggerEvaluator_2.0.0_EnrichedEventMatcher matchAttributes() : $it" }
        }
    }
}

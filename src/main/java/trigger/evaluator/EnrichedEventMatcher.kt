package trigger.evaluator

import model.SdkInstance
import org.json.JSONObject
import rules.filter.ConditionEvaluator
import rules.filter.FilterCondition
import java.util.TimeZone

/** Checks a path node's attribute filter against a tracked event's attributes. */
internal object EnrichedEventMatcher {

    /** [filter] is one condition of the filter rules; its `name` is the attribute it checks. */
    fun matchAttributes(sdkInstance: SdkInstance, filter: JSONObject, attributes: JSONObject): Boolean {
        val condition = FilterCondition().apply { fromJson(filter) }
        return ConditionEvaluator(condition, TimeZone.getDefault()).matches(attributes.opt(condition.name)).also {
            sdkInstance.logger.log { "TriggerEvaluator_2.0.0_EnrichedEventMatcher matchAttributes() : $it" }
        }
    }
}

/*
 * Decides a CampaignStatus for one campaign path at a trigger point. The checks run in a fixed
 * order: the campaign's overall expiry, then the secondary path window, and only then are the path
 * nodes handed to a CampaignEvaluator. evaluateEnrichedEvent is a separate check that matches one
 * event by name and, when given, by attributes; it returns false instead of throwing.
 */
package trigger.evaluator

import models.CampaignEvaluationListener
import models.CampaignPathInfo
import models.CampaignStatus
import models.TriggerEvent
import models.TriggerPoint
import utils.TimeUtils
import utils.isNullOrEmpty
import model.SdkInstance
import org.json.JSONObject

internal class TriggerEvaluator(
    private val sdkInstance: SdkInstance
) {

    private val logTag = "TriggerEvaluator_2.0.0_Evaluator"

    /**
     * The object implements no members, so it compiles only because every
     * CampaignEvaluationListener method has a default body, and those defaults are what run when
     * it is called.
     */
    companion object {
        /**
         * The listener of the campaign manager's cache. It is not told anything: CampaignEvaluator
         * tells each campaign's module through the cache manager.
         */
        val campaignEvaluationListener = object : CampaignEvaluationListener {}
    }

    fun evaluateCampaign(triggerPoint: TriggerPoint, campaignPathInfo: CampaignPathInfo): CampaignStatus {
        sdkInstance.logger.log { "$logTag evaluateCampaign() : triggerPoint = $triggerPoint, pathInfo = $campaignPathInfo" }
        // The comparison is <=, so a campaign whose expiry equals the current time already counts
        // as expired.
        if (campaignPathInfo.expiryTimeInMillis <= TimeUtils.currentMillis()) {
            sdkInstance.logger.log { "$logTag evaluateCampaign(): campaign expired" }
            return CampaignStatus.CAMPAIGN_EXPIRED
        }

        // Checked after overall expiry, so a campaign past both limits reports CAMPAIGN_EXPIRED.
        if (hasCampaignSecondaryPathExpired(campaignPathInfo)) {
            sdkInstance.logger.log { "$logTag evaluateCampaign(): secondary path expired" }
            return CampaignStatus.SECONDARY_PATH_EXPIRED
        }

        // A new CampaignEvaluator is built for each call.
        val evaluator = CampaignEvaluator(sdkInstance)
        return if (evaluator.evaluateTriggerPoint(triggerPoint, campaignPathInfo.nodes)) {
            sdkInstance.logger.log { "$logTag evaluateCampaign(): campaign evaluated with success" }
            CampaignStatus.SUCCESS
        } else {
            sdkInstance.logger.log { "$logTag evaluateCampaign(): campaign path not completed" }
            CampaignStatus.PATH_NOT_COMPLETED
        }
    }

    /**
     * A start time or duration of -1 means the window is unset and never expires; for example,
     * start 1,000,000 and duration 300,000 count as expired only once the current time passes
     * 1,360,000 milliseconds.
     */
    fun hasCampaignSecondaryPathExpired(campaignPathInfo: CampaignPathInfo): Boolean {
        sdkInstance.logger.log { "$logTag hasCampaignSecondaryPathExpired() :" }
        // one minute of grace after the secondary path window ends
        val expired = campaignPathInfo.secondaryPathStartTime != -1L && campaignPathInfo.secondaryPathDuration != -1L &&
                campaignPathInfo.secondaryPathStartTime + campaignPathInfo.secondaryPathDuration + 60 * 1000 < TimeUtils.currentMillis()
        sdkInstance.logger.log { "$logTag hasCampaignSecondaryPathExpired() : $expired" }
        return expired
    }

    fun evaluateEnrichedEvent(
        event: TriggerEvent,
        eventNameToBeMatch: String,
        eventAttributeToBeMatch: JSONObject?
    ): Boolean {
        return try {
            sdkInstance.logger.log { "$logTag evaluateEnrichedEvent() : event = $event, eventNameToBeMatch = $eventNameToBeMatch, eventAttributeToBeMatch = $eventAttributeToBeMatch" }
            // The name must match exactly; null or empty attributes skip attribute matching, so
            // the name alone decides.
            return (event.eventName == eventNameToBeMatch
                    && (eventAttributeToBeMatch.isNullOrEmpty()
                    || EnrichedEventMatcher.matchAttributes(sdkInstance, eventAttributeToBeMatch, event.attributes))).also {
                sdkInstance.logger.log { "$logTag evaluateEnrichedEvent() : $it" }
            }
        } catch (t: Throwable) {
            // Any throwable, including one from the attribute matcher, is logged and turns the
            // result into false.
            sdkInstance.logger.log(1, t) { "$logTag evaluateEnrichedEvent() : " }
            false
        }
    }
}

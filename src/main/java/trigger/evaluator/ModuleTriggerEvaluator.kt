package trigger.evaluator

import android.content.Context
import model.EnrichedEvent
import model.SdkInstance
import models.CampaignEvaluationListener
import models.Module
import org.json.JSONObject

/**
 * A module's entry to trigger evaluation: it adds the module with its listener, adds its campaigns
 * and hands over its events; the campaign manager evaluates them and the listener gets the results.
 */
internal class ModuleTriggerEvaluator(
    private val context: Context,
    private val sdkInstance: SdkInstance,
    private val module: Module
) {
    private val campaignManager = TriggerEvaluatorRegistry.getCampaignManager(context, sdkInstance)

    /** Adds the module for evaluation and loads its stored campaign paths. */
    fun initialise(listener: CampaignEvaluationListener) {
        TriggerEvaluatorRegistry.getCacheManager(sdkInstance).addModuleForCampaignEvaluation(module, listener)
        campaignManager.initialiseSdkForModule(context, module.name)
    }

    /** Adds or updates a campaign of this module; [trigger] is a payload TriggerCampaignParser reads. */
    fun updateCampaignForEvaluation(campaignId: String, trigger: JSONObject) =
        campaignManager.updateCampaignsForEvaluation(
            context, campaignId, trigger.put("module", module.name), trigger.optLong("expiry_time"), false,
            LinkedHashSet()
        )

    fun onEventPerformed(event: EnrichedEvent) = campaignManager.onEventPerformed(context, event)
}

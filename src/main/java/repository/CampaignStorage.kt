/*
 * Adapts the trigger evaluator's local repository for the campaign manager: it writes
 * CampaignPathInfo as CampaignEntity rows, reads rows back as JSON objects or parsed path info,
 * and updates or deletes rows by campaign id. Lookups through allCampaigns span every Module
 * entry, while getCampaigns and getMissedPathCampaigns read one module named by its string id. A
 * campaign counts as missing its path when its stored secondary path array is empty but its parsed
 * trigger has secondary nodes.
 */
package repository

import entities.CampaignEntity
import inapp.trigger.LocalRepository
import model.SdkInstance
import models.CampaignPathInfo
import models.Module
import org.json.JSONArray
import org.json.JSONObject
import trigger.evaluator.PipelineConstants
import trigger.evaluator.TriggerCampaignParser
import utils.TimeUtils

/** The stored campaign paths as the campaign manager uses them. */
internal class CampaignStorage(
    private val sdkInstance: SdkInstance,
    private val localRepository: LocalRepository
) {
    private val tag = "TriggerEvaluator_2.0.0_CampaignStorage"

    /**
     * The module is stored by its enum name, and the secondary path as a JSON array built from the
     * path info's collection.
     */
    fun persistCampaignPath(campaignPathInfo: CampaignPathInfo) =
        localRepository.saveCampaignForModule(
            CampaignEntity(
                campaignPathInfo.campaignId,
                campaignPathInfo.module.name,
                campaignPathInfo.trigger,
                campaignPathInfo.expiryTimeInMillis,
                JSONArray(campaignPathInfo.secondaryPath)
            )
        )

    fun deleteCampaign(campaignId: String) = localRepository.deleteCampaign(campaignId)

    fun updateCampaignExpiry(campaignId: String, expiryTime: Long) =
        localRepository.updateExpiryTimeForCampaign(campaignId, expiryTime)

    /** The module's campaigns with secondary nodes whose secondary path was never stored. */
    fun getMissedPathCampaigns(moduleId: String): MutableSet<CampaignPathInfo> =
        localRepository.getActiveCampaignsForModule(Module.valueOf(moduleId))
            .filter { it.secondaryPath.length() == 0 }
            .mapNotNull { TriggerCampaignParser.fromCampaignPayload(it.campaignPath, it.campaignId) }
            .filter { it.secondaryNodeFound }
            .toMutableSet()

    /** Every stored campaign of the module, as the campaign manager reads it. */
    fun getCampaigns(intervalSinceLastInit: Long, moduleId: String): Iterable<JSONObject> {
        // intervalSinceLastInit is only logged; the result does not depend on it.
        sdkInstance.logger.log { "$tag getCampaigns() : $moduleId, interval = $intervalSinceLastInit" }
        // Module.valueOf throws for an id that is no Module entry name.
        return localRepository.getActiveCampaignsForModule(Module.valueOf(moduleId)).map {
            // The LAST_UPDATED_TIME key carries the row's expiry time.
            JSONObject().put(PipelineConstants.CAMPAIGN_ID, it.campaignId)
                .put(PipelineConstants.CAMPAIGN_DTO, it.campaignPath)
                .put(PipelineConstants.LAST_UPDATED_TIME, it.expiryTime)
        }
    }

    fun updateSecondaryPaths(campaignId: String, secondaryPath: Set<String>) {
        // The row is looked up across all modules; an unknown id changes nothing, and the given
        // set replaces the whole stored path.
        allCampaigns().firstOrNull { it.campaignId == campaignId }
            ?.let { localRepository.updateCampaignForModule(it.copy(secondaryPath = JSONArray(secondaryPath))) }
    }

    /**
     * One delete per Module entry, so the rows of every module go.
     */
    fun deleteAllCampaignRecords() = Module.entries.forEach { localRepository.deleteAllCampaignsForModule(it) }

    /** Deletes the stored campaigns whose expiry time has passed. */
    fun deleteExpiredCampaigns() = allCampaigns()
        .filter { it.expiryTime <= TimeUtils.currentMillis() }
        .forEach { localRepository.deleteCampaign(it.campaignId) }

    /**
     * One repository read per Module entry. deleteExpiredCampaigns filters this for expiry at or
     * before now, so an expiry equal to the current millisecond is deleted.
     */
    private fun allCampaigns() = Module.entries.flatMap { localRepository.getActiveCampaignsForModule(it) }
}

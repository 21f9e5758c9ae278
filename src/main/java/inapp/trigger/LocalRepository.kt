/*
 * Storage contract for campaign paths. Each path is kept under a campaign id and a module with an
 * expiry time, so callers can read, replace, re-time and delete paths per module or per campaign
 * id.
 */
package inapp.trigger

import entities.CampaignEntity
import models.Module
import org.json.JSONObject

/** The stored campaign paths of the modules. */
internal interface LocalRepository {
    fun getActiveCampaignsForModule(module: Module): List<CampaignEntity>
    fun saveCampaignForModule(campaignEntity: CampaignEntity)
    fun updateCampaignForModule(campaignEntity: CampaignEntity)
    fun getAllCampaignIdsForModule(module: Module): List<String>
    fun deleteCampaign(campaignId: String)
    fun deleteAllCampaignsForModule(module: Module)
    fun getCampaignPath(campaignId: String, module: Module): JSONObject?
    fun updateExpiryTimeForCampaign(campaignId: String, expiryTime: Long)
    fun isCampaignPathExist(campaignId: String): Boolean
}

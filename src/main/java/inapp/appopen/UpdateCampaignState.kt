/*
 * Adds one to the stored count of a single campaign's state. The entity is loaded by id and mapped
 * to a campaign. A new state is written with count plus one and the current time in its second
 * field, while the old expiry time is kept. With selfHandledOnly set, a campaign whose template
 * type name is not SELF_HANDLED is left untouched. updateType appears only in the log. A missing
 * entity ends the call silently, and exceptions are logged rather than thrown.
 */
package inapp.appopen

import repository.CampaignMapper
import utils.TimeUtils
import android.content.Context
import model.SdkInstance
import inapp.display.InAppManager
import enums.UpdateType
import campaigns.CampaignState

/**
 * Updates State of campaign take place in this task.
 */
class UpdateCampaignState(
    private val context: Context,
    private val sdkInstance: SdkInstance,
    private val updateType: UpdateType,
    private val campaignId: String,
    private val selfHandledOnly: Boolean,
) {
    private val tag = "InApp_9.1.1_UpdateCampaignState"

    fun update() {
        try {
            sdkInstance.logger.log { "$tag update() : Update State: $updateType, Campaign-id:$campaignId" }

            val currTime = TimeUtils.currentTimeMillis()
            val campaignRepository = InAppManager.getRepository(context, sdkInstance)
            // With no entity for the id, the method returns before any write, so the repository's
            // last update time is not touched either.
            val campaignEntity = campaignRepository.getCampaignEntity(campaignId) ?: return
            val campaign = CampaignMapper().toCampaign(campaignEntity)

            if (selfHandledOnly && campaign.meta.templateTypeName != "SELF_HANDLED") {
                sdkInstance.logger.log {
                    "$tag update() : Expected template type was self-handled. " +
                            "Not a self handled campaign will ignore update."
                }
                return
            }

            // This runs before the state write, so the last update time has already changed if
            // updateState below throws.
            campaignRepository.setLastUpdateTime(currTime)
            // Example: a stored count of 3 is written as 4, and the expiry time passes through
            // unchanged. The returned value is only logged.
            val count = campaignRepository.updateState(
                CampaignState(campaign.state.count + 1, currTime, campaign.state.expiryTime),
                campaign.meta.campaignId
            )
            campaignRepository.endTransaction()

            sdkInstance.logger.log { "$tag update() : State Updates: $campaignId, Count: $count" }
        } catch (e: Exception) {
            sdkInstance.logger.log(1, e) { "$tag update() : " }
        }
    }
}

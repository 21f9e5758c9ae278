package inapp.view

import campaign.payload.CampaignPayload
import inapp.display.InAppManager
import model.SdkInstance
import utils.TimeUtils

/**
 * Reports that the view of [payload] could not be built, with the failure [code]
 * (IMP_FILE_DWNLD_FLR, IMP_GIF_LIB_MIS, IMP_IMG_FTH_FLR, IMP_VDO_FTH_FLR): it is logged and recorded
 * for the campaign in the delivery stats.
 */
internal fun trackViewCreationFailure(payload: CampaignPayload, code: String, sdkInstance: SdkInstance) {
    sdkInstance.logger.log(1) { "InApp_9.1.1_ViewEngineUtils trackFailure() : campaign ${payload.campaignId} failed: $code" }
    InAppManager.getDeliveryLogger(sdkInstance).updateStatForCampaign(payload.campaignId, code, TimeUtils.getCurrentTimestamp())
}

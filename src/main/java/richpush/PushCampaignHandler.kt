/*
 * Builds a Campaign from metadata with a new CampaignBuilder on each call, using this handler's
 * fixed SdkInstance.
 */
package richpush

import android.content.Context
import builder.CampaignBuilder
import model.Campaign
import model.CampaignMetaData
import model.SdkInstance

internal class PushCampaignHandler(private val sdkInstance: SdkInstance) {

    fun createCampaign(context: Context, metaData: CampaignMetaData): Campaign {
        return CampaignBuilder().build(context, metaData, sdkInstance)
    }
}

/*
 * Builds a Campaign from the meta's payload, parsed by a new PayloadParser bound to the instance.
 */
package builder

import android.content.Context
import model.Campaign
import model.CampaignMetaData
import model.SdkInstance
import parser.PayloadParser

class CampaignBuilder {
    fun build(context: Context, metaData: CampaignMetaData, sdkInstance: SdkInstance) =
        Campaign(PayloadParser(sdkInstance).parse(metaData.payload))
}

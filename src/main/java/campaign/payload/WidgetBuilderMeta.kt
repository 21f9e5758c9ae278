package campaign.payload

import android.content.Context
import model.SdkInstance

/** What every widget builder of one native campaign needs. */
internal class WidgetBuilderMeta(
    val context: Context,
    val sdkInstance: SdkInstance,
    val campaign: NativeCampaignPayload,
    val density: Float,
    val displayInfo: ViewCreationMeta,
)

package campaign.payload

import android.content.Context
import model.SdkInstance

/**
 * What every widget of one native in-app is built with.
 */
internal class WidgetBuilderMeta(
    val context: Context,
    val sdkInstance: SdkInstance,
    val campaign: NativeCampaignPayload,
    val density: Float,
    val displayInfo: ViewCreationMeta
)

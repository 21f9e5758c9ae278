package inapp.view

import android.content.Context
import android.view.View
import campaign.payload.CampaignPayload
import campaign.payload.ViewCreationMeta

/**
 * Base of the native and HTML view engines: builds the view of one campaign for one screen.
 */
internal abstract class BaseInAppView(
    val context: Context,
    val campaignPayload: CampaignPayload,
    private val viewCreationMeta: ViewCreationMeta
) {
    fun displayDimensions() = viewCreationMeta

    abstract fun createInAppView(): View?
}

package listeners

import app.campaign.SelfHandledCampaignData

/** Receives the self-handled campaign to show, or null when there is none. */
fun interface SelfHandledListener {
    fun onSelfHandledAvailable(data: SelfHandledCampaignData?)
}

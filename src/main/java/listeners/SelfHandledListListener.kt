package listeners

import app.campaign.SelfHandledCampaignsData

/** Receives every eligible self-handled campaign; the list is empty when there is none. */
fun interface SelfHandledListListener {
    fun onSelfHandledAvailable(data: SelfHandledCampaignsData)
}

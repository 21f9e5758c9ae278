package inapp.request

import campaign.model.InAppCampaign

/** What the meta sync returns: the live campaigns, the sync interval and the global delay (seconds). */
internal class SyncConfig(val campaigns: List<InAppCampaign>, val syncInterval: Long, val minDelay: Long)

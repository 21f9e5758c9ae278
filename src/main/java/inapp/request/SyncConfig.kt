package inapp.request

import campaigns.Campaign

/** What the meta sync returns: the live campaigns, the sync interval and the global delay (seconds). */
internal class SyncConfig(val campaigns: List<Campaign>, val syncInterval: Long, val minDelay: Long)

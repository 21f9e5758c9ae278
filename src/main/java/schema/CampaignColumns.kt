package schema

import tables.TriggeredCampaignPathsTable

/** The columns of TRIGGERED_CAMPAIGN_PATHS, in the order TriggerCampaignMapper reads them. */
object CampaignColumns {
    fun allColumns(): Array<String> = TriggeredCampaignPathsTable.columnNames()
}

package data.local

import android.content.ContentValues
import android.content.Context
import campaign.model.InAppCampaign
import campaign.payload.StatModel
import campaigns.CampaignState
import org.json.JSONObject
import model.SdkInstance
import storage.PreferenceStore
import storage.db.DatabaseAdapter
import storage.query.QueryParams
import storage.query.WhereClause
import tables.InAppCampaignTable
import tables.InAppStatsTable

/** The in-app module's rows in the instance's database (campaigns, stats) and its preferences. */
internal class LocalDataStore(val context: Context, private val dbAdapter: DatabaseAdapter, sdkInstance: SdkInstance) {

    private val preferences = PreferenceStore.getInstancePreferences(context, sdkInstance.instanceMeta.instanceId)

    fun getAllCampaignEntities(): List<InAppCampaign> = queryCampaigns(null)

    fun getCampaignEntity(campaignId: String): InAppCampaign? =
        queryCampaigns(WhereClause("campaign_id = ?", arrayOf(campaignId))).firstOrNull()

    /** Keeps exactly the given campaigns; a campaign already stored keeps its state. */
    fun saveCampaigns(campaigns: List<InAppCampaign>) {
        val stored = getAllCampaignEntities().associateBy { it.campaignId }
        stored.keys.filter { id -> campaigns.none { it.campaignId == id } }.forEach {
            dbAdapter.delete(InAppCampaignTable.name, WhereClause("campaign_id = ?", arrayOf(it)))
        }
        for (campaign in campaigns) {
            val values = ContentValues().apply {
                put("campaign_id", campaign.campaignId)
                put("meta", campaign.meta.toString())
                put("state", stateJson(stored[campaign.campaignId]?.state ?: campaign.state))
            }
            if (stored.containsKey(campaign.campaignId)) {
                dbAdapter.update(InAppCampaignTable.name, values, WhereClause("campaign_id = ?", arrayOf(campaign.campaignId)))
            } else {
                dbAdapter.insert(InAppCampaignTable.name, values)
            }
        }
    }

    fun updateState(state: CampaignState, campaignId: String): Int = dbAdapter.update(
        InAppCampaignTable.name, ContentValues().apply { put("state", stateJson(state)) },
        WhereClause("campaign_id = ?", arrayOf(campaignId))
    )

    fun saveStat(stat: StatModel) {
        dbAdapter.insert(InAppStatsTable.name, ContentValues().apply {
            put("timestamp", stat.timestamp)
            put("request_id", stat.requestId)
            put("payload", stat.statsJson.toString())
        })
    }

    fun getStats(): List<StatModel> {
        val stats = ArrayList<StatModel>()
        dbAdapter.query(InAppStatsTable.name, QueryParams(InAppStatsTable.columnNames(), null))?.use {
            while (it.moveToNext()) {
                stats.add(StatModel(it.getLong(0), it.getLong(1), it.getString(2), JSONObject(it.getString(3))))
            }
        }
        return stats
    }

    fun deleteStat(stat: StatModel): Int =
        dbAdapter.delete(InAppStatsTable.name, WhereClause("_id = ?", arrayOf(stat._id.toString())))

    fun getLong(key: String): Long = preferences.getLong(key, 0)

    fun putLong(key: String, value: Long) = preferences.putLong(key, value)

    fun getString(key: String): String? = preferences.getString(key, null)

    fun putString(key: String, value: String?) = if (value == null) preferences.remove(key) else preferences.putString(key, value)

    private fun queryCampaigns(filter: WhereClause?): List<InAppCampaign> {
        val campaigns = ArrayList<InAppCampaign>()
        dbAdapter.query(InAppCampaignTable.name, QueryParams(InAppCampaignTable.columnNames(), filter))?.use {
            while (it.moveToNext()) {
                val state = JSONObject(it.getString(3))
                campaigns.add(
                    InAppCampaign(
                        it.getString(1), JSONObject(it.getString(2)),
                        CampaignState(state.getInt("count"), state.getLong("last_show_time"), state.getLong("expiry_time"))
                    )
                )
            }
        }
        return campaigns
    }

    private fun stateJson(state: CampaignState) = JSONObject().put("count", state.count)
        .put("last_show_time", state.lastShowTime).put("expiry_time", state.expiryTime).toString()
}

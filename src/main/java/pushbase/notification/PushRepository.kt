/*
 * Wraps the instance's database adapter for push data: inbox rows and one stored payload per
 * campaign, both saved as JSON text built from the Bundle. PushRepositoryProvider creates a new
 * repository over the instance's storage on each call, so the repository holds no state of its own
 * beyond the adapter.
 */
package pushbase.notification

import android.content.ContentValues
import android.content.Context
import android.os.Bundle
import app.core.ComponentProvider
import model.SdkInstance
import org.json.JSONObject
import payload.NotificationPayload
import storage.db.DatabaseAdapter
import storage.query.QueryParams
import storage.query.WhereClause
import tables.InboxTable
import tables.PushCampaignsTable
import utils.TimeUtils

/** The instance's push rows: the inbox, and the campaign payloads kept to show again. */
internal class PushRepository(private val dbAdapter: DatabaseAdapter) {

    fun addToInbox(payload: NotificationPayload) = dbAdapter.insert(InboxTable.name, ContentValues().apply {
        put("campaign_id", payload.campaignId)
        put("msg_details", convertBundleToJsonString(payload.payload))
        // gtime is the insert time in milliseconds.
        put("gtime", TimeUtils.currentMillis())
    })

    fun storePayload(payload: Bundle) {
        val campaignId = payload.getString("gcm_campaign_id", "")
        // Delete then insert keeps one row per campaign id, so a later push of the same campaign
        // replaces the earlier payload.
        dbAdapter.delete(PushCampaignsTable.name, WhereClause("campaign_id = ?", arrayOf(campaignId)))
        dbAdapter.insert(PushCampaignsTable.name, ContentValues().apply {
            put("campaign_id", campaignId)
            put("campaign_payload", convertBundleToJsonString(payload))
        })
    }

    fun getCampaignPayload(campaignId: String): Bundle? = dbAdapter.query(
        PushCampaignsTable.name,
        QueryParams(arrayOf("campaign_payload"), WhereClause("campaign_id = ?", arrayOf(campaignId)))
    )?.use { cursor ->
        if (!cursor.moveToFirst()) return null
        val json = JSONObject(cursor.getString(0))
        // Every value comes back as a string, whatever its JSON type, since getString turns
        // numbers and booleans into text.
        Bundle().apply { json.keys().forEach { putString(it, json.getString(it)) } }
    }

    /**
     * Clears only the inbox table; stored campaign payloads stay.
     */
    fun clearData() = dbAdapter.delete(InboxTable.name, null)
}

internal object PushRepositoryProvider {
    fun getRepository(context: Context, sdkInstance: SdkInstance) =
        PushRepository(ComponentProvider.getStorage(context, sdkInstance).dbAdapter)
}


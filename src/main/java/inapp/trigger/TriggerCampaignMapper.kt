package inapp.trigger

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import crypto.CryptoUtils
import entities.CampaignEntity
import model.SdkInstance
import org.json.JSONArray
import org.json.JSONObject

/**
 * Converts campaign path rows to entities and back; the path is encrypted with the instance's
 * storage encryption. Rows are read in the order of CampaignColumns.allColumns().
 */
internal class TriggerCampaignMapper(private val context: Context, private val sdkInstance: SdkInstance) {

    fun toContentValues(campaignEntity: CampaignEntity) = ContentValues().apply {
        put("campaign_id", campaignEntity.campaignId)
        put("module", campaignEntity.module)
        put(
            "trigger_campaign_path",
            CryptoUtils.encrypt(context, sdkInstance, campaignEntity.campaignPath.toString())
        )
        put("campaign_expiry_time", campaignEntity.expiryTime)
        put("secondary_path", campaignEntity.secondaryPath.toString())
    }

    fun toCampaignEntity(cursor: Cursor) = CampaignEntity(
        cursor.getString(1),
        cursor.getString(2),
        JSONObject(CryptoUtils.decrypt(context, sdkInstance, cursor.getString(3))),
        cursor.getLong(4),
        JSONArray(cursor.getString(5))
    )

    fun toCampaignEntities(cursor: Cursor?): List<CampaignEntity> =
        buildList { while (cursor?.moveToNext() == true) add(toCampaignEntity(cursor)) }

    fun toCampaignIds(cursor: Cursor?): List<String> =
        buildList { while (cursor?.moveToNext() == true) add(cursor.getString(0)) }

    /** The decrypted path of the first row, or null when there is none. */
    fun toJsonObject(cursor: Cursor?): JSONObject? =
        if (cursor?.moveToFirst() == true) {
            JSONObject(CryptoUtils.decrypt(context, sdkInstance, cursor.getString(0)))
        } else null
}

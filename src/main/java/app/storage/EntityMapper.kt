/*
 * Converts between entity objects and database rows for the SDK's storage tables, running selected
 * columns through CryptoUtils with the context and sdk instance the mapper was built with. The
 * ...ToValues methods build ContentValues and encrypt value, batch, details and message columns.
 * The read methods pull fields from a Cursor by fixed column position and decrypt the same
 * columns. Reading a row with one mapper and writing it with another therefore moves a value from
 * one instance's encryption to the other's, while crash rows pass through unchanged.
 */
package app.storage

import crypto.CryptoUtils
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import model.AttributeKey
import model.SdkInstance
import entity.AttributeEntity
import entity.BatchEntity
import entity.CrashDataEntity
import entity.DataPointEntity
import entity.InboxEntity
import entity.KeyValueEntity
import entity.SyncedCrashEntity
import org.json.JSONObject

/**
 * Converts entities to [ContentValues] and back from [Cursor] rows, encrypting and
 * decrypting the stored values with the given sdk instance.
 */
class EntityMapper(
    private val context: Context,
    private val sdkInstance: SdkInstance
) {

    /**
     * No _id is written, and only the value column is encrypted; the name, time and datatype stay
     * plain.
     */
    fun attributeToValues(attributeEntity: AttributeEntity): ContentValues {
        return ContentValues().apply {
            put("name", attributeEntity.name)
            put(
                "value",
                CryptoUtils.encrypt(context, sdkInstance, attributeEntity.value)
            )
            put(
                "last_tracked_time",
                attributeEntity.lastTrackedTime
            )
            put("datatype", attributeEntity.dataType)
        }
    }

    fun batchEntityToValues(batchEntity: BatchEntity): ContentValues {
        return ContentValues().apply {
            // -1 marks an entity with no id yet, so _id is left out of the row; any other id is
            // written as it is.
            if (batchEntity.id != -1L) put("_id", batchEntity.id)
            put(
                "batch_data",
                CryptoUtils.encrypt(context, sdkInstance, batchEntity.batchData.toString())
            )
            put("retry_count", batchEntity.retryCount)
            put("retry_reason", batchEntity.retryReason)
        }
    }

    fun crashDataToValues(crashDataEntity: CrashDataEntity): ContentValues {
        return ContentValues().apply {
            // Crash ids are Int, so the sentinel here is the Int -1; no crash column is encrypted.
            if (crashDataEntity.id != -1) {
                put("_id", crashDataEntity.id)
            }
            put("trace", crashDataEntity.trace)
            put("crash_time", crashDataEntity.crashTime)
            put("crash_id", crashDataEntity.crashId)
        }
    }

    fun dataPointToValues(dataPointEntity: DataPointEntity): ContentValues {
        return ContentValues().apply {
            if (dataPointEntity.id != -1L) put("_id", dataPointEntity.id)
            put("gtime", dataPointEntity.globalTime)
            put(
                "details",
                CryptoUtils.encrypt(context, sdkInstance, dataPointEntity.details)
            )
        }
    }

    fun deviceAttributeToValues(deviceAttribute: AttributeKey): ContentValues {
        return ContentValues().apply {
            put("attribute_name", deviceAttribute.name)
            // Only the value is encrypted; the attribute name is stored as it is.
            put("attribute_value", CryptoUtils.encrypt(context, sdkInstance, deviceAttribute.value))
        }
    }

    fun inboxEntityToValues(inboxEntity: InboxEntity): ContentValues {
        return ContentValues().apply {
            if (inboxEntity.id != -1L) put("_id", inboxEntity.id)
            put("msg", CryptoUtils.encrypt(context, sdkInstance, inboxEntity.message))
            put("gtime", inboxEntity.globalTime)
            put("msgclicked", inboxEntity.msgClicked)
            put("msgttl", inboxEntity.msgTtl)
            put("msg_tag", inboxEntity.msgTag)
            put("campaign_id", inboxEntity.campaignId)
        }
    }

    fun keyValueToValues(keyValueEntity: KeyValueEntity): ContentValues {
        return ContentValues().apply {
            // KeyValueStorage.insert passes -1, so new entries get no explicit _id, while put
            // passes the id of the stored entry when updating.
            if (keyValueEntity.id != -1L) put("_id", keyValueEntity.id)
            put("key", keyValueEntity.key)
            put("value", CryptoUtils.encrypt(context, sdkInstance, keyValueEntity.value))
            put("timestamp", keyValueEntity.timestamp)
        }
    }

    fun syncedCrashToValues(syncedCrashEntity: SyncedCrashEntity): ContentValues {
        return ContentValues().apply {
            if (syncedCrashEntity.id != -1) put("_id", syncedCrashEntity.id)
            put("trace", syncedCrashEntity.trace)
            put("synced_time", syncedCrashEntity.syncedTime)
        }
    }

    /**
     * The indexes assume the cursor's columns follow the table's columnNames() order; column 0 is
     * not read, and column 2 is decrypted.
     */
    fun readAttributeEntity(cursor: Cursor) = AttributeEntity(
        cursor.getString(1),
        CryptoUtils.decrypt(context, sdkInstance, cursor.getString(2)),
        cursor.getLong(3),
        cursor.getString(4)
    )

    /**
     * Column 1 must decrypt to valid JSON or JSONObject throws; a null retry reason becomes "[]".
     */
    fun readBatchEntity(cursor: Cursor) = BatchEntity(
        cursor.getLong(0),
        JSONObject(
            CryptoUtils.decrypt(context, sdkInstance, cursor.getString(1))
        ),
        cursor.getInt(2),
        cursor.getString(3) ?: "[]",
    )

    /**
     * Every field is read as stored with no decryption, which matches crashDataToValues.
     */
    fun readCrashData(cursor: Cursor) = CrashDataEntity(
        cursor.getInt(0),
        cursor.getString(1),
        cursor.getLong(2),
        cursor.getString(3)
    )

    /**
     * Column 2 holds the encrypted details that dataPointToValues writes.
     */
    fun readDataPoint(cursor: Cursor) = DataPointEntity(
        cursor.getLong(0),
        cursor.getLong(1),
        CryptoUtils.decrypt(context, sdkInstance, cursor.getString(2))
    )

    /**
     * Column 0 is skipped, and only the value in column 2 is decrypted.
     */
    fun readDeviceAttribute(cursor: Cursor) = AttributeKey(
        cursor.getString(1),
        CryptoUtils.decrypt(context, sdkInstance, cursor.getString(2))
    )

    /**
     * Column 2 is the encrypted value, while the id, key and timestamp are read as stored.
     */
    fun readKeyValue(cursor: Cursor) = KeyValueEntity(
        cursor.getLong(0),
        cursor.getString(1),
        CryptoUtils.decrypt(context, sdkInstance, cursor.getString(2)),
        cursor.getLong(3)
    )

    fun readSyncedCrash(cursor: Cursor) = SyncedCrashEntity(
        cursor.getInt(0),
        cursor.getString(1),
        cursor.getLong(2)
    )
}

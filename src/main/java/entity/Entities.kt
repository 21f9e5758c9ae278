package entity

import org.json.JSONObject

data class KeyValueEntity(val id: Long, val key: String, val value: String, val timestamp: Long)

data class AttributeEntity(
    val name: String,
    val value: String,
    val lastTrackedTime: Long,
    val dataType: String
) {
    val category: String get() = dataType
    val timestamp: Long get() = lastTrackedTime
}

data class BatchEntity(val id: Long, val batchData: JSONObject, val retryCount: Int, val retryReason: String)

data class CrashDataEntity(val id: Int, val trace: String, val crashTime: Long, val crashId: String)

data class DataPointEntity(val id: Long, val globalTime: Long, val details: String)

data class InboxEntity(
    val id: Long,
    val message: String,
    val globalTime: Long,
    val msgClicked: Int,
    val msgTtl: Long,
    val msgTag: String,
    val campaignId: String
)

data class SyncedCrashEntity(val id: Int, val trace: String, val syncedTime: Long)

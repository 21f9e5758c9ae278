package app.storage

import android.content.Context
import app.core.ComponentProvider
import entity.AttributeEntity
import entity.BatchEntity
import entity.DataPointEntity
import model.SdkInstance
import storage.query.QueryParams
import storage.query.WhereClause
import tables.AttributeCacheTable
import tables.BatchDataTable
import tables.DataPointsTable

/** The instance's local rows: data points, batches and the attribute cache. */
class EventRouter(val context: Context, val deviceId: String, private val sdkInstance: SdkInstance) {

    private val db get() = ComponentProvider.getStorage(context, sdkInstance).dbAdapter
    private val mapper = EntityMapper(context, sdkInstance)

    fun addDataPoint(dataPoint: DataPointEntity): Long = db.insert("DATAPOINTS", mapper.dataPointToValues(dataPoint))

    fun getDataPoints(): List<DataPointEntity> =
        read("DATAPOINTS", DataPointsTable.columnNames(), mapper::readDataPoint)

    fun deleteDataPoints(dataPoints: List<DataPointEntity>) =
        dataPoints.forEach { db.delete("DATAPOINTS", WhereClause("_id = ?", arrayOf(it.id.toString()))) }

    fun addBatch(batch: BatchEntity): Long = db.insert("BATCH_DATA", mapper.batchEntityToValues(batch))

    fun getBatches(): List<BatchEntity> = read("BATCH_DATA", BatchDataTable.columnNames(), mapper::readBatchEntity)

    fun updateBatch(batch: BatchEntity) =
        db.update("BATCH_DATA", mapper.batchEntityToValues(batch), WhereClause("_id = ?", arrayOf(batch.id.toString())))

    fun deleteBatch(batch: BatchEntity) = db.delete("BATCH_DATA", WhereClause("_id = ?", arrayOf(batch.id.toString())))

    fun getAttribute(name: String): AttributeEntity? =
        read("ATTRIBUTE_CACHE", AttributeCacheTable.columnNames(), mapper::readAttributeEntity,
            WhereClause("name = ?", arrayOf(name))).firstOrNull()

    fun storeAttribute(attribute: AttributeEntity) {
        db.delete("ATTRIBUTE_CACHE", WhereClause("name = ?", arrayOf(attribute.name)))
        db.insert("ATTRIBUTE_CACHE", mapper.attributeToValues(attribute))
    }

    /** Deletes the user's rows: data points, batches and attributes. */
    fun clearUserData() {
        listOf("DATAPOINTS", "BATCH_DATA", "ATTRIBUTE_CACHE", "USERATTRIBUTES").forEach { db.delete(it, null) }
    }

    private fun <T> read(table: String, columns: Array<String>, map: (android.database.Cursor) -> T, where: WhereClause? = null) =
        db.query(table, QueryParams(columns, where, sortOrder = "_id ASC"))?.use { cursor ->
            generateSequence { if (cursor.moveToNext()) map(cursor) else null }.toList()
        } ?: emptyList()
}

/*
 * Wraps the storage's database adapter with typed reads and writes for data points, batches and
 * the attribute cache, using EntityMapper to turn entities into column values and rows back into
 * entities. Every read goes through read, which orders rows by _id ascending and returns an empty
 * list when the query gives no cursor. Updates and deletes of single entities match on their id,
 * and attribute lookups match on their name.
 */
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
import tables.UserAttributesTable

/** The instance's local rows: data points, batches and the attribute cache. */
class EventRouter(val context: Context, val deviceId: String, private val sdkInstance: SdkInstance) {

    /**
     * A getter, so every use fetches the adapter from ComponentProvider again rather than holding
     * one.
     */
    private val db get() = ComponentProvider.getStorage(context, sdkInstance).dbAdapter
    private val mapper = EntityMapper(context, sdkInstance)

    fun addDataPoint(dataPoint: DataPointEntity): Long = db.insert(DataPointsTable.name, mapper.dataPointToValues(dataPoint))

    fun getDataPoints(): List<DataPointEntity> =
        read(DataPointsTable.name, DataPointsTable.columnNames(), mapper::readDataPoint)

    /**
     * Issues one delete per data point, matched on its id; an empty list deletes nothing.
     */
    fun deleteDataPoints(dataPoints: List<DataPointEntity>) =
        dataPoints.forEach { db.delete(DataPointsTable.name, WhereClause("_id = ?", arrayOf(it.id.toString()))) }

    fun addBatch(batch: BatchEntity): Long = db.insert(BatchDataTable.name, mapper.batchEntityToValues(batch))

    fun getBatches(): List<BatchEntity> = read(BatchDataTable.name, BatchDataTable.columnNames(), mapper::readBatchEntity)

    fun updateBatch(batch: BatchEntity) =
        db.update(BatchDataTable.name, mapper.batchEntityToValues(batch), WhereClause("_id = ?", arrayOf(batch.id.toString())))

    fun deleteBatch(batch: BatchEntity) = db.delete(BatchDataTable.name, WhereClause("_id = ?", arrayOf(batch.id.toString())))

    /**
     * Returns the lowest-_id row with this name, or null if there is none.
     */
    fun getAttribute(name: String): AttributeEntity? =
        read(AttributeCacheTable.name, AttributeCacheTable.columnNames(), mapper::readAttributeEntity,
            WhereClause("name = ?", arrayOf(name))).firstOrNull()

    /**
     * Deleting before inserting keeps at most one cache row per name among the rows written here.
     */
    fun storeAttribute(attribute: AttributeEntity) {
        db.delete(AttributeCacheTable.name, WhereClause("name = ?", arrayOf(attribute.name)))
        db.insert(AttributeCacheTable.name, mapper.attributeToValues(attribute))
    }

    /** Deletes the user's rows: data points, batches and attributes. */
    fun clearUserData() {
        // A null where clause deletes every row of each of the four tables, including the user
        // attributes table that nothing else in this class touches.
        listOf(DataPointsTable.name, BatchDataTable.name, AttributeCacheTable.name, UserAttributesTable.name).forEach { db.delete(it, null) }
    }

    /**
     * generateSequence stops at the first null, so the map function must not return null for a
     * real row or the read ends early. use closes the cursor even if mapping throws.
     */
    private fun <T> read(table: String, columns: Array<String>, map: (android.database.Cursor) -> T, where: WhereClause? = null) =
        db.query(table, QueryParams(columns, where, sortOrder = "_id ASC"))?.use { cursor ->
            generateSequence { if (cursor.moveToNext()) map(cursor) else null }.toList()
        } ?: emptyList()
}

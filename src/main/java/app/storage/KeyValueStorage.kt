package app.storage

import storage.db.DatabaseAdapter
import tables.KeyValueStoreTable
import utils.TimeUtils
import android.content.Context
import android.database.Cursor
import model.SdkInstance
import storage.query.QueryParams
import storage.query.WhereClause
import entity.KeyValueEntity

/**
 * Storage class that helps to store key value object into database.
 *
 * @property dbAdapter Object responsible for accessing database.
 *
 */
class KeyValueStorage(
    private val context: Context,
    private val dbAdapter: DatabaseAdapter,
    private val sdkInstance: SdkInstance
) {

    private val tag = "Core_KeyValueStore"
    private val mapper = EntityMapper(context, sdkInstance)

    /**
     * Put [key] and [value] pair. If entity with key already exists, update its value.
     *
     * @param key Key of the attribute.
     * @param value Corresponding value.
     */
    fun put(key: String, value: Any) {
        // Read-then-write is not atomic: two concurrent puts for a new key can both miss and both
        // insert.
        try {
            val getResult = get(key)
            // An existing entry keeps its row id and gets a fresh timestamp; the value is always
            // stored as its toString form.
            getResult?.run {
                update(
                    KeyValueEntity(
                        getResult.id,
                        key,
                        value.toString(),
                        TimeUtils.currentTimeMillis()
                    )
                )
            } ?: run {
                insert(key, value)
            }
        } catch (e: Throwable) {
            // Errors are logged and swallowed, so callers cannot tell whether the value was saved.
            sdkInstance.logger.log(1, e) { putErrorMessage() }
        }
    }

    /**
     * Insert [key] and [value] pair.
     *
     * @param key Key of the attribute.
     * @param value Corresponding value.
     */
    fun insert(key: String, value: Any) {
        try {
            val keyValueEntity =
                KeyValueEntity(-1, key, value.toString(), TimeUtils.currentTimeMillis())
            val cv = mapper.keyValueToValues(keyValueEntity)
            dbAdapter.insert(KeyValueStoreTable.name, cv)
        } catch (e: Throwable) {
            sdkInstance.logger.log(1, e) { insertErrorMessage() }
        }
    }

    /**
     * Updates the stored entry that has the same key.
     *
     * @param keyValueEntity [KeyValueEntity] that needs to be updated.
     */
    fun update(keyValueEntity: KeyValueEntity) {
        try {
            val cv = mapper.keyValueToValues(keyValueEntity)
            dbAdapter.update(
                KeyValueStoreTable.name, cv, WhereClause("key = ? ", arrayOf(keyValueEntity.key))
            )
        } catch (e: Throwable) {
            sdkInstance.logger.log(1, e) {
                updateErrorMessage()
            }
        }
    }

    /**
     * Gets corresponding value from key.
     *
     * @param key Key to find the value.
     * @return [KeyValueEntity] if found else null
     */
    fun get(key: String): KeyValueEntity? {
        var cursor: Cursor? = null
        try {
            val queryParams = QueryParams(
                KeyValueStoreTable.columnNames(),
                WhereClause("key = ? ", arrayOf(key))
            )
            cursor = dbAdapter.query(KeyValueStoreTable.name, queryParams)
            // Only the first matching row is returned when several share a key.
            if (cursor?.moveToFirst() == true) {
                return mapper.readKeyValue(cursor)
            }
        } catch (e: Throwable) {
            // A read or decrypt failure is logged and reported as null, the same as a missing key,
            // so put would then insert a duplicate.
            sdkInstance.logger.log(1, e) { getErrorMessage() }
        } finally {
            cursor?.close()
        }
        return null
    }

    /**
     * Delete specific entry with [key].
     *
     * @param key Key to find the value.
     */
    fun delete(key: String) {
        // Not wrapped in try/catch, unlike the other operations, so database errors reach the
        // caller.
        dbAdapter.delete(KeyValueStoreTable.name, WhereClause("key = ?", arrayOf(key)))
    }

    private fun putErrorMessage() = "$tag put() : "
    private fun insertErrorMessage() = "$tag insert() : "
    private fun getErrorMessage() = "$tag get() : "
    private fun updateErrorMessage() = "$tag update() : "
}

/*
 * Copies stored SDK data out of the unencrypted instance's database into the encrypted instance's
 * database, one table at a time. Each per-table method opens a cursor over the whole source table
 * and reads each row into an entity with a mapper built for the unencrypted instance. It then
 * writes the entity through a mapper built for the encrypted instance, so values the mapper
 * encrypts are decrypted with the first instance and encrypted again with the second. migrateAll
 * runs these methods in a fixed sequence, and every method catches its own failures, so a broken
 * table is logged and the rest still run. Rows inserted before a failure are left in place.
 */
package app.storage

import storage.db.DatabaseAdapter
import tables.AttributeCacheTable
import tables.BatchDataTable
import tables.CrashDataTable
import tables.DataPointsTable
import tables.KeyValueStoreTable
import tables.SyncedCrashesTable
import tables.UserAttributesTable
import tables.PushCampaignsTable
import tables.InboxTable
import tables.InAppCampaignTable
import tables.InAppStatsTable
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import model.SdkInstance
import storage.query.QueryParams

/**
 * The unencrypted adapter is only queried and the encrypted adapter only receives inserts here;
 * the unencrypted sdk instance is used solely to build the reading mapper, while the encrypted
 * instance also supplies the logger for every message.
 */
class DatabaseMigrationHelper(
    context: Context,
    unencryptedSdkInstance: SdkInstance,
    private val encryptedSdkInstance: SdkInstance,
    private val unencryptedDbAdapter: DatabaseAdapter,
    private val encryptedDbAdapter: DatabaseAdapter
) {

    private val tag = "Core_DatabaseMigrationHelper"
    /**
     * Reads source rows, decrypting their encrypted columns with the unencrypted instance.
     */
    private val unencryptedMapper = EntityMapper(context, unencryptedSdkInstance)
    /**
     * Builds destination rows, encrypting the same columns with the encrypted instance.
     */
    private val encryptedMapper = EntityMapper(context, encryptedSdkInstance)

    /**
     * Copies every table from the unencrypted database into the encrypted one.
     * */
    fun migrateAll() {
        // Each call below returns normally even when its table fails, so every later table is
        // still attempted.
        migrateAttributeCache()
        migrateKeyStore()
        migrateDataPoints()
        migrateBatchData()
        migrateDeviceAttributes()
        migrateCrashData()
        migrateSyncedCrashes()
        // The module tables go last and are copied column by column without the mapper.
        migrateModuleTables()
    }

    /**
     * Batch rows keep their _id, because readBatchEntity reads column 0 and batchEntityToValues
     * writes it back unless it is -1; stored batch text that is not valid JSON makes JSONObject
     * throw, which ends this table's copy at that row.
     */
    fun migrateBatchData() {
        var cursor: Cursor? = null
        try {
            encryptedSdkInstance.logger.log { performingMigrationMessage("BatchData") }
            // Passing the table's full column list makes the cursor columns line up with the fixed
            // indexes the mapper reads; no where clause is given.
            val queryParams = QueryParams(BatchDataTable.columnNames(), null)
            cursor = unencryptedDbAdapter.query(BatchDataTable.name, queryParams)

            // An empty table or a null cursor skips the loop, and the completed message is still
            // logged.
            if (cursor?.moveToFirst() == true) {
                do {
                    val batchEntity = unencryptedMapper.readBatchEntity(cursor)
                    encryptedDbAdapter.insert(
                        BatchDataTable.name,
                        encryptedMapper.batchEntityToValues(batchEntity)
                    )
                } while (cursor.moveToNext())
            }

            encryptedSdkInstance.logger.log { migrationCompletedMessage("BatchData") }
        } catch (throwable: Throwable) {
            // A failure in any single row stops this table at that row; the earlier inserts stay
            // and the cursor is still closed below.
            encryptedSdkInstance.logger.log(1, throwable) {
                migrationFailedMessage("BatchData")
            }
        } finally {
            cursor?.close()
        }
    }

    /**
     * Attribute cache rows do not carry column 0 across, because readAttributeEntity starts at
     * column 1 and attributeToValues writes no _id.
     */
    fun migrateAttributeCache() {
        var cursor: Cursor? = null
        try {
            encryptedSdkInstance.logger.log {
                performingMigrationMessage("AttributeCache")
            }
            val queryParams = QueryParams(AttributeCacheTable.columnNames(), null)
            cursor = unencryptedDbAdapter.query(AttributeCacheTable.name, queryParams)

            if (cursor?.moveToFirst() == true) {
                do {
                    val attributeEntity = unencryptedMapper.readAttributeEntity(cursor)
                    encryptedDbAdapter.insert(
                        AttributeCacheTable.name,
                        encryptedMapper.attributeToValues(attributeEntity)
                    )
                } while (cursor.moveToNext())
            }

            encryptedSdkInstance.logger.log {
                migrationCompletedMessage("AttributeCache")
            }
        } catch (throwable: Throwable) {
            encryptedSdkInstance.logger.log(1, throwable) {
                migrationFailedMessage("AttributeCache")
            }
        } finally {
            // This is the only method that logs the cursor close.
            encryptedSdkInstance.logger.log { "$tag migrateAttributeCacheTable() : Closing cursor" }
            cursor?.close()
        }
    }

    /**
     * Crash rows go through the mappers without any encryption step, so the id, trace, time and
     * crash id are copied as read.
     */
    fun migrateCrashData() {
        var cursor: Cursor? = null
        try {
            // The start and end messages are written inline here, but the failure message still
            // uses the shared helper with "CrashData".
            encryptedSdkInstance.logger.log { "$tag migrateCrashDataTable(): migration started" }
            val queryParams = QueryParams(CrashDataTable.columnNames(), null)
            cursor = unencryptedDbAdapter.query(CrashDataTable.name, queryParams)

            if (cursor?.moveToFirst() == true) {
                do {
                    val crashDataEntity = unencryptedMapper.readCrashData(cursor)
                    encryptedDbAdapter.insert(
                        CrashDataTable.name,
                        encryptedMapper.crashDataToValues(crashDataEntity)
                    )
                } while (cursor.moveToNext())
            }

            encryptedSdkInstance.logger.log { "$tag migrateCrashDataTable(): migration completed" }
        } catch (throwable: Throwable) {
            encryptedSdkInstance.logger.log(1, throwable) {
                migrationFailedMessage("CrashData")
            }
        } finally {
            cursor?.close()
        }
    }

    /**
     * Data point ids and gtime are kept as they are; only the details column is decrypted and then
     * encrypted again.
     */
    fun migrateDataPoints() {
        var cursor: Cursor? = null
        try {
            encryptedSdkInstance.logger.log { performingMigrationMessage("DataPoints") }
            val queryParams = QueryParams(DataPointsTable.columnNames(), null)
            cursor = unencryptedDbAdapter.query(DataPointsTable.name, queryParams)

            if (cursor?.moveToFirst() == true) {
                do {
                    val dataPointEntity = unencryptedMapper.readDataPoint(cursor)
                    encryptedDbAdapter.insert(
                        DataPointsTable.name,
                        encryptedMapper.dataPointToValues(dataPointEntity)
                    )
                } while (cursor.moveToNext())
            }

            encryptedSdkInstance.logger.log { migrationCompletedMessage("DataPoints") }
        } catch (throwable: Throwable) {
            encryptedSdkInstance.logger.log(1, throwable) {
                migrationFailedMessage("DataPoints")
            }
        } finally {
            cursor?.close()
        }
    }

    /**
     * Reads UserAttributesTable into AttributeKey pairs taken from columns 1 and 2, so no id is
     * copied and only the attribute value is encrypted again.
     */
    fun migrateDeviceAttributes() {
        var cursor: Cursor? = null
        try {
            encryptedSdkInstance.logger.log {
                performingMigrationMessage("DeviceAttributes")
            }
            val queryParams = QueryParams(UserAttributesTable.columnNames(), null)
            cursor = unencryptedDbAdapter.query(UserAttributesTable.name, queryParams)

            if (cursor?.moveToFirst() == true) {
                do {
                    val deviceAttribute = unencryptedMapper.readDeviceAttribute(cursor)
                    encryptedDbAdapter.insert(
                        UserAttributesTable.name,
                        encryptedMapper.deviceAttributeToValues(deviceAttribute)
                    )
                } while (cursor.moveToNext())
            }

            encryptedSdkInstance.logger.log {
                migrationCompletedMessage("DeviceAttributes")
            }
        } catch (throwable: Throwable) {
            encryptedSdkInstance.logger.log(1, throwable) {
                migrationFailedMessage("DeviceAttributes")
            }
        } finally {
            cursor?.close()
        }
    }

    /**
     * Key-value rows keep their id, key and timestamp; only the value is decrypted and then
     * encrypted again.
     */
    fun migrateKeyStore() {
        var cursor: Cursor? = null
        try {
            encryptedSdkInstance.logger.log { performingMigrationMessage("KeyStore") }
            val queryParams = QueryParams(KeyValueStoreTable.columnNames(), null)
            cursor = unencryptedDbAdapter.query(KeyValueStoreTable.name, queryParams)

            if (cursor?.moveToFirst() == true) {
                do {
                    val keyValueEntity = unencryptedMapper.readKeyValue(cursor)
                    encryptedDbAdapter.insert(
                        KeyValueStoreTable.name,
                        encryptedMapper.keyValueToValues(keyValueEntity)
                    )
                } while (cursor.moveToNext())
            }
            encryptedSdkInstance.logger.log { migrationCompletedMessage("KeyStore") }
        } catch (throwable: Throwable) {
            encryptedSdkInstance.logger.log(1, throwable) {
                migrationFailedMessage("KeyStore")
            }
        } finally {
            cursor?.close()
        }
    }

    /**
     * Synced crash rows are copied without encryption, keeping their id, trace and synced time.
     */
    fun migrateSyncedCrashes() {
        var cursor: Cursor? = null
        try {
            encryptedSdkInstance.logger.log { "$tag migrateSyncedCrashTable(): migration started" }
            val queryParams = QueryParams(SyncedCrashesTable.columnNames(), null)
            cursor = unencryptedDbAdapter.query(SyncedCrashesTable.name, queryParams)

            if (cursor?.moveToFirst() == true) {
                do {
                    val syncedCrashEntity = unencryptedMapper.readSyncedCrash(cursor)
                    encryptedDbAdapter.insert(
                        SyncedCrashesTable.name,
                        encryptedMapper.syncedCrashToValues(syncedCrashEntity)
                    )
                } while (cursor.moveToNext())
            }

            encryptedSdkInstance.logger.log {
                "$tag migrateSyncedCrashTable(): migration completed"
            }
        } catch (throwable: Throwable) {
            encryptedSdkInstance.logger.log(1, throwable) {
                migrationFailedMessage("SyncedCrash")
            }
        } finally {
            cursor?.close()
        }
    }

    /**
     * For "KeyStore" this yields "Core_DatabaseMigrationHelper migrateKeyStoreTable() : migration
     * completed".
     */
    private fun migrationCompletedMessage(tableName: String) =
        "$tag migrate${tableName}Table() : migration completed"

    /**
     * Ends at ": " because the throwable is handed to the logger next to this text.
     */
    private fun migrationFailedMessage(tableName: String) =
        "$tag migrate${tableName}Table() : "

    private fun performingMigrationMessage(tableName: String) =
        "$tag migrate${tableName}Table() : will migrate data"

    /** Copies the push and in-app rows, which are stored in plain form, as they are. */
    private fun migrateModuleTables() = listOf(PushCampaignsTable, InboxTable, InAppCampaignTable, InAppStatsTable).forEach { table ->
        try {
            // use closes the cursor even when an insert throws, and a null cursor skips the table;
            // the cursor starts before the first row, so moveToNext visits every row and visits
            // none on an empty table.
            unencryptedDbAdapter.query(table.name, QueryParams(table.columnNames(), null))?.use { cursor ->
                while (cursor.moveToNext()) encryptedDbAdapter.insert(table.name, ContentValues().apply {
                    // Column 0 is skipped, so the inserted row does not carry it; every other
                    // column is read with getString, so each value is written as text whatever its
                    // stored type.
                    table.columnNames().forEachIndexed { index, column -> if (index > 0) put(column, cursor.getString(index)) }
                })
            }
        } catch (throwable: Throwable) {
            // Failures are caught per table, so the next table in the list is still tried and rows
            // inserted before the error stay.
            encryptedSdkInstance.logger.log(1, throwable) { "$tag migrateModuleTables() : ${table.name}" }
        }
    }
}

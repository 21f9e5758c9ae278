/*
 * Tests the storage and logging pieces directly, without a backend: log-level filtering, key-value
 * rows, preference flags, and copying every table from a plain database into an encrypted one.
 * Each test builds its own SdkInstance through instance(), whose InitConfig carries the log level
 * and the storage-encryption flag. The migration test fills the plain database first, runs the
 * migration helper, and then reads the encrypted database two ways. It reads through EntityMapper
 * for the decoded values, and raw for the stored text.
 */
package foundation

import android.util.Log
import org.robolectric.RuntimeEnvironment
import app.storage.DatabaseMigrationHelper
import app.storage.EntityMapper
import app.storage.KeyValueStorage
import config.InitConfig
import config.LogConfig
import config.StorageEncryptionConfig
import config.StorageSecurityConfig
import entity.AttributeEntity
import entity.BatchEntity
import entity.DataPointEntity
import model.InstanceMeta
import model.PrefState
import model.RemoteConfig
import model.SdkInstance
import model.StorageEncryptionState
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import prefs.PreferenceHelper
import storage.db.DatabaseAdapter
import storage.query.QueryParams
import tables.AttributeCacheTable
import tables.BatchDataTable
import tables.DataPointsTable
import tables.KeyValueStoreTable

@RunWith(RobolectricTestRunner::class)
class FoundationTest {
    private val context = RuntimeEnvironment.getApplication()

    /**
     * Both the plain and the encrypted instance get the same instance name and app id, and differ
     * only in the encryption flag and the log level.
     */
    private fun instance(encrypted: Boolean = false, logLevel: Int = 3) = SdkInstance(
        InstanceMeta("instance"),
        InitConfig("app", "http://localhost").apply {
            logConfig = LogConfig(logLevel, true)
            storageSecurityConfig = StorageSecurityConfig(StorageEncryptionConfig(encrypted))
        },
        RemoteConfig()
    )

    @Test
    fun instanceLoggerPrintsOnlyAllowedLevels() {
        // ShadowLog keeps entries across calls, so it is cleared first to make the assertions see
        // only this test's lines.
        ShadowLog.clear()
        // At level 2, levels 1 and 2 print, while level 4 and the level that log() uses when none
        // is passed do not.
        val logger = instance(logLevel = 2).logger
        logger.log(1) { "error line" }
        logger.log(2) { "warn line" }
        logger.log(4) { "debug line" }
        logger.log { "verbose line" }
        val messages = ShadowLog.getLogs().map { it.msg }
        assertTrue(messages.any { it.contains("error line") } && messages.any { it.contains("warn line") })
        assertFalse(messages.any { it.contains("debug line") || it.contains("verbose line") })
        // Level 1 goes out as Log.ERROR.
        assertEquals(Log.ERROR, ShadowLog.getLogs().first { it.msg.contains("error line") }.type)
        // The public-facing logger from SdkStarter follows the same instance level. At level 3,
        // INFO prints and DEBUG does not.
        val appLogger = app.core.SdkStarter.getLogger(instance(logLevel = 3))
        appLogger.log(api.LogLevel.INFO, null) { "info line" }
        appLogger.log(api.LogLevel.DEBUG, null) { "hidden line" }
        assertTrue(ShadowLog.getLogs().any { it.msg.contains("info line") && it.type == Log.INFO })
        assertFalse(ShadowLog.getLogs().any { it.msg.contains("hidden line") })
    }

    @Test
    fun keyValueRowsPutGetUpdateDelete() {
        val sdk = instance()
        val storage = KeyValueStorage(context, DatabaseAdapter(context, sdk), sdk)
        // The second put under the same key replaces the first, even though the value type changes
        // from Int to String.
        storage.put("k", 1)
        storage.put("k", "two")
        assertEquals("two", storage.get("k")?.value)
        storage.delete("k")
        assertNull(storage.get("k"))
        // A key that was never written reads as null, the same as a deleted one.
        assertNull(storage.get("missing"))
    }

    @Test
    fun preferenceFlagsRoundTrip() {
        val helper = PreferenceHelper()
        // The defaults are: first app open is true, no PrefState is stored for "app", and the
        // encryption state reads NON_ENCRYPTED until it is set.
        assertTrue(helper.isFirstAppOpen(context))
        helper.setFirstAppOpen(context, false)
        assertFalse(helper.isFirstAppOpen(context))
        assertNull(helper.getPrefState(context, "app"))
        helper.setPrefState(context, "app", PrefState.DISABLED)
        assertEquals(PrefState.DISABLED, helper.getPrefState(context, "app"))
        assertEquals(StorageEncryptionState.NON_ENCRYPTED, helper.getStorageEncryptionState(context, "app"))
        helper.setStorageEncryptionState(context, "app", StorageEncryptionState.ENCRYPTED)
        assertEquals(StorageEncryptionState.ENCRYPTED, helper.getStorageEncryptionState(context, "app"))
    }

    /**
     * There are seven core tables, and the migration test inserts exactly one row into each of
     * them before migrating.
     */
    private val coreTables = listOf(
        AttributeCacheTable, KeyValueStoreTable, BatchDataTable, DataPointsTable,
        tables.CrashDataTable, tables.UserAttributesTable, tables.SyncedCrashesTable
    )

    @Test
    fun migrationCopiesEveryTableIntoTheEncryptedDatabase() {
        val plain = instance()
        val encrypted = instance(encrypted = true)
        val plainDb = DatabaseAdapter(context, plain)
        val encryptedDb = DatabaseAdapter(context, encrypted)
        val mapper = EntityMapper(context, plain)
        // The key-value row goes in through KeyValueStorage, and the other core rows go in as
        // ContentValues built by the plain mapper.
        KeyValueStorage(context, plainDb, plain).put("key", "secret value")
        plainDb.insert("ATTRIBUTE_CACHE", mapper.attributeToValues(AttributeEntity("a", "secret attr", 5, "string")))
        plainDb.insert("DATAPOINTS", mapper.dataPointToValues(DataPointEntity(-1, 7, "secret event")))
        plainDb.insert("BATCH_DATA", mapper.batchEntityToValues(BatchEntity(-1, JSONObject().put("e", "secret batch"), 0, "")))

        plainDb.insert("USERATTRIBUTES", mapper.deviceAttributeToValues(model.AttributeKey("n", "secret device")))
        plainDb.insert("CRASH_DATA", mapper.crashDataToValues(entity.CrashDataEntity(-1, "trace", 1, "c")))
        plainDb.insert("SYNCED_CRASHES", mapper.syncedCrashToValues(entity.SyncedCrashEntity(-1, "trace", 2)))
        val moduleTables = listOf(tables.PushCampaignsTable, tables.InboxTable, tables.InAppCampaignTable, tables.InAppStatsTable)
        for (table in moduleTables) {
            // Puts "c" into each module table's second column, which is enough for the table to
            // hold one row.
            plainDb.insert(table.name, android.content.ContentValues().apply { put(table.columnNames()[1], "c") })
        }

        DatabaseMigrationHelper(context, plain, encrypted, plainDb, encryptedDb).migrateAll()

        for (table in coreTables + moduleTables) {
            // The table name is the assertion message, so a failure names the table. A count of
            // exactly 1 means each row was copied once, with no duplicates and no losses.
            assertEquals(table.name, 1, encryptedDb.query(table.name, QueryParams(table.columnNames(), null))!!.use { it.count })
        }

        assertEquals("secret value", KeyValueStorage(context, encryptedDb, encrypted).get("key")?.value)
        val encryptedMapper = EntityMapper(context, encrypted)
        // Reads the first row of a table through a mapper function. It also returns the raw text
        // at column index 2 of that same row, so the decoded and stored forms can be compared.
        fun <T> first(table: String, columns: Array<String>, read: (android.database.Cursor) -> T): Pair<T, String> =
            encryptedDb.query(table, QueryParams(columns, null))!!.use { it.moveToFirst(); read(it) to it.getString(2) }
        val (attribute, rawAttribute) = first("ATTRIBUTE_CACHE", AttributeCacheTable.columnNames(), encryptedMapper::readAttributeEntity)
        assertEquals("secret attr", attribute.value)
        // The mapper decodes "secret attr", yet the stored column text does not contain "secret",
        // so the value is not kept as plain text.
        assertFalse(rawAttribute.contains("secret"))
        assertEquals("secret event", first("DATAPOINTS", DataPointsTable.columnNames(), encryptedMapper::readDataPoint).first.details)
        assertEquals("secret batch", first("BATCH_DATA", BatchDataTable.columnNames(), encryptedMapper::readBatchEntity).first.batchData.getString("e"))
        // The key-value row is read raw as well, to check that its stored text does not contain
        // the plain value either.
        val raw = encryptedDb.query("KEY_VALUE_STORE", QueryParams(KeyValueStoreTable.columnNames(), null))!!
            .use { it.moveToFirst(); it.getString(2) }
        assertFalse(raw.contains("secret"))
    }
}

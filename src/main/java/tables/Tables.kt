package tables

/**
 * A table of the instance's database. [columnNames] gives its columns in the order that
 * EntityMapper reads them; [create] its schema.
 */
abstract class Table(val name: String, private vararg val columns: Pair<String, String>) {
    fun columnNames(): Array<String> = columns.map { it.first }.toTypedArray()
    val create: String
        get() = "CREATE TABLE IF NOT EXISTS $name (" +
                columns.joinToString(", ") { "${it.first} ${it.second}" } + ")"
}

private const val ID = "_id"
private const val KEY = "INTEGER PRIMARY KEY AUTOINCREMENT"

object AttributeCacheTable : Table(
    "ATTRIBUTE_CACHE", ID to KEY, "name" to "TEXT", "value" to "TEXT",
    "last_tracked_time" to "INTEGER", "datatype" to "TEXT"
)

object KeyValueStoreTable : Table(
    "KEY_VALUE_STORE", ID to KEY, "key" to "TEXT UNIQUE", "value" to "TEXT", "timestamp" to "INTEGER"
)

object BatchDataTable : Table(
    "BATCH_DATA", ID to KEY, "batch_data" to "TEXT", "retry_count" to "INTEGER",
    "retry_reason" to "TEXT"
)

object CrashDataTable : Table(
    "CRASH_DATA", ID to KEY, "trace" to "TEXT", "crash_time" to "INTEGER", "crash_id" to "TEXT"
)

object DataPointsTable : Table("DATAPOINTS", ID to KEY, "gtime" to "INTEGER", "details" to "TEXT")

object UserAttributesTable : Table(
    "USERATTRIBUTES", ID to KEY, "attribute_name" to "TEXT", "attribute_value" to "TEXT"
)

object SyncedCrashesTable : Table(
    "SYNCED_CRASHES", ID to KEY, "trace" to "TEXT", "synced_time" to "INTEGER"
)

/** Push campaigns kept to show again (re-notify, remind later), by campaign id. */
object PushCampaignsTable : Table("PUSH_CAMPAIGNS", ID to KEY, "campaign_id" to "TEXT", "campaign_payload" to "TEXT")

/** The notification inbox: the pushes shown, newest last. */
object InboxTable : Table("INBOX_MESSAGES", ID to KEY, "campaign_id" to "TEXT", "msg_details" to "TEXT", "gtime" to "INTEGER")

object TriggeredCampaignPathsTable : Table(
    "TRIGGERED_CAMPAIGN_PATHS", ID to KEY, "campaign_id" to "TEXT", "module" to "TEXT",
    "trigger_campaign_path" to "TEXT", "campaign_expiry_time" to "INTEGER", "secondary_path" to "TEXT"
)

object InAppCampaignTable : Table(
    "INAPP_CAMPAIGNS", ID to KEY, "campaign_id" to "TEXT UNIQUE", "meta" to "TEXT", "state" to "TEXT"
)

object InAppStatsTable : Table("INAPP_STATS", ID to KEY, "timestamp" to "INTEGER", "request_id" to "TEXT", "payload" to "TEXT")

/** Every table an instance's database holds; a module adds its tables here. */
val ALL_TABLES: List<Table> = listOf(
    AttributeCacheTable, KeyValueStoreTable, BatchDataTable, CrashDataTable, DataPointsTable,
    UserAttributesTable, SyncedCrashesTable, PushCampaignsTable, InboxTable,
    TriggeredCampaignPathsTable, InAppCampaignTable, InAppStatsTable
)

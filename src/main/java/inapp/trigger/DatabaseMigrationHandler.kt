/*
 * Copies every row of the triggered campaign paths table from the unencrypted database into the
 * encrypted one. Each row is read into a CampaignEntity by the mapper built on the unencrypted
 * instance. It is then turned into ContentValues by the mapper built on the encrypted instance, so
 * each side uses its own mapping. Source rows are never deleted. A failure midway is logged, and
 * the rows inserted before it stay in the encrypted table.
 */
package inapp.trigger

import storage.db.DatabaseAdapter
import schema.CampaignColumns
import android.content.Context
import android.database.Cursor
import model.SdkInstance
import storage.query.QueryParams
import tables.TriggeredCampaignPathsTable

internal class DatabaseMigrationHandler(
    context: Context,
    unencryptedSdkInstance: SdkInstance,
    private val encryptedSdkInstance: SdkInstance,
    private val unencryptedDbAdapter: DatabaseAdapter,
    private val encryptedDbAdapter: DatabaseAdapter,
) {

    private val tag = "TriggerEvaluator_2.0.0_DatabaseMigrationHandler"

    private val unencryptedMapper = TriggerCampaignMapper(context, unencryptedSdkInstance)

    private val encryptedMapper = TriggerCampaignMapper(context, encryptedSdkInstance)

    fun migrateTriggeredCampaignPaths() {
        var cursor: Cursor? = null
        try {
            encryptedSdkInstance.logger.log {
                "$tag migrateTriggeredCampaignPathForModule() : will migrate data"
            }

            cursor = unencryptedDbAdapter.query(
                TriggeredCampaignPathsTable.name,
                QueryParams(CampaignColumns.allColumns(), null)
            )

            // A null cursor or an empty table skips the loop. moveToFirst must come first so the
            // do-while reads the first row before advancing.
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    val campaignEntity = unencryptedMapper.toCampaignEntity(cursor)
                    // This is a plain insert per source row, so running the migration again issues
                    // the same inserts again.
                    encryptedDbAdapter.insert(
                        TriggeredCampaignPathsTable.name,
                        encryptedMapper.toContentValues(campaignEntity)
                    )
                } while (cursor.moveToNext())
            }

            encryptedSdkInstance.logger.log {
                "$tag migrateTriggeredCampaignPathForModule() : migration completed"
            }
        } catch (e: Throwable) {
            encryptedSdkInstance.logger.log(1, e) {
                "$tag migrateTriggeredCampaignPathForModule() : "
            }
        } finally {
            // Closing in finally releases the cursor whether the loop finishes or throws.
            cursor?.close()
        }
    }
}

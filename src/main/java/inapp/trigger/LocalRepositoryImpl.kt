/*
 * Stores triggered campaign paths in one table through the DataAccessor's database adapter,
 * selecting rows by module or by campaign id. Reads open a cursor, pass it to
 * TriggerCampaignMapper for conversion, and close it in finally. Writes turn entities into
 * ContentValues with the same mapper. No method throws: each failure is logged and gives the
 * default result, which is an empty list, null, false or no change.
 */
package inapp.trigger

import models.Module
import entities.CampaignEntity
import schema.CampaignColumns
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import model.SdkInstance
import storage.query.DataAccessor
import storage.query.QueryParams
import tables.TriggeredCampaignPathsTable
import storage.query.WhereClause
import org.json.JSONObject

internal class LocalRepositoryImpl(
    context: Context,
    private val dataAccessor: DataAccessor,
    private val sdkInstance: SdkInstance
) : LocalRepository {

    private val tag = "TriggerEvaluator_2.0.0_LocalRepositoryImpl"

    private val mapper = TriggerCampaignMapper(context, sdkInstance)

    /**
     * Matches rows on the module's toString() and reads all columns.
     */
    override fun getActiveCampaignsForModule(module: Module): List<CampaignEntity> {
        sdkInstance.logger.log { "$tag getActiveCampaignsForModule() : $module" }

        var campaignEntities = emptyList<CampaignEntity>()

        var cursor: Cursor? = null
        try {
            cursor = dataAccessor.dbAdapter
                .query(
                    TriggeredCampaignPathsTable.name, QueryParams(
                        CampaignColumns.allColumns(),
                        WhereClause("module = ? ", arrayOf(module.toString()))
                    )
                )
            // If the query or mapping throws, nothing is assigned, so the empty list set above is
            // returned instead of a partial result.
            campaignEntities = mapper.toCampaignEntities(cursor)
        } catch (e: Throwable) {
            sdkInstance.logger.log(1, e) { "$tag getActiveCampaignsForModule() : " }
        } finally {
            cursor?.close()
        }
        return campaignEntities
    }

    /**
     * Plain insert of the mapped entity. Existing rows are changed through
     * updateCampaignForModule, which matches on campaign_id.
     */
    override fun saveCampaignForModule(campaignEntity: CampaignEntity) {
        try {
            sdkInstance.logger.log { "$tag saveCampaignForModule() : $campaignEntity" }
            dataAccessor.dbAdapter.insert(
                TriggeredCampaignPathsTable.name,
                mapper.toContentValues(campaignEntity)
            )
        } catch (e: Throwable) {
            sdkInstance.logger.log(1, e) { "$tag saveCampaignForModule() : " }
        }
    }

    override fun updateCampaignForModule(campaignEntity: CampaignEntity) {
        try {
            sdkInstance.logger.log { "$tag updateCampaignForModule() : $campaignEntity" }
            // Rewrites every column the mapper puts into rows whose campaign_id matches. If no row
            // matches, nothing in this method reports it.
            dataAccessor.dbAdapter.update(
                TriggeredCampaignPathsTable.name,
                mapper.toContentValues(campaignEntity),
                WhereClause("campaign_id = ?", arrayOf(campaignEntity.campaignId))
            )
        } catch (e: Throwable) {
            sdkInstance.logger.log(1, e) { "$tag updateCampaignForModule() : " }
        }
    }

    /**
     * Queries only the campaign_id column for the module. A failure yields the empty list.
     */
    override fun getAllCampaignIdsForModule(module: Module): List<String> {
        var campaignIds = emptyList<String>()

        var cursor: Cursor? = null
        try {
            cursor = dataAccessor.dbAdapter
                .query(
                    TriggeredCampaignPathsTable.name, QueryParams(
                        arrayOf("campaign_id"),
                        WhereClause("module = ? ", arrayOf(module.toString()))
                    )
                )
            campaignIds = mapper.toCampaignIds(cursor)
        } catch (e: Throwable) {
            sdkInstance.logger.log(1, e) { "$tag getAllCampaignIdsForModule() : " }
        } finally {
            cursor?.close()
        }
        return campaignIds
    }

    /**
     * Rows are removed by campaign id alone, whatever their module.
     */
    override fun deleteCampaign(campaignId: String) {
        try {
            sdkInstance.logger.log { "$tag deleteCampaign() : $campaignId" }
            dataAccessor.dbAdapter.delete(
                TriggeredCampaignPathsTable.name,
                WhereClause("campaign_id = ?", arrayOf(campaignId))
            )
        } catch (e: Throwable) {
            sdkInstance.logger.log(1, e) { "$tag deleteCampaign() : " }
        }
    }

    /**
     * Removes every row of the module, using the same module string match as the queries.
     */
    override fun deleteAllCampaignsForModule(module: Module) {
        try {
            sdkInstance.logger.log { "$tag deleteAllCampaignsForModule() : $module" }
            dataAccessor.dbAdapter.delete(
                TriggeredCampaignPathsTable.name,
                WhereClause("module = ? ", arrayOf(module.toString()))
            )
        } catch (e: Throwable) {
            sdkInstance.logger.log(1, e) { "$tag deleteAllCampaignsForModule() : " }
        }
    }

    /**
     * Reads only the trigger_campaign_path column, filtered by campaign id. The result is null
     * when the query or conversion fails.
     */
    override fun getCampaignPath(campaignId: String, module: Module): JSONObject? {
        var campaignPath: JSONObject? = null
        var cursor: Cursor? = null
        try {
            cursor = dataAccessor.dbAdapter
                .query(
                    TriggeredCampaignPathsTable.name, QueryParams(
                        arrayOf("trigger_campaign_path"),
                        WhereClause("campaign_id = ?", arrayOf(campaignId))
                    )
                )
            campaignPath = mapper.toJsonObject(cursor)
        } catch (e: Throwable) {
            sdkInstance.logger.log(1, e) { "$tag getCampaignPath() : " }
        } finally {
            cursor?.close()
        }
        return campaignPath
    }

    override fun updateExpiryTimeForCampaign(campaignId: String, expiryTime: Long) {
        try {
            sdkInstance.logger.log {
                "$tag updateExpiryTimeForCampaign() : $campaignId, $expiryTime"
            }
            // Only campaign_expiry_time is put, so every other column of the matching rows keeps
            // its value.
            val values = ContentValues()
            values.put("campaign_expiry_time", expiryTime)
            dataAccessor.dbAdapter.update(
                TriggeredCampaignPathsTable.name,
                values,
                WhereClause("campaign_id = ?", arrayOf(campaignId))
            )
        } catch (e: Throwable) {
            sdkInstance.logger.log(1, e) { "$tag updateExpiryTimeForCampaign() : " }
        }
    }

    /**
     * Existence means the cursor has a first row. A failed query is logged and falls through to
     * false, the same result as a missing row.
     */
    override fun isCampaignPathExist(campaignId: String): Boolean {
        sdkInstance.logger.log { "$tag isCampaignPathExist() : $campaignId" }
        var cursor: Cursor? = null
        try {
            cursor = dataAccessor.dbAdapter
                .query(
                    TriggeredCampaignPathsTable.name,
                    QueryParams(
                        CampaignColumns.allColumns(),
                        WhereClause("campaign_id = ? ", arrayOf(campaignId))
                    )
                )

            // A null cursor from the adapter is treated like no match.
            if (cursor != null && cursor.moveToFirst()) {
                sdkInstance.logger.log {
                    "$tag isCampaignPathExist() : path for $campaignId exists"
                }
                // Returning inside try still runs finally, so the cursor is closed on this path
                // too.
                return true
            }
        } catch (e: Throwable) {
            sdkInstance.logger.log(1, e) { "$tag isCampaignPathExist() : " }
        } finally {
            cursor?.close()
        }
        sdkInstance.logger.log {
            "$tag isCampaignPathExist() : path for $campaignId not exists"
        }
        return false
    }
}

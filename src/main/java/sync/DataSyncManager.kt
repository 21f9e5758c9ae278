/*
 * Moves tracked data points into stored batches and uploads them. triggerDataSync does both under
 * one lock: it first chunks the stored data points into batches, then sends the stored batches one
 * by one until one fails.
 */
package sync

import android.content.Context
import app.core.ComponentProvider
import app.core.mapper.ContextUtils
import app.core.mapper.RemoteConfigFactory
import entity.BatchEntity
import meta.ReportAddMeta
import model.SdkInstance
import org.json.JSONArray
import org.json.JSONObject
import sdk.network.core.NetworkSuccessResponse
import sdk.network.model.ReportAddPayload
import sdk.network.model.ReportAddRequest

/**
 * triggerDataSync only logs the reason, and every reason runs the same sync.
 */
enum class SyncReason { USER_IDENTIFIER_SET_OR_UPDATE, APP_BACKGROUND, LOGOUT, IMMEDIATE }

/** Batches the tracked data points and sends the batches to the backend. */
object DataSyncManager {

    private const val TAG = "Core_DataSyncManager"
    /**
     * Keeps whole syncs from overlapping. updateUserSession batches without taking it.
     */
    private val lock = Any()

    /** Closes the user's current batch, so data tracked before an identity change goes with the old identity. */
    fun updateUserSession(context: Context, sdkInstance: SdkInstance) = createBatches(context, sdkInstance)

    fun triggerDataSync(context: Context, sdkInstance: SdkInstance, reason: SyncReason, isForced: Boolean) {
        sdkInstance.logger.log { "$TAG triggerDataSync() : reason: $reason, forced: $isForced" }
        // While the server has the app disabled, nothing is batched or sent, and the data points
        // stay stored.
        if (!sdkInstance.remoteConfig.isAppEnabled) return
        synchronized(lock) {
            // Batching first means the points tracked so far go out in this same sync.
            createBatches(context, sdkInstance)
            sendBatches(context, sdkInstance)
        }
    }

    private fun createBatches(context: Context, sdkInstance: SdkInstance) {
        try {
            val repository = ComponentProvider.getRepository(context, sdkInstance)
            val router = repository.eventRouter
            // eventBatchCount sets the batch size. For example, 45 points with a count of 20 give
            // batches of 20, 20 and 5. A count of zero or less throws, and the catch below handles
            // it.
            router.getDataPoints().chunked(sdkInstance.remoteConfig.eventBatchCount).forEach { dataPoints ->
                val batch = JSONObject()
                    .put("viewsInfo", JSONArray(dataPoints.map { JSONObject(it.details) }))
                    .put("identifiers", JSONObject(repository.getIdentifiers().orEmpty()))
                // A new batch gets id -1, retry count 0 and an empty retry reason.
                router.addBatch(BatchEntity(-1, batch, 0, ""))
                // Points are deleted only after their batch is added, so a failure in between
                // leaves them to be batched again rather than lost.
                router.deleteDataPoints(dataPoints)
            }
        } catch (t: Throwable) {
            // Batches saved before the error stay stored and are still sent.
            sdkInstance.logger.log(1, t) { "$TAG createBatches() : " }
        }
    }

    private fun sendBatches(context: Context, sdkInstance: SdkInstance) {
        val repository = ComponentProvider.getRepository(context, sdkInstance)
        val baseRequest = RemoteConfigFactory.getBaseRequest(context, sdkInstance)
        // One base request and one meta serve every batch in this run.
        val meta = ReportAddMeta(baseRequest.uniqueId, ContextUtils.getAppVersion(context), RemoteConfigFactory.SDK_VERSION)
        for (batch in repository.eventRouter.getBatches()) {
            val request = ReportAddRequest(
                baseRequest, ContextUtils.generateUuid(), ReportAddPayload(batch.batchData, JSONObject()), false, meta
            )
            // Only a NetworkSuccessResponse counts as sent; that batch is then deleted.
            if (repository.reportAdd(request) is NetworkSuccessResponse) {
                repository.eventRouter.deleteBatch(batch)
            } else {
                // The stored retry count grows by one on each failed attempt.
                repository.eventRouter.updateBatch(batch.copy(retryCount = batch.retryCount + 1))
                sdkInstance.logger.log(2) { "$TAG sendBatches() : batch ${batch.id} not sent" }
                // Stops at the first failure and leaves the remaining batches for a later sync.
                return
            }
        }
    }
}

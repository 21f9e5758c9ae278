/*
 * Decides when in-app meta must be synced with the server for one SdkInstance and runs that sync.
 * syncMeta holds lock for its whole run: an IMMEDIATE request carrying a SyncMeta is synced only
 * if its uid or identities differ from those last fetched, while other triggers sync only if the
 * last attempt failed, the interval has passed or the stored test meta changed. performMetaSync
 * pushes identifiers and app data to the repository, refetches campaigns, refreshes the view
 * handler and sets the status flags, then triggerPendingSync drains queued immediate requests one
 * by one.
 */
package inapp.display

import android.content.Context
import app.core.ComponentProvider
import app.core.mapper.ContextUtils
import app.core.mapper.JsonMapper
import utils.TimeUtils
import app.exception.AccountDisabledException
import app.exception.NetworkException
import app.mirazo.MiraZoHelper
import app.state.SyncMeta
import campaign.payload.InAppTriggerSource
import inapp.cache.AnalyticsTracker
import inapp.test.TestInAppMeta
import inapp.test.TestInAppTrackingEvent
import kotlinx.serialization.json.JsonObject
import model.SdkInstance
import sdk.logging.Logger

internal class MetaSyncManager(private val sdkInstance: SdkInstance) {
    /**
     * With isMetaSynced this gives three states: not tried since creation or reset (both false),
     * last attempt failed (true, false), last attempt succeeded (both true).
     */
    private var isSyncFinished: Boolean = false
    private var isMetaSynced: Boolean = false
    private var uid: String? = null
    private var isSyncInProgress = false
    private var currentMeta: TestInAppMeta? = null
    private val tag = "InApp_9.1.1_MetaSyncManager"
    private val lock = Any()
    /**
     * Starts as an empty map but resetMetaSyncStatus sets it to null; a SyncMeta whose
     * syncAttributes is null yields null for both stored values, so it counts as changed before
     * the first fetch and as unchanged right after a reset.
     */
    private var userIdentities: Map<String, Any>? = emptyMap()

    /**
     * Example: stored uid "u1" and identities {email=a} against syncMeta attributes uid "u1" and
     * {email=a} gives false, so the request is skipped; any differing uid or map entry gives true.
     */
    private fun haveUserIdentifiersChanged(
        currentUid: String?,
        currentUserIdentities: Map<String, Any>?,
        syncMeta: SyncMeta?
    ): Boolean {
        val storedIdentities = syncMeta?.let { sync ->
            sync.syncAttributes?.getMap("identities")
        }
        val storedUid = syncMeta?.let { sync -> sync.syncAttributes?.getString("uid") }
        return storedUid != currentUid || storedIdentities != currentUserIdentities
    }

    // Immediate syncs requested while another sync is still running.
    private val pendingImmediateSyncs: ArrayList<SyncMeta> = ArrayList()
    private fun performMetaSync(
        context: Context, attributes: JsonObject,
        onMetaSyncSuccess: (Context) -> Unit,
        onMetaSyncFailed: (Context) -> Unit?

    ) {
        try {
            sdkInstance.logger.log {
                "$tag syncMeta() :  identifiers: $attributes "
            }
            isSyncInProgress = true
            val repository = InAppManager.getRepository(

                context, sdkInstance
            )
            // Sent with the request and, only on success, saved as currentMeta, which
            // isServerSyncRequired compares later.
            val meta =
                repository.getNortaVanMeta()

            repository.syncMeta(
                ContextUtils.getAppId(context),
                ContextUtils.getAppVersion(context),
                JsonMapper.toJsonObject(ComponentProvider.getAttributes(context, sdkInstance)),
                attributes,
                meta
            )
            // Reached only if syncMeta returned, so a failed meta sync skips the campaign fetch,
            // the test-campaign clear and the view refresh.
            repository.fetchCampaigns()
            repository.clearTestCampaigns()
            InAppManager.getViewHandler(context, sdkInstance).refresh()

            isMetaSynced = true
            markSyncFinished()
            currentMeta = meta
            // Flags are set before this callback; if the callback throws, the catch below flips
            // isMetaSynced back to false and also calls onMetaSyncFailed.
            onMetaSyncSuccess(context)
        } catch (e: Throwable) {
            // Only NetworkException is reported as a tracking event; other failures are just
            // logged.
            if (e is NetworkException) {
                sdkInstance.logger.log(Logger.LogLevel.ERROR, e) {
                    "$tag syncMeta() : Meta Sync API Failed"
                }

                AnalyticsTracker.trackEvent(
                    sdkInstance,
                    TestInAppTrackingEvent(
                        "TEST_INAPP_META_SYNC_FAIL",
                        attributes = sdkInstance.getTrackingAttributes()
                    )
                )
            } else if (e is AccountDisabledException) {
                sdkInstance.logger.log(Logger.LogLevel.ERROR) {
                    "$tag syncMeta() : Account or SDK Disabled."
                }
            } else {
                sdkInstance.logger.log(Logger.LogLevel.ERROR, e) {
                    "$tag syncMeta() : "
                }
            }
            isMetaSynced = false
            markSyncFinished()

            onMetaSyncFailed(context)
        }finally {
             // Every caller of performMetaSync holds lock, so the next queued request runs on this
             // thread before the outer syncMeta returns.
             triggerPendingSync(context, InAppTriggerSource.IMMEDIATE,onMetaSyncSuccess,onMetaSyncFailed)
        }
    }

    fun syncMeta(
        context: Context,
        syncType: InAppTriggerSource,
        syncMeta: SyncMeta?,
        onMetaSyncSuccess: (Context) -> Unit,
        onMetaSyncFailed: (Context) -> Unit?
    ) {
        // The monitor is reentrant, which lets triggerPendingSync call back into syncMeta on the
        // same thread; other threads wait until the whole chain ends.
        synchronized(lock) {
            sdkInstance.logger.log {
                "$tag syncMeta() : $syncMeta, syncType: $syncType"
            }
            if (syncType == InAppTriggerSource.IMMEDIATE && syncMeta != null) {
                if (isSyncInProgress) {
                    sdkInstance.logger.log(Logger.LogLevel.DEBUG) {
                        "$tag syncMeta(): Sync already in progress, adding to pendingImmediateSyncs"
                    }
                    pendingImmediateSyncs.add(syncMeta)
                    sdkInstance.logger.log(Logger.LogLevel.DEBUG) {
                        "$tag syncMeta(): pendingImmediateSyncs: ${pendingImmediateSyncs.size}"
                    }
                    return
                }

                if (!haveUserIdentifiersChanged(
                        currentUid = uid,
                        currentUserIdentities = userIdentities,
                        syncMeta = syncMeta
                    )
                ) {
                    sdkInstance.logger.log(Logger.LogLevel.DEBUG) {
                        "$tag syncMeta(): user identifiers are unchanged, cancelling sync with $syncType"
                    }
                    // Even a skipped request drains the queue; with an empty queue this also sets
                    // isSyncFinished, so isSyncPending turns true if no sync has yet succeeded.
                    triggerPendingSync(context,syncType,onMetaSyncSuccess,onMetaSyncFailed)
                    return
                }

                performMetaSync(
                    context,
                    MiraZoHelper.attributesFromSyncMeta(syncMeta),
                    onMetaSyncSuccess,
                    onMetaSyncFailed
                )

            } else {
                sdkInstance.logger.log {
                    "$tag syncMeta() : will try syncing meta"
                }
                val repository = InAppManager.getRepository(
                    context, sdkInstance
                )
                val meta =
                    repository.getNortaVanMeta()

                if (isServerSyncRequired(
                        repository.getLastMetaSyncTime(),
                        TimeUtils.currentTimeMillis(),
                        repository.getMetaSyncInterval(),
                        isMetaSyncSuccessful(),
                        meta
                    )
                ) {
                    fetchUserIdentitiesAndSyncMeta(context,onMetaSyncSuccess,onMetaSyncFailed)
                }
            }
        }
    }

    private fun triggerPendingSync(
        context: Context,
        syncType: InAppTriggerSource,
        onMetaSyncSuccess: (Context) -> Unit,
        onMetaSyncFailed: (Context) -> Unit?
    ) {
        try {
            sdkInstance.logger.log {
                "$tag triggerPendingSync(): pendingImmediateSyncs: ${pendingImmediateSyncs.size}"
            }

            if (pendingImmediateSyncs.isNotEmpty()) {
                // Oldest first; the request goes back through syncMeta, so it is compared again
                // and may be skipped, and each entry adds a nested call.
                val nextSync = pendingImmediateSyncs.removeAt(0)
                syncMeta(context,syncType, nextSync,onMetaSyncSuccess,onMetaSyncFailed)

            } else {
                isSyncInProgress = false
                isSyncFinished = true
            }
        } catch (e: Throwable) {
            sdkInstance.logger.log(Logger.LogLevel.ERROR, e) {
                "$tag triggerPendingSync(): "
            }
        }
    }

    private fun fetchUserIdentitiesAndSyncMeta(
        context: Context,
        onMetaSyncSuccess: (Context) -> Unit,
        onMetaSyncFailed: (Context) -> Unit?
    ) {

        sdkInstance.logger.log(Logger.LogLevel.DEBUG) {
            "$tag fetchUserIdentitiesAndSyncMeta():"
        }
        // Stored before syncing, so later IMMEDIATE requests compare against these even if this
        // sync fails.
        userIdentities = ComponentProvider.getUserIdentities(context, sdkInstance)
        uid = ComponentProvider.getUid(context, sdkInstance)
        sdkInstance.logger.log(Logger.LogLevel.DEBUG) {
            "$tag fetchUserIdentitiesAndSyncMeta(): user identity: $userIdentities, uid: $uid"
        }
        performMetaSync(
            context,
            MiraZoHelper.attributesFromIdentifiers(
                uid = uid,
                userIdentities = userIdentities,
                null
            ),
            onMetaSyncSuccess,
            onMetaSyncFailed
        )
    }


    fun isSyncFinishedState(): Boolean = isSyncFinished
    val isSyncPending: Boolean
        get() {
            return isSyncFinished && !isMetaSynced
        }

    private fun isMetaSyncSuccessful(): Boolean {
        return isSyncFinished && isMetaSynced
    }

    private fun isServerSyncRequired(
        lastSyncTime: Long,
        currentTime: Long,
        interval: Long,
        successState: Boolean,
        meta: TestInAppMeta?
    ): Boolean {
        sdkInstance.logger.log(Logger.LogLevel.DEBUG) {
            "$tag isServerSyncRequired(): "
        }
        // Example: last sync 1000 ms, interval 500 ms, now 1600 ms gives 1500 < 1600, so a sync
        // runs even after a success; currentMeta starts null, so a non-null stored meta forces a
        // sync until one succeeds.
        return !successState || (lastSyncTime + interval < currentTime) || currentMeta != meta
    }

    private fun markSyncFinished() {
        isSyncInProgress = false
        isSyncFinished = true

    }

    /**
     * Takes no lock and leaves currentMeta, isSyncInProgress and the queue untouched; the cleared
     * flags make the next non-immediate trigger sync.
     */
    fun resetMetaSyncStatus() {
        sdkInstance.logger.log {
            "$tag resetMetaSyncStatus() : Reset InApp Meta sync status"
        }
        isSyncFinished = false
        isMetaSynced = false
        uid = null
        userIdentities = null
    }
}

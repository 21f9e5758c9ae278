/*
 * Keeps one of each per-instance helper in process-wide maps keyed by the SdkInstance's
 * instanceMeta.instanceId, so every caller with the same instance id shares the same controller,
 * repository, cache, meta sync manager, view handler and delivery logger. Most getters read the
 * map without a lock and, only on a miss, enter a synchronized block, look again and create. The
 * repository is wired here from a local store and a network sync handler, and MetaSyncManager
 * reaches it through getRepository.
 */
package inapp.display

import android.content.Context
import app.core.ComponentProvider
import app.core.mapper.ContextUtils
import repository.CampaignCache
import repository.CampaignRepository
import data.local.LocalDataStore
import inapp.api.ApiManager
import inapp.api.DataSyncHandler
import java.util.concurrent.ConcurrentHashMap
import model.SdkInstance

internal object InAppManager {
    private val inAppControllers: MutableMap<String, InAppController> = mutableMapOf()
    private val repositories: MutableMap<String, CampaignRepository> = mutableMapOf()
    private val campaignCaches: ConcurrentHashMap<String,CampaignCache> = ConcurrentHashMap()
    private val metaSyncManagers = mutableMapOf<String, MetaSyncManager>()
    private val viewHandlers = mutableMapOf<String, ViewHandler>()

    internal fun getCampaignCache(sdkInstance: SdkInstance): CampaignCache {
        // The second lookup inside the lock keeps two threads that both missed from each storing a
        // cache; the later one returns what the first stored.
        return campaignCaches[sdkInstance.instanceMeta.instanceId] ?: synchronized(campaignCaches) {
            val campaignCache = campaignCaches[sdkInstance.instanceMeta.instanceId]
                ?: CampaignCache(sdkInstance)
            campaignCaches[sdkInstance.instanceMeta.instanceId] = campaignCache
            campaignCache
        }
    }

    /**
     * Hands out the live map itself, so entries a caller adds or removes change what
     * getCampaignCache returns afterwards.
     */
    fun  getCampaignCaches()=campaignCaches

    internal fun getInAppControllers(): Map<String, InAppController> {
        return inAppControllers
    }

    internal fun getInAppController(sdkInstance: SdkInstance): InAppController {
        return inAppControllers[sdkInstance.instanceMeta.instanceId] ?: synchronized(inAppControllers) {
            val controller = inAppControllers[sdkInstance.instanceMeta.instanceId]
                ?: InAppController(sdkInstance)
            inAppControllers[sdkInstance.instanceMeta.instanceId] = controller
            controller
        }
    }

    internal fun getRepository(context: Context, sdkInstance: SdkInstance):CampaignRepository{
        // Resolved on every call, even on a hit; the store built below receives this resolved
        // context, not the caller's.
        val appContext = ContextUtils.getApplicationContext(context)
        return repositories[sdkInstance.instanceMeta.instanceId] ?: synchronized(repositories) {
            // On first use per instance id the repository gets a LocalDataStore over the
            // instance's database adapter and a DataSyncHandler whose ApiManager carries the
            // instance's request interceptors.
            val repository = repositories[sdkInstance.instanceMeta.instanceId]
                ?: CampaignRepository(
                    LocalDataStore(
                        appContext,
                        ComponentProvider.getDbAdapter(appContext, sdkInstance),
                        sdkInstance
                    ),
                    DataSyncHandler(
                        sdkInstance,
                        ApiManager(sdkInstance, ComponentProvider.getRequestInterceptors(appContext, sdkInstance))
                    ),
                    sdkInstance
                )
            repositories[sdkInstance.instanceMeta.instanceId] = repository
            repository
        }
    }

    fun getMetaSyncManager(sdkInstance: SdkInstance): MetaSyncManager {
        // Locks on the InAppManager class object rather than on its map, unlike the other getters.
        return metaSyncManagers[sdkInstance.instanceMeta.instanceId] ?: synchronized(InAppManager::class.java) {
            val metaSyncManager = metaSyncManagers[sdkInstance.instanceMeta.instanceId]
                ?: MetaSyncManager(sdkInstance)
            metaSyncManagers[sdkInstance.instanceMeta.instanceId] = metaSyncManager
            metaSyncManager
        }
    }

    fun getViewHandler(context: Context,sdkInstance: SdkInstance): ViewHandler {
        return viewHandlers[sdkInstance.instanceMeta.instanceId] ?: synchronized(viewHandlers) {
            val viewHandler = viewHandlers[sdkInstance.instanceMeta.instanceId]
                ?: ViewHandler(context,sdkInstance)
            viewHandlers[sdkInstance.instanceMeta.instanceId] = viewHandler
            viewHandler
        }
    }

    private val deliveryLoggers = ConcurrentHashMap<String, DeliveryLogger>()

    /**
     * Kotlin's getOrPut on a ConcurrentMap stores through putIfAbsent, so concurrent first calls
     * may each build a DeliveryLogger but all get back the single one kept.
     */
    internal fun getDeliveryLogger(sdkInstance: SdkInstance): DeliveryLogger =
        deliveryLoggers.getOrPut(sdkInstance.instanceMeta.instanceId) { DeliveryLogger(sdkInstance) }
}

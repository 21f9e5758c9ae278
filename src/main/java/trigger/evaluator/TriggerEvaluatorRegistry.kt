/*
 * Holds process-wide instances, one per app id, of campaign storage, the cache manager and the
 * campaign manager, plus one trigger evaluator per app id and module pair. Each getter reads the
 * ConcurrentHashMap first and, on a miss, checks again inside a block synchronized on that map, so
 * two threads racing on a new key get the same instance. Nothing here removes an entry.
 */
package trigger.evaluator

import models.Module
import repository.CampaignStorage
import inapp.trigger.LocalRepositoryImpl
import android.content.Context
import app.core.ComponentProvider
import model.SdkInstance
import java.util.concurrent.ConcurrentHashMap

internal object TriggerEvaluatorRegistry {
    private val storageInstances = ConcurrentHashMap<String, CampaignStorage>()

    /**
     * Keyed by app id only, so the Context and SdkInstance of the first call for an app build the
     * storage that later calls reuse.
     */
    fun getStorage(context: Context, sdkInstance: SdkInstance): CampaignStorage {
        val appId = sdkInstance.initConfig.appId
        return storageInstances[appId] ?: synchronized(storageInstances) {
            storageInstances[appId] ?: CampaignStorage(
                sdkInstance,
                LocalRepositoryImpl(
                    context,
                    ComponentProvider.getDataStore(context, sdkInstance),
                    sdkInstance
                )
            ).also { storageInstances[appId] = it }
        }
    }

    private val cacheManagers = ConcurrentHashMap<String, CampaignCacheManager>()

    fun getCacheManager(sdkInstance: SdkInstance): CampaignCacheManager {
        val appId = sdkInstance.initConfig.appId
        return cacheManagers[appId] ?: synchronized(cacheManagers) {
            cacheManagers[appId] ?: CampaignCacheManager(sdkInstance).also { cacheManagers[appId] = it }
        }
    }

    private val evaluators = ConcurrentHashMap<String, ModuleTriggerEvaluator>()

    fun getTriggerEvaluator(context: Context, sdkInstance: SdkInstance, module: Module): ModuleTriggerEvaluator {
        // The key joins the app id with the module's string form, so each module of an app gets
        // its own evaluator.
        val appId = sdkInstance.initConfig.appId + module
        return evaluators[appId] ?: synchronized(evaluators) {
            evaluators[appId] ?: ModuleTriggerEvaluator(context, sdkInstance, module).also { evaluators[appId] = it }
        }
    }

    private val campaignManagers = ConcurrentHashMap<String, CampaignManager>()

    fun getCampaignManager(context: Context, sdkInstance: SdkInstance): CampaignManager {
        val appId = sdkInstance.initConfig.appId
        return campaignManagers[appId] ?: synchronized(campaignManagers) {
            // The second lookup inside the lock returns an instance that another thread stored
            // after the first lookup missed.
            campaignManagers[appId] ?: CampaignManager(sdkInstance, context).also { campaignManagers[appId] = it }
        }
    }
}

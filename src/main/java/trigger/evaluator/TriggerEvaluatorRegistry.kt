package trigger.evaluator

import models.Module
import repository.CampaignStorage
import inapp.trigger.LocalRepositoryImpl
import android.content.Context
import app.core.StorageProvider
import entities.SdkInstance

/**
 * Each getter caches one instance per app id, checking the map without a lock first and again
 * inside the lock so only one instance is created per app id.
 */
internal object TriggerEvaluatorRegistry {
    private val storageInstances = mutableMapOf<String, CampaignStorage>()

    fun getStorage(context: Context, sdkInstance: SdkInstance): CampaignStorage {
        val appId = sdkInstance.initConfig.appId
        return storageInstances[appId] ?: synchronized(storageInstances) {
            storageInstances[appId] ?: CampaignStorage(
                sdkInstance,
                LocalRepositoryImpl(
                    context,
                    StorageProvider.getDataStore(context, sdkInstance),
                    sdkInstance
                )
            ).also { storageInstances[appId] = it }
        }
    }

    private val cacheManagers = mutableMapOf<String, CampaignCacheManager>()

    fun getCacheManager(sdkInstance: SdkInstance): CampaignCacheManager {
        val appId = sdkInstance.initConfig.appId
        return cacheManagers[appId] ?: synchronized(cacheManagers) {
            cacheManagers[appId] ?: CampaignCacheManager(sdkInstance).also { cacheManagers[appId] = it }
        }
    }

    private val evaluators = mutableMapOf<String, ModuleTriggerEvaluator>()

    /**
     * Keyed only by app id, so the first module requested for an app id decides the evaluator
     * returned for every later module.
     */
    fun getTriggerEvaluator(context: Context, sdkInstance: SdkInstance, module: Module): ModuleTriggerEvaluator {
        val appId = sdkInstance.initConfig.appId
        return evaluators[appId] ?: synchronized(evaluators) {
            evaluators[appId] ?: ModuleTriggerEvaluator(context, sdkInstance, module).also { evaluators[appId] = it }
        }
    }
}

package inapp.display

import android.content.Context
import app.core.StorageProvider
import app.core.mapper.ContextUtils
import campaign.CampaignCache
import campaign.CampaignRepository
import inapp.display.InAppHelper
import data.local.LocalDataStore
import inapp.api.ApiManager
import inapp.api.DataSyncHandler
import inapp.cache.InAppCache
import inapp.cache.MetaCache
import java.util.concurrent.ConcurrentHashMap
import sdk.core.SdkInstance

object InAppManager {
    private var repositories: MutableMap<String, InAppRepository> = mutableMapOf()
    private val inAppControllers: MutableMap<String, InAppHelper> = mutableMapOf()
    private val storageProviders: MutableMap<String, CampaignRepository> = mutableMapOf()
    private val featureManagers: ConcurrentHashMap<String,CampaignCache> = ConcurrentHashMap()
    private val campaignRepositories: MutableMap<String, InAppCache> = mutableMapOf()
    private val metaRepositories = mutableMapOf<String, MetaCache>()
    private val viewHandlers = mutableMapOf<String, ViewHandler>()

    fun getFeatureManager(sdkInstance: SdkInstance): CampaignCache {
        return featureManagers[sdkInstance.instanceMeta.instanceId] ?: synchronized(featureManagers) {
            val featureManager = featureManagers[sdkInstance.instanceMeta.instanceId]
                ?: CampaignCache(sdkInstance)
            featureManagers[sdkInstance.instanceMeta.instanceId] = featureManager
            featureManager
        }
    }

    fun  getFeatureManagers()=featureManagers

    internal fun getInAppControllers(): Map<String, InAppHelper> {
        return inAppControllers
    }

    internal fun getInAppController(sdkInstance: SdkInstance): InAppHelper {
        return inAppControllers[sdkInstance.instanceMeta.instanceId] ?: synchronized(inAppControllers) {
            val controller = inAppControllers[sdkInstance.instanceMeta.instanceId]
                ?: InAppHelper(sdkInstance)
            inAppControllers[sdkInstance.instanceMeta.instanceId] = controller
            controller
        }
    }

    internal fun getRepository(sdkInstance: SdkInstance): InAppRepository {
        return repositories[sdkInstance.instanceMeta.instanceId] ?: synchronized(repositories) {
            val repository = repositories[sdkInstance.instanceMeta.instanceId]
                ?: InAppRepository(sdkInstance)
            repositories[sdkInstance.instanceMeta.instanceId] = repository
            repository
        }
    }

    internal fun getCampaignRepository(sdkInstance: SdkInstance): InAppCache {
        return campaignRepositories[sdkInstance.instanceMeta.instanceId] ?: synchronized(InAppManager::class.java) {
            val campaignRepository = campaignRepositories[sdkInstance.instanceMeta.instanceId]
                ?: InAppCache(sdkInstance)
            campaignRepositories[sdkInstance.instanceMeta.instanceId] = campaignRepository
            campaignRepository
        }
    }

    internal fun getStorageProvider(context: Context, sdkInstance: SdkInstance):CampaignRepository{
        val appContext = ContextUtils.getApplicationContext(context)
        return storageProviders[sdkInstance.instanceMeta.instanceId] ?: synchronized(storageProviders) {
            val storageProvider = storageProviders[sdkInstance.instanceMeta.instanceId]
                ?: CampaignRepository(
                    LocalDataStore(
                        appContext,
                        StorageProvider.getDbAdapter(appContext, sdkInstance),
                        sdkInstance
                    ),
                    DataSyncHandler(
                        sdkInstance,
                        ApiManager(sdkInstance, StorageProvider.getNetworkHelper(appContext, sdkInstance))
                    ),
                    sdkInstance
                )
            storageProviders[sdkInstance.instanceMeta.instanceId] = storageProvider
            storageProvider
        }
    }

    fun getMetaRepository(sdkInstance: SdkInstance): MetaCache {
        return metaRepositories[sdkInstance.instanceMeta.instanceId] ?: synchronized(InAppManager::class.java) {
            val metaRepository = metaRepositories[sdkInstance.instanceMeta.instanceId]
                ?: MetaCache(sdkInstance)
            metaRepositories[sdkInstance.instanceMeta.instanceId] = metaRepository
            metaRepository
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
}

/*
 * Runs start-up in a fixed order. The instance is registered first, and a stored config replaces
 * the default RemoteConfig. Storage is then migrated before the controller, lifecycle, remote
 * loggers, push, trigger evaluation and in-app are started. Migration compares the encryption
 * state the config wants with the one recorded for the app id.
 */
package app.core

import android.app.Application
import app.storage.DatabaseMigrationHelper
import config.ConfigSyncer
import config.InitConfig
import config.StorageEncryptionConfig
import config.StorageSecurityConfig
import logs.RemoteLogSource
import model.InstanceMeta
import model.SdkInstance
import model.StorageEncryptionState
import modules.SdkModule
import prefs.PreferenceHelper
import inapp.display.InAppModule
import push.PushModule
import trigger.evaluator.TriggerEvaluatorModule
import trigger.evaluator.TriggerEvaluatorRegistry
import sdk.logging.RemoteLogManager
import storage.db.DatabaseAdapter

/**
 * The SDK's start, called from `Application.onCreate`: builds the instance of [appId], registers it,
 * migrates its storage when encryption was switched on, and starts the core and the modules.
 */
object SdkStarter {

    /**
     * These modules get onDatabaseMigration with both databases; the list holds only
     * TriggerEvaluatorModule.
     */
    private val modules = listOf<SdkModule>(TriggerEvaluatorModule())

    fun initialise(
        application: Application,
        appId: String,
        baseUrl: String,
        configure: InitConfig.() -> Unit = {}
    ): CoreController {
        // configure runs on the new InitConfig before anything reads it, so the caller can set
        // options such as storageSecurityConfig.
        val initConfig = InitConfig(appId, baseUrl).apply(configure)
        val sdkInstance = SdkInstance(InstanceMeta(appId), initConfig, model.RemoteConfig())
        SdkInstanceRegistry.addInstance(sdkInstance)
        // When the repository holds a config it replaces the default RemoteConfig; when getConfig
        // returns null the default stays.
        ComponentProvider.getRepository(application, sdkInstance).getConfig()?.let {
            sdkInstance.remoteConfig = ConfigSyncer.toRemoteConfig(it)
        }
        migrateStorageIfNeeded(application, sdkInstance)
        val controller = ComponentProvider.getController(sdkInstance)
        controller.registerLifecycle(application)
        RemoteLogManager.setupLogger(application, sdkInstance, RemoteLogSource.SDK_DEBUGGER)
        RemoteLogManager.setupLogger(application, sdkInstance, RemoteLogSource.REMOTE_CONFIG)
        PushModule.initialise(application)
        TriggerEvaluatorRegistry.getCampaignManager(application, sdkInstance).initialiseForInitialisedModules(application)
        InAppModule.start(application, sdkInstance)
        return controller
    }

    /** The app's logger for [sdkInstance]: logs at the levels of [api.LogLevel] through the instance's logger. */
    fun getLogger(sdkInstance: SdkInstance): api.SdkLogger = sdk.logging.SdkLevelLogger(sdkInstance)

    private fun migrateStorageIfNeeded(application: Application, sdkInstance: SdkInstance) {
        val preferenceHelper = PreferenceHelper()
        val appId = sdkInstance.initConfig.appId
        // The wanted state comes from the current config, and stored is what an earlier call
        // recorded for this app id.
        val wanted = if (DatabaseAdapter.isEncrypted(sdkInstance)) StorageEncryptionState.ENCRYPTED
        else StorageEncryptionState.NON_ENCRYPTED
        val stored = preferenceHelper.getStorageEncryptionState(application, appId)
        if (wanted == stored) return
        // Only a switch to encryption copies data. A plain twin of the instance opens the
        // unencrypted database, everything moves into the encrypted one, then the plain file is
        // closed and deleted. A switch back to plain storage only records the new state.
        if (wanted == StorageEncryptionState.ENCRYPTED) {
            val plainConfig = InitConfig(appId, sdkInstance.initConfig.baseUrl).apply {
                storageSecurityConfig = StorageSecurityConfig(StorageEncryptionConfig(false))
            }
            // The twin shares the instance meta and remote config but has storage encryption set
            // to false.
            val plainInstance = SdkInstance(sdkInstance.instanceMeta, plainConfig, sdkInstance.remoteConfig)
            val plainDb = DatabaseAdapter(application, plainInstance)
            val encryptedDb = ComponentProvider.getStorage(application, sdkInstance).dbAdapter
            DatabaseMigrationHelper(application, plainInstance, sdkInstance, plainDb, encryptedDb).migrateAll()
            modules.forEach { it.onDatabaseMigration(application, plainInstance, sdkInstance, plainDb, encryptedDb) }
            // The plain database is closed before deleteDatabase, so no open handle remains on the
            // file being removed.
            plainDb.close()
            application.deleteDatabase(plainDb.databaseName)
        }
        // The new state is recorded last, so a throw earlier leaves the old state stored. The next
        // start then sees a mismatch and tries the migration again.
        preferenceHelper.setStorageEncryptionState(application, appId, wanted)
    }
}

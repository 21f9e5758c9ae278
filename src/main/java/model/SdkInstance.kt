package model

import config.InitConfig
import integration.ParticleType
import remote.RemoteLogConfig
import sdk.logging.LogConfigAdapter
import sdk.logging.Logger
import tasks.TaskManager

/**
 * One SDK instance: its identity, the config the app started it with, the config the server sent,
 * and the logger and task handler its classes share.
 */
class SdkInstance(
    val instanceMeta: InstanceMeta,
    val initConfig: InitConfig,
    @Volatile var remoteConfig: RemoteConfig
) {
    val meta: InstanceMeta get() = instanceMeta
    val config: InitConfig get() = initConfig

    val logger: Logger = Logger.createLogger(
        "SdkLog", instanceMeta.instanceId, setOf(LogConfigAdapter(initConfig.logConfig))
    )

    val taskManager = TaskManager(null, this)
    val taskHandler: TaskManager get() = taskManager

    /** The attributes an event tracked for this instance carries: the app and the instance it comes from. */
    fun getTrackingAttributes(): Map<String, Any> = mapOf("appId" to initConfig.appId, "instanceId" to instanceMeta.instanceId)

    fun configureLoggerMeta(remoteConfig: RemoteConfig) {
        this.remoteConfig = remoteConfig
    }
}

class InstanceMeta(
    val instanceId: String,
    val isDefaultInstance: Boolean = true,
    val particleType: ParticleType? = null
)

data class ModuleInfo(val moduleName: String, val version: String, val isEnabled: Boolean)

/** The server's config as the SDK reads it; starts from the defaults and is replaced on sync. */
data class RemoteConfig(
    val isAppEnabled: Boolean = true,
    val eventBatchCount: Int = 30,
    val sessionInActiveDuration: Long = 1800L,
    val loggerMeta: RemoteLogConfig = RemoteLogConfig(0, false),
    val trackingConfig: RemoteTrackingConfig = RemoteTrackingConfig(),
    val gifConfig: GifConfig = GifConfig(emptyMap()),
    val pushConfig: RemotePushConfig = RemotePushConfig(),
    val inAppConfig: RemoteInAppConfig = RemoteInAppConfig(true),
    val conditionEvaluatorKmmState: String = "blocked"
)

data class RemoteTrackingConfig(
    val identifiers: Set<String> = emptySet(),
    val blackListedEvents: Set<String> = emptySet(),
    val blackListedUserAttributes: Set<String> = emptySet(),
    val blockUniqueIdRegex: Set<String> = emptySet()
)

data class GifConfig(val blackListedOems: Map<String, Int>)

data class RemotePushConfig(val isLegacyPersistenceDisabled: Boolean = false)

data class RemoteInAppConfig(private val enabled: Boolean) {
    fun isEnabled() = enabled
}

enum class PrefState { ENABLED, DISABLED }

enum class StorageEncryptionState { NON_ENCRYPTED, ENCRYPTED }

data class AttributeKey(val name: String, val value: String) {
    val type: String get() = value
}

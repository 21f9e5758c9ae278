/*
 * Fetches the config through the repository. On success it parses the config into a RemoteConfig,
 * sets it on the instance, stores the raw body and the sync time, and then refreshes identity
 * handling and the remote logger. A failed fetch leaves the current config in place and returns
 * false. toRemoteConfig turns each state string into a boolean and each log level name into an
 * index.
 */
package config

import android.content.Context
import app.config.ConfigPayload
import app.core.ComponentProvider
import app.identity.UserIdentityHandler
import kotlinx.serialization.json.Json
import logs.RemoteLogSource
import model.GifConfig
import model.RemoteConfig
import model.RemoteInAppConfig
import model.RemoteTrackingConfig
import model.SdkInstance
import remote.RemoteLogConfig
import sdk.logging.RemoteLogManager
import sdk.network.core.NetworkSuccessResponse
import utils.TimeUtils

/** Fetches the instance's config from the backend and makes it the instance's remote config. */
internal class ConfigSyncer {

    private val tag = "Core_ConfigSyncer"

    /**
     * Returns true only when the fetch succeeded and every later step ran without throwing.
     */
    fun sync(context: Context, sdkInstance: SdkInstance): Boolean {
        val repository = ComponentProvider.getRepository(context, sdkInstance)
        val response = repository.fetchConfig()
        if (response !is NetworkSuccessResponse) {
            sdkInstance.logger.log(1) { "$tag sync() : config sync failed" }
            return false
        }
        val remoteConfig = toRemoteConfig(response.body)
        // When the new config turns logging off, the logger is disabled before the config is set
        // on the instance. setupLogger runs last.
        if (!remoteConfig.loggerMeta.isLoggingEnabled) RemoteLogManager.disableLogger(context, sdkInstance)
        sdkInstance.remoteConfig = remoteConfig
        // The raw response body is stored, not the parsed RemoteConfig.
        repository.storeConfig(response.body)
        repository.storeLastSyncTime(TimeUtils.currentMillis())
        // Runs after the new config is set on the instance, so a handler built on this instance
        // sees the new config.
        UserIdentityHandler(sdkInstance).onRemoteConfigUpdate(context)
        RemoteLogManager.setupLogger(context, sdkInstance, RemoteLogSource.REMOTE_CONFIG)
        return true
    }

    companion object {
        /**
         * ignoreUnknownKeys lets the config hold fields that ConfigPayload does not declare
         * without making decoding fail.
         */
        private val json = Json { ignoreUnknownKeys = true }
        /**
         * The list position is the numeric log level, from no_log at 0 up to verbose at 5.
         */
        private val logLevels = listOf("no_log", "error", "warn", "info", "debug", "verbose")

        /** Maps the backend's config (blank fields take their defaults) to the fields the SDK reads. */
        fun toRemoteConfig(config: String): RemoteConfig {
            // For example, an empty or whitespace-only body decodes the same as {}.
            val payload = json.decodeFromString(ConfigPayload.serializer(), config.ifBlank { "{}" })
            // Each state counts as enabled only when it equals "allowed". An unknown log level
            // name gives indexOf -1, which is clamped to 0; "warn" gives 2.
            return RemoteConfig(
                isAppEnabled = payload.appState == "allowed",
                eventBatchCount = payload.eventBatchCount,
                sessionInActiveDuration = payload.sessionInActiveDuration,
                loggerMeta = RemoteLogConfig(
                    logLevels.indexOf(payload.logLevel).coerceAtLeast(0),
                    payload.remoteLoggingState == "allowed"
                ),
                trackingConfig = RemoteTrackingConfig(
                    payload.userIdentifiers, payload.blackListedEvents,
                    payload.blackListedUserAttributes, payload.blockUniqueIdRegex
                ),
                gifConfig = GifConfig(payload.gifBlackListedOEMs),
                inAppConfig = RemoteInAppConfig(payload.inAppState == "allowed"),
                conditionEvaluatorKmmState = payload.conditionEvaluatorKmmState
            )
        }
    }
}

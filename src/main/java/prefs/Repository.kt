/*
 * Reads and writes an SDK instance's preferences, stored as JSON strings, longs or string sets. It
 * sends config, report-add, delete-user and log requests through RequestSender. It clears the
 * user's data through EventRouter. Preferences are looked up through ComponentProvider each time
 * they are used, so they always follow the instance's current storage.
 */
package prefs

import api.RequestSender
import app.core.ComponentProvider
import app.core.mapper.RemoteConfigFactory
import app.storage.EventRouter
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json
import logs.DebuggerLogConfig
import logs.LogEntry
import model.SdkInstance
import org.json.JSONArray
import org.json.JSONObject
import sdk.network.core.NetworkResponse
import sdk.network.model.RemoteLogsRequest
import sdk.network.model.ReportAddRequest

/**
 * The instance's data: its preferences (identifiers, unique id, sent screen names, sync time, log
 * settings), its local rows through [eventRouter] and the backend through [requestSender].
 */
class Repository(
    private val requestSender: RequestSender,
    val eventRouter: EventRouter,
    private val sdkInstance: SdkInstance
) {
    private val context get() = eventRouter.context
    /**
     * This is a getter and not a stored field, so each access asks ComponentProvider again for the
     * instance's Storage.
     */
    private val preferences get() = ComponentProvider.getStorage(context, sdkInstance).dataAccessor.preference
    private val mapSerializer = MapSerializer(String.serializer(), String.serializer())

    /**
     * Returns null when the key is absent. A stored string that is not a JSON object of string
     * values makes decodeFromString throw.
     */
    private fun readMap(key: String): Map<String, String>? =
        preferences.getString(key, null)?.let { Json.decodeFromString(mapSerializer, it) }

    fun getIdentifiers(): Map<String, String>? = readMap("core_identifiers")
    fun storeIdentifiers(identifiers: Map<String, String>) =
        preferences.putString("core_identifiers", Json.encodeToString(mapSerializer, identifiers))

    fun getPreviousIdentifiers(): Map<String, String>? = readMap("core_previous_identifiers")
    fun storePreviousIdentifiers(identifiers: Map<String, String>) =
        preferences.putString("core_previous_identifiers", Json.encodeToString(mapSerializer, identifiers))

    fun getUserUniqueId(): String? = preferences.getString("user_unique_id", null)
    fun storeUserUniqueId(uniqueId: String) = preferences.putString("user_unique_id", uniqueId)

    /**
     * Returns null both when nothing is stored and when an empty set is stored, so callers cannot
     * tell the two apart.
     */
    fun getSentScreenNames(): Set<String>? = preferences.getStringSet("sent_screen_names", emptySet()).ifEmpty { null }
    fun storeSentScreenNames(names: Set<String>) = preferences.putStringSet("sent_screen_names", names)

    /**
     * Returns 0 until the first sync time is stored.
     */
    fun getLastSyncTime(): Long = preferences.getLong("last_config_sync_time", 0)
    fun storeLastSyncTime(time: Long) = preferences.putLong("last_config_sync_time", time)

    fun getLastBackgroundTime(): Long = preferences.getLong("last_background_time", 0)
    fun storeLastBackgroundTime(time: Long) = preferences.putLong("last_background_time", time)

    fun getConfig(): String? = preferences.getString("remote_config", null)
    fun storeConfig(config: String) = preferences.putString("remote_config", config)

    /**
     * With nothing stored, the JSON is "{}", and the result is level 0, logging disabled and
     * expiry 0.
     */
    fun getDebuggerLogsConfig(): DebuggerLogConfig {
        val json = JSONObject(preferences.getString("debugger_log_config", null) ?: "{}")
        return DebuggerLogConfig(json.optInt("level"), json.optBoolean("enabled"), json.optLong("expiry"))
    }

    /**
     * The keys must match the ones getDebuggerLogsConfig reads: "level", "enabled" and "expiry".
     */
    fun storeDebuggerLogsConfig(config: DebuggerLogConfig) = preferences.putString(
        "debugger_log_config",
        JSONObject().put("level", config.logLevel).put("enabled", config.isLoggingEnabled())
            .put("expiry", config.timeToEnable()).toString()
    )

    fun removeRemoteLogsConfig() = preferences.remove("debugger_log_config")

    /** Forgets the user: identifiers, unique id and the user's rows. */
    fun clearUserData() {
        // Sent screen names, sync and background times, the config and the log settings all stay.
        listOf("core_identifiers", "core_previous_identifiers", "user_unique_id").forEach { preferences.remove(it) }
        eventRouter.clearUserData()
    }

    fun fetchConfig(): NetworkResponse = requestSender.execute({ configRequest(eventRouter.deviceId) }, sdkInstance)

    internal fun reportAdd(request: ReportAddRequest): NetworkResponse =
        requestSender.execute({ reportAddRequest(request) }, sdkInstance)

    fun deleteUser(): NetworkResponse =
        requestSender.execute({ deleteUserRequest(eventRouter.deviceId) }, sdkInstance)

    /** Sends a batch of remote log entries to the backend. */
    fun updateLogs(logs: List<LogEntry>) {
        // The entries are serialized to a JSON string and parsed back, because RemoteLogsRequest
        // takes JSONObjects.
        val entries = JSONArray(Json.encodeToString(ListSerializer(LogEntry.serializer()), logs))
        val request = RemoteLogsRequest(
            RemoteConfigFactory.getBaseRequest(context, sdkInstance),
            List(entries.length()) { entries.getJSONObject(it) },
            null
        )
        // Unlike the other request methods, this one does not give the response back to its
        // caller.
        requestSender.execute({ remoteLogsRequest(request) }, sdkInstance)
    }
}

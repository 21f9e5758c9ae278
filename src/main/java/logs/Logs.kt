/*
 * Types for remote logging: key/value data, the debugger's log setting, log sources, and the
 * serializable entries sent to the backend.
 */
package logs

import kotlinx.serialization.Serializable

@Serializable
data class LogData(val key: String, val value: String)

/** The SDK debugger's remote-log setting; [timeToEnable] -1 means it never expires. */
class DebuggerLogConfig(
    val logLevel: Int,
    private val isLoggingEnabled: Boolean,
    private val timeToEnable: Long
) {
    /**
     * These are methods because the properties are private; Repository stores them under "enabled"
     * and "expiry".
     */
    fun isLoggingEnabled() = isLoggingEnabled
    fun timeToEnable() = timeToEnable
}

enum class RemoteLogSource { SDK_DEBUGGER, REMOTE_CONFIG }

@Serializable
data class LogEntry(val level: String, val time: String, val data: LogEntryData)

/**
 * Repository.updateLogs encodes these entries through their generated serializers into the request
 * body.
 */
@Serializable
data class LogEntryData(val message: String, val logData: List<LogData>, val stackTrace: String)

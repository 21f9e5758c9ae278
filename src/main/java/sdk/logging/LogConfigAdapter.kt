/*
 * Prints logs to the console under the limits of a LogConfig, formatting them the same way as the
 * console adapter.
 */
package sdk.logging

import config.LogConfig
import logs.LogData
import debug.DebugLogSettings

/**
 * Log adapter that handles configurable logging.
 */
internal class LogConfigAdapter(private val logConfig: LogConfig) : LogAdapter {

    override fun log(
        level: Int,
        tag: String,
        subTag: String,
        message: String,
        logData: List<LogData>,
        throwable: Throwable?
    ) {
        try {
            val logMessage =
                LogUtils.appendLogData(data = logData, message = message)
            LogUtils.printLog(
                level = level,
                tag = tag,
                subTag = subTag,
                message = logMessage,
                throwable = throwable
            )
        } catch (_: Throwable) {
        }
    }

    override fun isEnabled(level: Int): Boolean {
        // All three conditions must hold: the config or debug logs are enabled, the level is
        // within logConfig.logLevel, and console logging is on. With logLevel 3, a level-4 log is
        // dropped even while debug logs are on.
        return (logConfig.isEnabled || DebugLogSettings.isDebugLogsEnabled()) &&
                logConfig.logLevel >= level &&
                DebugLogSettings.isConsoleLoggingEnabled()
    }
}

/*
 * Formats each log by appending its LogData pairs to the message, then prints it. It is active
 * only while console logging is on and either debug logs or debug mode is enabled.
 */
package sdk.logging

import debug.DebugLogSettings
import logs.LogData

/**
 * Responsible for printing the logs to device console.
 */
internal class ConsoleLogAdapter : LogAdapter {

    override fun log(
        level: Int,
        tag: String,
        subTag: String,
        message: String,
        logData: List<LogData>,
        throwable: Throwable?
    ) {
        // Any failure while formatting or printing is swallowed, so logging never throws into the
        // caller.
        try {
            val logMessage = LogUtils.appendLogData(data = logData, message = message)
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
        // The level plays no part, so every level passes this check.
        return (DebugLogSettings.isDebugLogsEnabled() || DebugLogSettings.isDebugModeEnabled()) &&
                DebugLogSettings.isConsoleLoggingEnabled()
    }
}

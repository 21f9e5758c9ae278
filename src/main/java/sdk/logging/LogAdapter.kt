/*
 * Lets an app receive the SDK's log lines. LogLevelNames names the levels one to five.
 */
package sdk.logging

import logs.LogData

interface LogAdapter {
    fun log(
        level: Int,
        tag: String,
        subTag: String,
        message: String,
        logData: List<LogData>,
        throwable: Throwable?
    )

    fun isEnabled(level: Int): Boolean
}

internal object LogLevelNames {
    val names = mapOf(1 to "error", 2 to "warn", 3 to "info", 4 to "debug", 5 to "verbose")
}

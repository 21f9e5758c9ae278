package debug

/** Process-wide switches for the SDK's console logs, set by the app while debugging. */
object DebugLogSettings {
    @Volatile var debugLogsEnabled = false
    @Volatile var debugModeEnabled = false
    @Volatile var consoleLoggingEnabled = true

    fun isDebugLogsEnabled() = debugLogsEnabled
    fun isDebugModeEnabled() = debugModeEnabled
    fun isConsoleLoggingEnabled() = consoleLoggingEnabled
}

package sdk.logging

import logs.LogData
import java.util.concurrent.CopyOnWriteArraySet

/**
 * The intermediate class responsible for dispatching the log level, tag, message, throwable to all
 * global log adapters like [ConsoleLogAdapter], [ContextRemoteLogAdapter]. The Logger companion
 * delegates its global logging to the LogDispatcher.
 */
internal class LogDispatcher {
    /**
     * A set, so adding an equal adapter twice has no effect; copied on write, so an adapter can be
     * added while another thread logs.
     */
    private val logAdapters = CopyOnWriteArraySet<LogAdapter>()

    fun addAdapter(logAdapter: LogAdapter) {
        try {
            logAdapters.add(logAdapter)
        } catch (_: Throwable) {
        }
    }

    /**
     * message and logData are evaluated once per enabled adapter, so an expensive lambda may run
     * several times. It never runs if no adapter is enabled.
     */
    fun log(
        level: Int,
        throwable: Throwable?,
        logData: () -> List<LogData>,
        message: () -> String
    ) {
        // Exceptions from adapters are swallowed, and the first failure stops the remaining
        // adapters.
        try {
            logAdapters.forEach { logAdapter ->
                if (logAdapter.isEnabled(level)) {
                    logAdapter.log(
                        level = level,
                        tag = "MoEngage",
                        subTag = "",
                        message = message(),
                        logData = logData(),
                        throwable = throwable
                    )
                }
            }
        } catch (_: Throwable) {
        }
    }
}

package sdk.logging

import java.util.Collections
import logs.LogData

/**
 * The basic Logger class which dispatches the logs to its LogAdapters like
 * [InstanceRemoteLogAdapter]; the companion dispatches to the global [LogDispatcher].
 * To create a new Logger object create object using the [createLogger] function.
 */
class Logger private constructor(
    private val tag: String,
    private val subTag: String,
    private val adapters: Set<LogAdapter>
) {

    /**
     * Insertion order is kept. Iteration is wrapped in synchronized on the same set, as
     * Collections.synchronizedSet requires for safe traversal.
     */
    private val synchronizedAdapters: MutableSet<LogAdapter> =
        Collections.synchronizedSet(LinkedHashSet())

    init {
        synchronizedAdapters.addAll(adapters)
    }

    fun addAdapter(adapter: LogAdapter) {
        try {
            synchronizedAdapters.add(adapter)
        } catch (_: Throwable) {
        }
    }

    /**
     * Dispatches the log [message] at level [level] for associated tag and sub tag to all the log
     * adapters.
     */
    fun dispatch(
        level: Int = 5,
        throwable: Throwable? = null,
        logData: () -> List<LogData> = { emptyList() },
        message: () -> String
    ) {
        try {
            synchronized(synchronizedAdapters) {
                synchronizedAdapters.forEach { logAdapter ->
                    if (logAdapter.isEnabled(level)) {
                        // Adapter calls run while the set lock is held, so a slow adapter blocks
                        // other dispatches and additions on this logger.
                        logAdapter.log(
                            level = level,
                            tag = tag,
                            subTag = subTag,
                            message = message(),
                            logData = logData(),
                            throwable = throwable
                        )
                    }
                }
            }
        } catch (_: Throwable) {
        }
    }

    /** Logs through [dispatch]; the form the SDK's classes call. */
    fun log(
        level: Int = 5,
        throwable: Throwable? = null,
        payload: () -> List<LogData> = { emptyList() },
        message: () -> String
    ) = dispatch(level, throwable, payload, message)

    fun log(level: LogLevel, throwable: Throwable? = null, message: () -> String) =
        dispatch(level.level, throwable, message = message)

    enum class LogLevel(val level: Int) { ERROR(1), WARN(2), INFO(3), DEBUG(4), VERBOSE(5) }

    companion object {

        /**
         * The console adapter is always present in the global dispatcher.
         */
        private val globalRegistry = LogDispatcher().apply {
            addAdapter(ConsoleLogAdapter())
        }

        /**
         * Adds [logAdapter] to the global dispatcher used for logs without an associated instance.
         */
        fun addAdapter(logAdapter: LogAdapter) {
            globalRegistry.addAdapter(logAdapter)
        }

        @JvmStatic
        fun log(
            level: Int,
            throwable: Throwable? = null,
            message: () -> String
        ) {
            // Companion log calls go only to the global dispatcher, never to instance adapters.
            dispatch(level, throwable, message = message)
        }

        @JvmStatic
        fun log(message: () -> String) {
            dispatch(message = message)
        }

        fun print(level: Int = 5, throwable: Throwable? = null, message: () -> String) =
            dispatch(level, throwable, message = message)

        /**
         * This function initializes a Logger which would be connected to all the LogAdapters.
         */
        fun createLogger(tag: String, subTag: String, adapters: Set<LogAdapter>): Logger {
            return Logger(tag, subTag, adapters)
        }

        /**
         * Dispatches the log message at [level] to all the adapters added to the registry.
         */
        fun dispatch(
            level: Int = 5,
            throwable: Throwable? = null,
            logData: () -> List<LogData> = { emptyList() },
            message: () -> String
        ) {
            globalRegistry.log(level, throwable, logData, message)
        }
    }
}

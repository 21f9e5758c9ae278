/*
 * Log levels, and a logger interface that takes a lazily built message.
 */
package api

enum class LogLevel { VERBOSE, DEBUG, INFO, WARN, ERROR }

interface SdkLogger {
    fun log(logLevel: LogLevel, throwable: Throwable?, message: () -> String)
}

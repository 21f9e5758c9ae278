/*
 * Maps each public LogLevel to the numeric level the instance logger uses, from VERBOSE as 5 down
 * to ERROR as 1, and dispatches on sdkInstance.logger. The message lambda is passed on
 * unevaluated, so Logger.dispatch builds the message only for adapters whose isEnabled accepts the
 * level.
 */
package sdk.logging

import model.SdkInstance
import api.LogLevel
import api.SdkLogger

internal class SdkLevelLogger(private val sdkInstance: SdkInstance) : SdkLogger {
    override fun log(logLevel: LogLevel, throwable: Throwable?, message: () -> String) {
        when (logLevel) {
            LogLevel.VERBOSE -> {
                sdkInstance.logger.dispatch(
                    level = 5,
                    throwable = throwable,
                    message = message
                )
            }
            LogLevel.DEBUG -> {
                sdkInstance.logger.dispatch(
                    level = 4,
                    throwable = throwable,
                    message = message
                )
            }
            LogLevel.INFO -> {
                sdkInstance.logger.dispatch(
                    level = 3,
                    throwable = throwable,
                    message = message
                )
            }
            LogLevel.WARN -> {
                sdkInstance.logger.dispatch(
                    level = 2,
                    throwable = throwable,
                    message = message
                )
            }
            // Level 1 is the only level at which the console printer passes the throwable on to
            // Log.e; the remote buffer records stack traces at every level.
            LogLevel.ERROR -> {
                sdkInstance.logger.dispatch(
                    level = 1,
                    throwable = throwable,
                    message = message
                )
            }
        }
    }
}

package sdk.logging

import android.util.Log
import app.core.SdkInstanceRegistry
import logs.DebuggerLogConfig
import logs.LogData
import kotlinx.serialization.SerializationException
import kotlinx.serialization.SerializationStrategy
import kotlinx.serialization.json.Json
import remote.RemoteLogConfig
import java.io.PrintWriter
import java.io.StringWriter
import java.net.UnknownHostException

internal object LogUtils {

    private val json = Json {
        encodeDefaults = true
        ignoreUnknownKeys = true
    }

    /**
     * Prints the [message] to the console logger at the level [level]
     */
    fun printLog(level: Int, tag: String, subTag: String, message: String, throwable: Throwable?) {
        val logMessage = if (subTag.isNotBlank()) {
            "$subTag $message"
        } else {
            message
        }
        // Checks the original message, not the subTag-prefixed text, so a blank message prints
        // nothing even with a subTag. Levels outside 1..5 also print nothing.
        if (message.isBlank()) {
            return

        }
        when (level) {
            1 -> {
                if (throwable != null) {
                    // Only level 1 passes the throwable to Log; at other levels it is dropped from
                    // console output.
                    Log.e(tag, logMessage, throwable)
                } else {
                    Log.e(tag, logMessage)
                }
            }

            2 -> {
                Log.w(tag, logMessage)
            }

            3 -> {
                Log.i(tag, logMessage)
            }

            4 -> {
                printLongLog(Log.DEBUG, tag, logMessage)
            }

            5 -> {
                printLongLog(Log.VERBOSE, tag, logMessage)
            }
        }
    }

    /**
     * Prints [message] in chunks of at most 4000 characters.
     */
    private fun printLongLog(level: Int, tag: String, message: String) {
        var text = message
        // Splits long text into 4000-character chunks. Example: 9000 characters print as 4000,
        // 4000 and 1000.
        while (text.length > 4000) {
            val str = text.substring(0, 4000)
            Log.println(level, tag, str)
            text = text.substring(4000)
        }
        Log.println(level, tag, text)
    }

    /**
     * Checks if a particular [logLevel] is enabled for a [logConfig].
     */
    fun isLogEnabled(logConfig: RemoteLogConfig, logLevel: Int): Boolean {
        // Enabled when the configured level is at least the requested one. Example: remoteLogLevel
        // 3 allows levels 1 through 3.
        return logConfig.isLoggingEnabled && logConfig.remoteLogLevel >= logLevel
    }

    /**
     * Checks if logging is enabled for a [debuggerLogConfig] and its enable time is after [time].
     */
    fun isDebuggerLogEnabledAt(debuggerLogConfig: DebuggerLogConfig, time: Long): Boolean {
        // Requires the enable time to be strictly after time; an enable time of -1 therefore fails
        // for any non-negative time.
        return debuggerLogConfig.isLoggingEnabled() && debuggerLogConfig.timeToEnable() > time
    }

    /**
     * Checks if logging is enabled for any of the available SDK instance.
     */
    fun isAnyLogEnabled(): Boolean {
        return SdkInstanceRegistry.getInstances().values.any { sdkInstance ->
            sdkInstance.config.logConfig.isEnabled
        }
    }

    /**
     * Extracts the stack trace along with the error message from the throwable.
     * Returns an empty string if the throwable or any of its causes is an
     * [UnknownHostException].
     *
     * @param throwable the Throwable object for which the stack trace has to extracted.
     * @return extracted Stack Trace String
     */
    fun getStackTraceString(throwable: Throwable?): String {
        var stackTraceStr = ""
        if (throwable != null) {
            // Walks the whole cause chain; an UnknownHostException anywhere suppresses the whole
            // trace.
            var cause: Throwable? = throwable
            while (cause != null) {
                if (cause is UnknownHostException) {
                    return stackTraceStr
                }
                cause = cause.cause
            }
            val result = StringWriter()
            val printWriter = PrintWriter(result)
            throwable.printStackTrace(printWriter)
            printWriter.flush()
            stackTraceStr = result.toString()
        }
        return stackTraceStr
    }

    /**
     * Appends the key and value of each [LogData] to the [message].
     */
    fun appendLogData(data: List<LogData>, message: String): String {
        var logMessage = message
        data.forEach { logData ->
            logMessage += "{ ${logData.key}: ${logData.value}} "
        }
        return logMessage
    }

    /**
     * Serializes [data] with [serializer], falling back to its string form on failure.
     */
    internal fun <T : Any?> serializeData(
        serializer: SerializationStrategy<T>,
        data: T
    ) = try {
        json.encodeToString(serializer, data)
    } catch (e: SerializationException) {
        Logger.dispatch(1, e) {
            "Core__LogUtil getSerializedEncodedData():"
        }
        data.toString()
    }
}

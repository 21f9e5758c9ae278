package sdk.logging

import android.content.Context
import app.core.ComponentProvider
import app.core.SdkInstanceRegistry
import model.SdkInstance
import logs.LogData

/**
 * Logger responsible for shipping logs remotely based on the instance logging configuration.
 */
internal class ContextRemoteLogAdapter(private val context: Context) : LogAdapter {

    override fun log(
        level: Int,
        tag: String,
        subTag: String,
        message: String,
        logData: List<LogData>,
        throwable: Throwable?
    ) {
        try {
            // Fans one global log out to every registered instance, filtered by each instance's
            // remote level.
            SdkInstanceRegistry.getInstances().values.forEach { sdkInstance ->
                if (isLoggable(sdkInstance, level)) {
                    ComponentProvider.getRemoteLogBuffer(context, sdkInstance)
                        .log(level, message, logData, throwable)
                }
            }
        } catch (_: Throwable) {
        }
    }

    /**
     * Always true; filtering happens per instance in log().
     */
    override fun isEnabled(level: Int): Boolean {
        return true
    }

    /**
     * Checks if a particular [logLevel] is enabled for a [sdkInstance] based on its current
     * remote logging config.
     */
    private fun isLoggable(sdkInstance: SdkInstance, logLevel: Int) =
        LogUtils.isLogEnabled(sdkInstance.remoteConfig.loggerMeta, logLevel)
}

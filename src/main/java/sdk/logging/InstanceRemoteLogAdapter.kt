/*
 * Hands one SDK instance's logs to that instance's remote log buffer, gated by the instance's
 * remote logger config.
 */
package sdk.logging

import android.content.Context
import app.core.ComponentProvider
import model.SdkInstance
import logs.LogData

/**
 * Logger responsible for shipping logs remotely for debugging purposes.
 */
class InstanceRemoteLogAdapter(
    private val context: Context,
    private val sdkInstance: SdkInstance
) : LogAdapter {

    override fun log(
        level: Int,
        tag: String,
        subTag: String,
        message: String,
        logData: List<LogData>,
        throwable: Throwable?
    ) {
        ComponentProvider.getRemoteLogBuffer(context, sdkInstance)
            .log(level, message, logData, throwable)
    }

    override fun isEnabled(level: Int): Boolean {
        // Passes only while remote logging is on and the level is within the configured one; for
        // example, remote level 3 accepts levels 1 to 3 and drops 4 and 5.
        return LogUtils.isLogEnabled(sdkInstance.remoteConfig.loggerMeta, level)
    }
}

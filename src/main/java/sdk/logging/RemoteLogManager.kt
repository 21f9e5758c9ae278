/*
 * Turns remote logging on and off for each SDK instance. setupLogger queues work on the instance's
 * task handler and, under one lock, enables logging from either the SDK debugger config or the
 * remote config. Both paths attach the remote adapters once and update the stored or in-memory
 * logger config. disableLogger flushes pending logs, then removes the stored config and zeroes the
 * logger meta, while initialize flushes buffered logs for every instance that has remote logging
 * on.
 */
package sdk.logging

import state.AppStateRegistry
import android.content.Context
import app.core.ComponentProvider
import app.core.SdkInstanceRegistry
import listener.ModuleInitializer
import model.SdkInstance
import logs.DebuggerLogConfig
import logs.RemoteLogSource
import remote.RemoteLogConfig
import utils.TimeUtils

/**
 * Manager responsible for remote logging related components like [ContextRemoteLogAdapter] and
 * [InstanceRemoteLogAdapter].
 */
object RemoteLogManager : ModuleInitializer {

    /**
     * Serializes setup work, so isLoggerSetup and remoteAdapterInstances are read and written by
     * one thread at a time.
     */
    private val lock = Any()

    /**
     * Set once the global ContextRemoteLogAdapter has been added, so it is added at most once
     * across all instances.
     */
    private var isLoggerSetup = false

    /**
     * A key being present means that instance already has its InstanceRemoteLogAdapter; the value
     * is only ever true.
     */
    private var remoteAdapterInstances = mutableMapOf<SdkInstance, Boolean>()

    override fun initialize(context: Context) {
        SdkInstanceRegistry.getInstances().values.forEach { sdkInstance ->
            val loggerMeta = sdkInstance.remoteConfig.loggerMeta
            if (loggerMeta.isLoggingEnabled) {
                // Flush the current remote logs of the instance.
                sdkInstance.taskHandler.submit {
                    // Runs on the instance's task handler rather than on the calling thread.
                    ComponentProvider.getRemoteLogBuffer(context, sdkInstance).flushBuffer()
                }
            }
        }
    }

    /**
     * Enables the logger for given [sdkInstance] for [remoteLogSource].
     */
    fun setupLogger(context: Context, sdkInstance: SdkInstance, remoteLogSource: RemoteLogSource) {
        sdkInstance.taskHandler.addTaskToQueue {
            try {
                synchronized(lock) {
                    sdkInstance.logger.dispatch {
                        "Core__RemoteLogManager setupLogger() : $remoteLogSource"
                    }
                    when (remoteLogSource) {
                        RemoteLogSource.SDK_DEBUGGER -> {
                            setupSDKDebuggerLogger(context, sdkInstance)
                        }

                        RemoteLogSource.REMOTE_CONFIG -> {
                            setupRemoteConfigLogger(context, sdkInstance)
                        }
                    }
                }
            } catch (throwable: Throwable) {
                // Failures in either path are logged at level 1 and not rethrown.
                sdkInstance.logger.dispatch(1, throwable) {
                    "Core__RemoteLogManager setupLogger() : "
                }
            }
        }
    }

    /**
     * Disables the remote logger for the current SDK instance.
     */
    fun disableLogger(context: Context, sdkInstance: SdkInstance) {
        sdkInstance.logger.dispatch { "Core__RemoteLogManager disableLogger() : disabling remote logging" }
        val loggerMeta = sdkInstance.remoteConfig.loggerMeta
        if (loggerMeta.isLoggingEnabled.not()) {
            sdkInstance.logger.dispatch(2) { "Core__RemoteLogManager disableLogger() : logs already disabled" }
            return
        }
        val remoteLogBuffer = ComponentProvider.getRemoteLogBuffer(context, sdkInstance)
        // Flushed before the config is cleared, so entries already buffered are still queued for
        // writing.
        remoteLogBuffer.flushBuffer()
        val repository = ComponentProvider.getRepository(context, sdkInstance)
        repository.removeRemoteLogsConfig()
        // Level 0 with logging off makes LogUtils.isLogEnabled false for every level, so the
        // remote adapters stay attached but stop passing logs.
        sdkInstance.configureLoggerMeta(sdkInstance.remoteConfig.copy(loggerMeta = RemoteLogConfig(0, false)))
    }

    /**
     * Adds the InstanceRemoteLogAdapter and the ContextRemoteLogAdapter to loggers if not already
     * present.
     */
    private fun addRemoteAdaptersIfRequired(context: Context, sdkInstance: SdkInstance) {
        sdkInstance.logger.dispatch {
            "Core__RemoteLogManager addRemoteAdaptersIfRequired() : "
        }
        if (!isLoggerSetup) {
            sdkInstance.logger.dispatch {
                "Core__RemoteLogManager addRemoteAdaptersIfRequired() : initialising global remote logging"
            }
            AppStateRegistry.registerListener(this)
            Logger.addAdapter(ContextRemoteLogAdapter(context))
            isLoggerSetup = true
        }
        if (remoteAdapterInstances[sdkInstance] == null) {
            sdkInstance.logger.dispatch {
                "Core__RemoteLogManager addRemoteAdaptersIfRequired() : adding instance remote log adapters"
            }
            sdkInstance.logger.addAdapter(InstanceRemoteLogAdapter(context, sdkInstance))
            remoteAdapterInstances[sdkInstance] = true
        }
    }

    /**
     * Method called when logging is enabled remotely via. SDK debugger config.
     */
    private fun setupSDKDebuggerLogger(context: Context, sdkInstance: SdkInstance) {
        sdkInstance.logger.dispatch {
            "Core__RemoteLogManager setupSDKDebuggerLogger() : "
        }
        val debuggerConfig = ComponentProvider.getRepository(context, sdkInstance)
            .getDebuggerLogsConfig()
        // Stops when the debugger config is off or its enable time has passed, and -1 never counts
        // as passed. For example, a timeToEnable one second before now returns here, while -1
        // continues.
        if (debuggerConfig.isLoggingEnabled().not() ||
            (debuggerConfig.timeToEnable() <= TimeUtils.getCurrentMillis() && debuggerConfig.timeToEnable() != -1L)
        ) {
            return
        }
        addRemoteAdaptersIfRequired(context, sdkInstance)
        // The adapters are attached before the level is applied, and the level comes from the
        // debugger config.
        sdkInstance.configureLoggerMeta(
            sdkInstance.remoteConfig.copy(
                loggerMeta = RemoteLogConfig(debuggerConfig.logLevel, true)
            )
        )
    }

    /**
     * Method called when logging is enabled remotely via. remote config.
     */
    private fun setupRemoteConfigLogger(context: Context, sdkInstance: SdkInstance) {
        sdkInstance.logger.dispatch {
            "Core__RemoteLogManager setupRemoteConfigLogger() : "
        }
        val loggerMeta = sdkInstance.remoteConfig.loggerMeta
        // An instance that already holds its adapter is skipped, so repeated calls do not rewrite
        // the stored debugger config.
        if (loggerMeta.isLoggingEnabled.not() || remoteAdapterInstances[sdkInstance] != null) {
            return
        }
        addRemoteAdaptersIfRequired(context, sdkInstance)
        // A time of -1 lets setupSDKDebuggerLogger later accept this config without it ever
        // expiring.
        val debuggerConfig = DebuggerLogConfig(loggerMeta.remoteLogLevel, true, -1)
        ComponentProvider.getRepository(context, sdkInstance)
            .storeDebuggerLogsConfig(debuggerConfig)
    }
}

/*
 * Fetches the FCM token and passes it to every SDK instance that has FCM enabled, retrying when
 * the fetch fails. registerForPush asks FirebaseMessaging for the token, and its completion
 * callback either forwards a non-blank token or schedules a retry. Retries run on a lazily built
 * single-thread scheduled executor, which shutdownRetryExecutor stops when the app goes to the
 * background. processPushToken strips the ID prefix, notifies the token listeners, and then
 * submits the token to each enabled instance's controller.
 */
package fcm

import android.content.Context
import app.core.SdkInstanceRegistry as InstanceRegistry
import com.google.android.gms.tasks.Task
import com.google.firebase.messaging.FirebaseMessaging
import executor.ThreadPoolType
import executor.newThreadFactory
import global.RuntimeInfo
import model.SdkInstance
import pushbase.notification.getMaxDelayFromInstances as calculateMaxDelay
import pushbase.notification.notifyTokenAvailable
import model.PushServiceType as PushService
import sdk.logging.Logger
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

internal object TokenRegistrationHandler {
    private val TAG: String = "FCM_8.0.0_TokenRegistrationHandler"
    /**
     * Stays null until the first retry. shutdownNow discards retries that are still waiting, and
     * the next scheduled retry builds a fresh executor.
     */
    private var retryExecutor: ScheduledExecutorService? = null

    fun shutdownRetryExecutor(context: Context) {
        try {
            Logger.print {
                "$TAG onAppBackground() : "
            }
            if (retryExecutor == null) return
            if (retryExecutor?.isShutdown != true) {
                retryExecutor?.shutdownNow()
            }
        } catch (t: Throwable) {
            Logger.print(1, t) {
                "$TAG onAppBackground() : "
            }
        }
    }

    fun registerForPush(context: Context) {
        try {
            Logger.print {
                "$TAG registerForPush() : Will try to register for push"
            }

            // If no instance has FCM enabled, no token is requested and no retry is scheduled.
            if (!InstanceRegistry.instances().hasPushEnabledInstance()) {
                return
            }

            // The listener runs asynchronously once Firebase finishes, so registerForPush returns
            // before the token is known.
            FirebaseMessaging.getInstance()
                .token
                .addOnCompleteListener { task: Task<String> ->
                    onTokenTaskComplete(context, task)
                }
        } catch (e: Throwable) {
            Logger.print(1, e) {
                "$TAG registerForPush() : "
            }
        }
    }

    private fun onTokenTaskComplete(context: Context, task: Task<String>) {
        try {
            processTokenRegistrationResult(task, context)
        } catch (e: Throwable) {
            Logger.print(1, e) {
                "$TAG registerForPush() : "
            }
            // Any exception while handling the result, for example one thrown while forwarding the
            // token, schedules another attempt.
            scheduleTokenRegistrationRetry(context)
        }
    }

    private fun processTokenRegistrationResult(task: Task<String>, context: Context) {
        if (!task.isSuccessful) {
            Logger.print(1, task.exception) {
                "$TAG processTokenRegistrationResult() : Task<InstanceIdResult> failed. "
            }
            scheduleTokenRegistrationRetry(context)
            return
        }

        val token = task.result
        // A null or blank token is treated as a failure and retried instead of being forwarded.
        if (token == null || token.isBlank()) {
            scheduleTokenRegistrationRetry(context)
            return
        }

        processPushToken(context, token)
    }

    /**
     * Returns true as soon as one instance has FCM enabled; an empty registry gives false.
     */
    private fun Map<String, SdkInstance>.hasPushEnabledInstance(): Boolean {
        values.forEach {
            if (it.config.pushConfig.fcmConfig.isEnabled) return true
        }
        return false
    }

    private fun scheduleTokenRegistrationRetry(
        context: Context
    ) {
        if(RuntimeInfo.isAvailable().not()) return
        Logger.print {
            "$TAG scheduleTokenRegistrationRetry() : "
        }
        // A new executor is built on first use, or after shutdownRetryExecutor has stopped the
        // previous one.
        if (retryExecutor == null || retryExecutor?.isShutdown == true) {
            // Executor is built for the pool type; only the scheduled pool is used here.
            val poolType = ThreadPoolType.SCHEDULED_POOL
            val threadFactory = newThreadFactory("Firebase-Token-Reg")
            retryExecutor = when (poolType) {
                ThreadPoolType.UNRESTRICTED_POOL_SIZE -> Executors.newCachedThreadPool(threadFactory)
                ThreadPoolType.RESTRICTED_POOL_SIZE -> Executors.newFixedThreadPool(1, threadFactory)
                ThreadPoolType.SCHEDULED_POOL -> Executors.newScheduledThreadPool(1, threadFactory)
            } as ScheduledExecutorService
        }
        val tokenRegistrationTask: Runnable = Runnable { retryRegistration(context) }
        // The delay is in seconds and is taken from calculateMaxDelay over all registered
        // instances.
        retryExecutor?.schedule(tokenRegistrationTask, calculateMaxDelay(InstanceRegistry.instances()), TimeUnit.SECONDS)

    }

    private fun retryRegistration(context: Context) {
        Logger.print {
            "$TAG run() : Will attempt to register for token"
        }
        // A retry repeats the whole flow, including the enabled-instance check, so each failure
        // schedules another attempt until a token arrives or no instance needs one.
        registerForPush(context)
    }

    fun processPushToken(context: Context, pushToken: String) {
        Logger.print {
            "$TAG processPushToken() : Token: $pushToken"
        }
        // Strip the "|ID|" prefix from the token
        val token = stripIdPrefix(pushToken)
        notifyTokenAvailable(token, PushService.FCM, FcmCache.tokenListeners)
        InstanceRegistry.instances().processInstancesForToken(context, token)
    }

    private fun Map<String, SdkInstance>.processInstancesForToken(
        context: Context,
        token: String
    ) {
        values.forEach {
            sdkInstance ->
            if(sdkInstance.config.pushConfig.fcmConfig.isEnabled.not()) return@forEach
                ControllerCache.getController(
                    sdkInstance
                ).submitToken(
                    context,
                    token,
                    "MoE"
                )
        }
    }
}

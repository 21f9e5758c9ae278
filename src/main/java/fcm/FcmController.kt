package fcm

import android.content.Context
import androidx.annotation.WorkerThread
import analytics.AnalyticsTracker
import app.core.ComponentProvider
import model.PushServiceType
import model.SdkInstance
import properties.EventProperties

/**
 * Controller that processes FCM push tokens for an SDK instance.
 * <p>
 * The token is saved and a registration event is tracked only if it differs
 * from the stored token.
 * </p>
 */
internal class FcmController(private val sdk: SdkInstance) {

    private val logTag = "FCM_8.0.0_FcmController"

    /**
     * Lock guarding the read and update of the stored token.
     */
    private val lock = Any()

    /**
     * Submits the token for processing on the SDK's task handler.
     *
     * @param [token] the push token.
     * @param [registeredBy] who registered the token.
     */
    fun submitToken(context: Context, token: String, registeredBy: String) {
        sdk.taskHandler.execute {
            processPendingToken(context, this, token, registeredBy)
        }
    }

    private companion object {

        /**
         * Processes the token if push is enabled and token registration is allowed.
         *
         * @param [token] the token to be processed.
         * @param [registeredBy] who registered the token.
         */
        @WorkerThread
        private fun processPendingToken(
            context: Context,
            controller: FcmController,
            token: String,
            registeredBy: String
        ) {
            try {
                val storage = ControllerCache.getStorage(
                    context,
                    controller.sdk
                )

                if (!storage.isPushEnabled()) {
                    return
                }

                if (controller.sdk.config.tokenConfig.isBlocked) {
                    // Token registration is blocked
                    return
                }

                if (!storage.canRegisterToken()) {
                    return
                }

                if (token.isBlank()) {
                    return
                }

                if (!storage.isPushEnabled()) {
                    return
                }
                controller.processToken(
                    context,
                    token,
                    registeredBy
                )
            } catch (t: Throwable) {
                controller.sdk.logger.log(
                    1,
                    t
                ) { "${controller.logTag} processToken() : " }
            }
        }
    }

    @WorkerThread
    fun processToken(
        context: Context,
        pushToken: String,
        registeredBy: String,
    ) {
        if (pushToken.isBlank()) {
            return
        }
        sdk.logger.log {
            "$logTag processToken() : Will try to process push token." +
                    " Token:$pushToken registered by: $registeredBy"
        }
        try {
            synchronized(lock) {
                val storage = ControllerCache.getStorage(context, sdk)

                val storedToken = storage.getToken()

                // Update only if the token has changed.
                val isUpdatePending = pushToken != storedToken
                if (isUpdatePending) {
                    storage.setToken(pushToken)
                    ComponentProvider.setPushService(
                        context,
                        sdk,
                        PushServiceType.FCM
                    )
                    trackRegistration(
                        registeredBy,
                        context
                    )
                }
                sdk.logger.log {
                    "$logTag processToken() oldId: =" +
                            " $storedToken token = $pushToken--updating[true/false]: $isUpdatePending"
                }
            }
        } catch (e: Exception) {
            sdk.logger.log(1, e) { "$logTag processToken() : " }
        }
    }

    private fun trackRegistration(
        registeredBy: String,
        context: Context
    ) {
        // send analytics event
        AnalyticsTracker.trackEvent(
            context,
            "TOKEN_EVENT",
            EventProperties().apply {
                put("registered_by", registeredBy)
                build()
            },
            sdk.meta.instanceId
        )
    }
}

/*
 * Bundles push settings (a token retry interval plus meta, FCM and push-kit sub-configs) into one
 * serializable object whose defaults come from each sub-config's own createDefault.
 */
package config

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only the constructor properties are serialized; the getter-only properties below have no backing
 * field.
 */
@Serializable
@SerialName("com.moengage.core.config.PushConfig")
class PushConfig(
    val tokenRetryInterval: Long,
    var meta: MetaConfig,
    var fcm: FcmConfig,
    var pushKit: PushKitConfig,
) {
    val fcmConfig: FcmConfig get() = fcm

    /** Token retries always wait [tokenRetryInterval] seconds. */
    val delayConfig: DelayConfig get() = DelayConfig(true)
    /**
     * Always equals tokenRetryInterval.
     */
    val intentDelay: Long get() = tokenRetryInterval

    override fun toString(): String {
        return "(tokenRetryInterval=$tokenRetryInterval, meta=$meta, fcm=$fcm, pushKit=$pushKit)"
    }

    companion object {
        fun createDefault(): PushConfig {
            return PushConfig(tokenRetryInterval = 20, meta = MetaConfig.createDefault(), fcm = FcmConfig.createDefault(), pushKit = PushKitConfig.createDefault())
        }
    }
}

class DelayConfig(val isEnabled: Boolean)

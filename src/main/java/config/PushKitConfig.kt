/*
 * Serializable on/off flag for push-kit token registration, disabled by default.
 */
package config

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The encoded key is isRegistrationEnabled rather than the property name, so renaming the property
 * leaves serialized data readable.
 */
@Serializable
@SerialName("com.moengage.core.config.PushKitConfig")
class PushKitConfig(
    @SerialName("isRegistrationEnabled")
    val isTokenRegistrationEnabled: Boolean
) {
    override fun toString(): String {
        return "(isTokenRegistrationEnabled=$isTokenRegistrationEnabled)"
    }

    companion object {
        fun createDefault(): PushKitConfig {
            return PushKitConfig(false)
        }
    }
}

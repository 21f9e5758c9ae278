/*
 * Holds a single registration switch; createDefault turns it off.
 */
package config

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The fixed SerialName keeps the serialized type name independent of this class's package.
 */
@Serializable
@SerialName("com.moengage.core.config.UserRegistrationConfig")
class UserRegistrationConfig(
    val isRegistrationEnabled: Boolean,
) {

    override fun toString(): String {
        return "UserRegistrationConfig(isRegistrationEnabled=$isRegistrationEnabled)"
    }

    companion object {
        fun createDefault(): UserRegistrationConfig {
            return UserRegistrationConfig(
                isRegistrationEnabled = false,
            )
        }
    }
}

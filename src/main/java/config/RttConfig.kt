/*
 * Serializable toggle for background sync; the default factory enables it, and toString prints
 * just the flag value.
 */
package config

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("com.moengage.core.config.RttConfig")
class RttConfig(val isBackgroundSyncEnabled: Boolean) {
    override fun toString(): String {
        return "(isBackgroundSyncEnabled=$isBackgroundSyncEnabled)"
    }

    companion object {
        fun createDefault(): RttConfig {
            return RttConfig(true)
        }
    }
}

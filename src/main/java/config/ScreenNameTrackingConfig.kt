/*
 * Serializable settings for screen-name tracking: a package-filtering switch and a set of
 * whitelisted package names, with filtering off by default.
 */
package config

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("com.moengage.core.config.ScreenNameTrackingConfig")
class ScreenNameTrackingConfig(val isPackageFilteringEnabled: Boolean, val whitelistedPackages: Set<String>) {

    override fun toString(): String {
        // joinToString uses its default comma-space separator, so an empty set prints nothing
        // between the brackets' parts.
        return "(isPackageFilteringEnabled=$isPackageFilteringEnabled, whitelistedPackages=${whitelistedPackages.joinToString()})"
    }

    companion object {
        fun createDefault(): ScreenNameTrackingConfig {
            return ScreenNameTrackingConfig(false, TrackingConfigDefaults.defaultWhitelistedPackages())
        }
    }
}

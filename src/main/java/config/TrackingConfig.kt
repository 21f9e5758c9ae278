/*
 * Holds the tracking switches for carrier and device attributes plus the screen-name settings, and
 * turns opted-out activity classes into a set of class names. The init block builds that name set
 * once from the caller's classes and then adds DefaultOptedOutActivities.defaultNames().
 * Serialization goes through TrackingConfigSerializer rather than generated code.
 */
package config

import kotlinx.serialization.Serializable
import serializers.TrackingConfigSerializer

@Serializable(with = TrackingConfigSerializer::class)
class TrackingConfig internal constructor(
    val isCarrierTrackingEnabled: Boolean,
    val isDeviceAttributeTrackingEnabled: Boolean,
    val optedOutActivityClasses: Set<Class<*>>?,
    val screenNameTrackingConfig: ScreenNameTrackingConfig
) {

    /**
     * Holds Class.name strings, not classes, and stays mutable after construction.
     */
    val optedOutActivityNames: MutableSet<String>

    init {
        optedOutActivityNames = mutableSetOf()
        // A null set contributes nothing, and repeated classes collapse to one name.
        optedOutActivityClasses?.forEach {
            optedOutActivityNames.add(it.name)
        }
        // Defaults are added even when the caller passes null, so they are always present.
        optedOutActivityNames.addAll(DefaultOptedOutActivities.defaultNames())
    }

    override fun toString(): String {
        return "(isCarrierTrackingEnabled=" + this.isCarrierTrackingEnabled + ", " +
                "isDeviceAttributeTrackingEnabled=" + this.isDeviceAttributeTrackingEnabled + ", " +
                "optedOutActivityNames=" + this.optedOutActivityNames + "," +
                "screenNameTrackingConfig=" + screenNameTrackingConfig + ")"
    }

    /**
     * Fills the screen-name settings from ScreenNameTrackingConfig.createDefault().
     */
    constructor(
        isCarrierTrackingEnabled: Boolean,
        isDeviceAttributeTrackingEnabled: Boolean,
        optedOutActivityClasses: Set<Class<*>>?
    ) : this(
        isCarrierTrackingEnabled,
        isDeviceAttributeTrackingEnabled,
        optedOutActivityClasses,
        ScreenNameTrackingConfig.createDefault()
    )


    companion object {
        fun createDefault(): TrackingConfig {
            return TrackingConfig(
                true,
                true,
                TrackingConfigDefaults.defaultOptedOutActivityClasses(),
                ScreenNameTrackingConfig.createDefault(),
            )
        }
    }
}

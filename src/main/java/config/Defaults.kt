package config

import kotlinx.serialization.Serializable

/** The defaults of the init config's tracking settings. */
object TrackingConfigDefaults {
    fun defaultWhitelistedPackages(): Set<String> = emptySet()
    fun defaultOptedOutActivityClasses(): Set<Class<*>>? = null
}

/** Activity names that are never tracked as screens: the SDK's own activities. */
object DefaultOptedOutActivities {
    fun defaultNames(): Collection<String> =
        setOf("pushbase.activities.PushTracker", "pushbase.activities.PushClickDialogTracker")
}

@Serializable
class MetaConfig(
    val smallIcon: Int,
    val largeIcon: Int,
    val notificationColor: Int,
    val isLargeIconDisplayEnabled: Boolean
) {
    companion object {
        fun createDefault() = MetaConfig(-1, -1, -1, true)
    }
}

@Serializable
class FcmConfig(val isEnabled: Boolean) {
    companion object {
        fun createDefault() = FcmConfig(true)
    }
}

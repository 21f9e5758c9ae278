package config

/**
 * What the app starts an instance with: its app id, the backend's base URL, and each area's
 * config, which starts from that area's defaults.
 */
class InitConfig(val appId: String, val baseUrl: String) {
    var logConfig: LogConfig = LogConfig.createDefault()
    var trackingConfig: TrackingConfig = TrackingConfig.createDefault()
    var push: PushConfig = PushConfig.createDefault()
    var storageSecurityConfig: StorageSecurityConfig = StorageSecurityConfig.createDefault()
    var userRegistrationConfig: UserRegistrationConfig = UserRegistrationConfig.createDefault()
    var rtt: RttConfig = RttConfig.createDefault()
    var inApp: InAppConfig = InAppConfig()
    val pushConfig: PushConfig get() = push
    var tokenConfig: TokenConfig = TokenConfig(false)
}

/** [isBlocked]: the SDK registers no push token (the app registers its own). */
class TokenConfig(val isBlocked: Boolean)

class LogConfig(val logLevel: Int, val isEnabled: Boolean) {
    companion object {
        fun createDefault() = LogConfig(3, false)
    }
}

/** The in-app settings of an instance: the activities no in-app is shown on. */
class InAppConfig(val blockedActivities: Set<String> = emptySet())

package sdk.config

/**
 * Process-wide settings of the SDK's views.
 */
class SdkConfig(private val javaScriptEnabled: Boolean) {

    fun isJavaScriptEnabled() = javaScriptEnabled

    companion object {
        private val config = SdkConfig(true)

        @JvmStatic
        fun getConfig() = config
    }
}

package repository

import app.prefs.KeyValueStore
import model.SdkInstance

/** The instance's push token and whether it may register one. */
class TokenStorage(private val local: TokenStorageImpl) {
    fun isPushEnabled() = local.isPushEnabled()
    fun canRegisterToken() = local.canRegisterToken()
    fun getToken() = local.getToken()
    fun setToken(token: String) = local.setToken(token)
}

class TokenStorageImpl(private val preferences: KeyValueStore, private val sdkInstance: SdkInstance) {
    private val tokenKey = "push_token_" + sdkInstance.instanceMeta.instanceId

    /** Push works while the server keeps the app enabled. */
    fun isPushEnabled() = sdkInstance.remoteConfig.isAppEnabled

    /** The app registers tokens of the push service only while it has that service enabled. */
    fun canRegisterToken() = sdkInstance.initConfig.push.fcm.isEnabled

    fun getToken(): String? = preferences.getString(tokenKey, null)

    fun setToken(token: String) = preferences.putString(tokenKey, token)
}

/*
 * Supplies the pieces that RequestFactory combines: a Uri builder from the init config's base URL,
 * and a RequestBuilder with the App-Id header. It also builds a BaseRequest describing this app,
 * device and SDK version.
 */
package app.core.mapper

import android.content.Context
import android.net.Uri
import core.BaseQueryParams
import crypto.EncryptionKey
import device.DeviceIdentifier
import model.RemoteConfig
import model.SdkInstance
import platform.PlatformInfo
import sdk.network.core.HttpMethod
import sdk.network.core.RequestBuilder
import sdk.network.core.RequestHandler
import sdk.network.model.BaseRequest

/** The instance's remote config, and the building blocks of its requests to the backend. */
object RemoteConfigFactory {

    /**
     * Returns the instance's in-memory config without reading the context.
     */
    fun getRemoteConfig(context: Context, sdkInstance: SdkInstance): RemoteConfig = sdkInstance.remoteConfig

    /** The configured base URL of the backend. */
    fun baseUriBuilder(sdkInstance: SdkInstance): Uri.Builder =
        Uri.parse(sdkInstance.initConfig.baseUrl).buildUpon()

    fun requestBuilder(
        url: Uri,
        method: HttpMethod,
        sdkInstance: SdkInstance,
        networkDataEncryptionKey: EncryptionKey = EncryptionKey.defaultKey(),
        interceptorHandlers: Map<String, RequestHandler> = emptyMap(),
        isEncrypted: Boolean = false
    ): RequestBuilder = RequestBuilder(url, method, interceptorHandlers.values)
        .header("App-Id", sdkInstance.initConfig.appId)

    /** The fields every request of this device and instance carries. */
    fun getBaseRequest(context: Context, sdkInstance: SdkInstance): BaseRequest = BaseRequest(
        sdkInstance.initConfig.appId,
        JsonBuilder().putString("app_id", sdkInstance.initConfig.appId),
        DeviceIdentifier.getDeviceId(context, sdkInstance),
        PlatformInfo("ANDROID", null),
        baseQueryParams = BaseQueryParams(ContextUtils.getAppVersion(context), SDK_VERSION)
    )

    /**
     * Sent as the SDK version in the query params of every BaseRequest.
     */
    const val SDK_VERSION = "1.0.0"
}

/*
 * Builds and sends the in-app campaign HTTP calls. Each public method starts from the base URI
 * that RemoteConfigFactory supplies, appends the v3/campaigns/inapp/ path, a live or test segment
 * and query parameters, turns the request model into a body through RequestBodyBuilder, and runs
 * one POST through NetworkRequestExecutor. The two private Uri.Builder extensions add the optional
 * device and OS type parameters and return the same builder, so they fit inside the append chain.
 * Any Throwable thrown while building or executing is logged and becomes
 * NetworkErrorResponse(-100, ""), so callers always get a NetworkResponse and never an exception.
 */
package inapp.api

import android.net.Uri
import app.core.mapper.RemoteConfigFactory
import inapp.request.CampaignMetaRequest
import inapp.request.CampaignRequest
import inapp.request.StatsRequest
import inapp.request.TemplatesRequest
import inapp.request.TestInAppEventsRequest
import org.json.JSONObject
import sdk.core.DeviceType
import model.SdkInstance
import sdk.network.config.RequestConfigFactory
import sdk.network.core.HttpMethod
import sdk.network.core.NetworkErrorResponse
import sdk.network.core.NetworkRequestExecutor
import sdk.network.core.NetworkResponse
import sdk.network.core.RequestHandler
import sdk.network.model.BaseRequest

/**
 * Holds no mutable state, so the calls below need no set order, and the same handler map is passed
 * to every requestBuilder call.
 */
internal class ApiManager(

  private val sdkInstance: SdkInstance,

  private val interceptorRequestHandlers: Map<String, RequestHandler>
  ) {

  private val TAG = "InApp_9.1.1_ApiManager"

  /**
   * Adds device_type, set to deviceType.toString(), for every value except DeviceType.TV, which
   * leaves the URI as it was; returning this keeps the call inside a builder chain.
   */
  private fun Uri.Builder.appendDeviceType(deviceType: DeviceType): Uri.Builder {
    val SDK_LOG_TAG = "$TAG appendDeviceTypeIfRequired(): "
    if (deviceType != DeviceType.TV) {
      sdkInstance.logger.log {
        SDK_LOG_TAG +
          "Appending Device Type - $deviceType to the request"
      }
      appendQueryParameter("device_type", deviceType.toString())
    }
    return this
  }

  /**
   * Adds moe_os_type only when platformInfo.osType is non-null, so a request with no OS type gets
   * a URL without that parameter rather than an empty one.
   */
  private fun Uri.Builder.appendOsType(requestModel: BaseRequest): Uri.Builder {
    val SDK_LOG_TAG = "$TAG appendOSTypeIfRequired(): "
    requestModel.platformInfo.osType?.let {
      sdkInstance.logger.log {
        SDK_LOG_TAG +
          "Appending OS Type - $it to the request"
      }
      appendQueryParameter("moe_os_type", requestModel.platformInfo.osType)
    }
    return this
  }

  /**
   * Fetches the live campaign list from v3/campaigns/inapp/live. The in-app version comes from the
   * request here, while the payload fetches send a fixed literal, and push_opt_in_status is sent
   * in its toString() form.
   */
  fun fetchCampaignMeta(requestMeta: CampaignMetaRequest): NetworkResponse {
    try {

      val baseUriBuilder = RemoteConfigFactory.baseUriBuilder(sdkInstance)
      baseUriBuilder.appendEncodedPath("v3/campaigns/inapp/")
        .appendEncodedPath("live")
        .appendQueryParameter("unique_id", requestMeta.uniqueId)
        .appendQueryParameter("sdk_ver", requestMeta.baseQueryParams.sdkVersion)
        .appendQueryParameter("os", requestMeta.platformInfo.os)
        .appendQueryParameter("inapp_ver", requestMeta.inappVersion)
        .appendQueryParameter("push_opt_in_status", requestMeta.pushOptInStatus.toString())
        .appendDeviceType(requestMeta.deviceType)
        .appendOsType(requestMeta)

      // The builder's output is turned into a string and parsed back into a new JSONObject, and
      // that object is what body() receives.
      val payLoadString = RequestBodyBuilder().metaRequestJson(requestMeta).toString()

      val request = RemoteConfigFactory.requestBuilder(
        url = baseUriBuilder.build(),
        method = HttpMethod.POST,
        sdkInstance = sdkInstance,
        networkDataEncryptionKey = requestMeta.networkDataEncryptionKey,
        interceptorHandlers = interceptorRequestHandlers
      ).body(JSONObject(payLoadString)).build()

      return NetworkRequestExecutor(request, sdkInstance).execute()
    } catch (ignored: Throwable) {
      sdkInstance.logger.log(1, ignored) { "$TAG fetchCampaignMeta() : " }
    }
    // The parser maps -100 to the no-connection message, so a local failure here, such as a bad
    // request model, shows up through those parsers as a connectivity problem.
    return NetworkErrorResponse(-100, "")
  }

  /**
   * Fetches one campaign's payload, with the campaign id as an extra path segment after live, so
   * id abc gives v3/campaigns/inapp/live/abc. appendEncodedPath inserts the id without escaping,
   * so the id must already be URL-safe.
   */
  fun fetchCampaignPayload(campaignRequest: CampaignRequest): NetworkResponse {
    try {

      val baseUriBuilder = RemoteConfigFactory.baseUriBuilder(sdkInstance)
      baseUriBuilder.appendEncodedPath("v3/campaigns/inapp/")
        .appendEncodedPath("live")
        .appendEncodedPath(campaignRequest.campaignId)
        .appendQueryParameter("unique_id", campaignRequest.uniqueId)
        .appendQueryParameter("sdk_ver", campaignRequest.baseQueryParams.sdkVersion)
        .appendQueryParameter("os", campaignRequest.platformInfo.os)
        .appendQueryParameter("inapp_ver", "9.1.1")
        .appendDeviceType(campaignRequest.deviceType)
        .appendOsType(campaignRequest)

      val payLoadString = RequestBodyBuilder().campaignRequestJson(campaignRequest).toString()

      val request = RemoteConfigFactory.requestBuilder(
        url = baseUriBuilder.build(),
        method = HttpMethod.POST,
        sdkInstance = sdkInstance,
        networkDataEncryptionKey = campaignRequest.networkDataEncryptionKey,
        interceptorHandlers = interceptorRequestHandlers
      ).body(JSONObject(payLoadString)).build()

      return NetworkRequestExecutor(request, sdkInstance).execute()
    } catch (ignored: Throwable) {
      sdkInstance.logger.log(1, ignored) { "$TAG fetchCampaignPayload() : " }
    }
    return NetworkErrorResponse(-100, "")
  }

  /**
   * Uses a fixed templates segment in place of a campaign id.
   */
  fun fetchCampaignsPayload(request: TemplatesRequest): NetworkResponse {
    try {

      val baseUriBuilder = RemoteConfigFactory.baseUriBuilder(sdkInstance)
      baseUriBuilder.appendEncodedPath("v3/campaigns/inapp/")
        .appendEncodedPath("live")
        .appendEncodedPath("templates")
        .appendQueryParameter("unique_id", request.uniqueId)
        .appendQueryParameter("sdk_ver", request.baseQueryParams.sdkVersion)
        .appendQueryParameter("os", request.platformInfo.os)
        .appendQueryParameter("inapp_ver", "9.1.1")
        .appendDeviceType(request.deviceType)
        .appendOsType(request)

      val payLoadString = RequestBodyBuilder().templatesRequestJson(request).toString()

      val netRequest = RemoteConfigFactory.requestBuilder(
        url = baseUriBuilder.build(),
        method = HttpMethod.POST,
        sdkInstance = sdkInstance,
        networkDataEncryptionKey = request.networkDataEncryptionKey,
        interceptorHandlers = interceptorRequestHandlers
      ).body(JSONObject(payLoadString)).build()

      return NetworkRequestExecutor(netRequest, sdkInstance).execute()
    } catch (ignored: Throwable) {
      sdkInstance.logger.log(1, ignored) { "$TAG fetchCampaignsPayload() : " }
    }
    return NetworkErrorResponse(-100, "")
  }

  /**
   * Has the same shape as fetchCampaignPayload, but it goes under the test segment instead of live
   * and sends the test-campaign body.
   */
  fun fetchTestCampaign(campaignRequest: CampaignRequest): NetworkResponse {
    try {

      val baseUriBuilder: Uri.Builder = RemoteConfigFactory.baseUriBuilder(sdkInstance)
      baseUriBuilder.appendEncodedPath("v3/campaigns/inapp/")
        .appendEncodedPath("test")
        .appendEncodedPath(campaignRequest.campaignId)
        .appendQueryParameter("sdk_ver", campaignRequest.baseQueryParams.sdkVersion)
        .appendQueryParameter("os", campaignRequest.platformInfo.os)
        .appendQueryParameter("unique_id", campaignRequest.uniqueId)
        .appendQueryParameter("inapp_ver", "9.1.1")
        .appendDeviceType(campaignRequest.deviceType)
        .appendOsType(campaignRequest)

      val payLoadString = RequestBodyBuilder().testCampaignRequestJson(campaignRequest).toString()

      val request = RemoteConfigFactory.requestBuilder(
        url = baseUriBuilder.build(),
        method = HttpMethod.POST,
        sdkInstance = sdkInstance,
        networkDataEncryptionKey = campaignRequest.networkDataEncryptionKey,
        interceptorHandlers = interceptorRequestHandlers
      ).body(JSONObject(payLoadString))

      return NetworkRequestExecutor(request.build(), sdkInstance).execute()
    } catch (ignored: Throwable) {
      sdkInstance.logger.log(1, ignored) { "$TAG fetchTestCampaign() : " }
    }
    return NetworkErrorResponse(-100, "")
  }

  /**
   * Uploads a stats batch to live/stats. Unlike the fetches, it sends no device_type, only the OS
   * type.
   */
  fun uploadStats(request: StatsRequest): NetworkResponse {
    try {
      // The batch label is logged before anything is built, so it appears even when building fails
      // later.
      sdkInstance.logger.log { "$TAG uploadStats() : ${request.batchInfo.label}" }

      val baseUriBuilder: Uri.Builder = RemoteConfigFactory.baseUriBuilder(sdkInstance)
      baseUriBuilder.appendEncodedPath("v3/campaigns/inapp/")
        .appendEncodedPath("live/stats")
        .appendQueryParameter("sdk_ver", request.baseQueryParams.sdkVersion)
        .appendQueryParameter("os", request.platformInfo.os)
        .appendQueryParameter("unique_id", request.uniqueId)
        .appendQueryParameter("inapp_ver", request.inappVersion)
        .appendOsType(request)

      val payLoadString = RequestBodyBuilder().statsRequestJson(request).toString()

      // Passes a trailing positional true that the other requestBuilder calls leave out, and sets
      // the MOE-INAPP-BATCH-ID header from batchInfo.batchId.
      val networkRequest = RemoteConfigFactory.requestBuilder(
        url = baseUriBuilder.build(),
        method = HttpMethod.POST,
        sdkInstance = sdkInstance,
        networkDataEncryptionKey = request.networkDataEncryptionKey,
        interceptorHandlers = interceptorRequestHandlers,
        true
      ).body(JSONObject(payLoadString))
        .header("MOE-INAPP-BATCH-ID", request.batchInfo.batchId)

      return NetworkRequestExecutor(networkRequest.build(), sdkInstance).execute()
    } catch (ignored: Throwable) {
      sdkInstance.logger.log(1, ignored) { "$TAG uploadStats() : " }
    }
    return NetworkErrorResponse(-100, "")
  }

  /**
   * Sends test in-app events to test/events with no query parameters. It adds a config from
   * RequestConfigFactory.create() and the batch id header, and it passes the body builder's result
   * to JSONObject without calling toString().
   */
  fun uploadNortaVanEvents(request: TestInAppEventsRequest): NetworkResponse {
    try {
      sdkInstance.logger.log {
        "$TAG uploadNortaVanEvents(): Uploading Test InApp Events"
      }

      val baseUriBuilder: Uri.Builder = RemoteConfigFactory.baseUriBuilder(sdkInstance)
      val url = baseUriBuilder.appendEncodedPath("v3/campaigns/inapp/")
        .appendEncodedPath("test/events")
        .build()

      val payLoadString = RequestBodyBuilder().testEventsRequestJson(request)

      val networkRequest = RemoteConfigFactory.requestBuilder(
        url = url,
        method = HttpMethod.POST,
        sdkInstance = sdkInstance,
        networkDataEncryptionKey = request.networkDataEncryptionKey,
        interceptorHandlers = interceptorRequestHandlers
      ).body(JSONObject(payLoadString))
        .withConfig(RequestConfigFactory.create())
        .header("MOE-INAPP-BATCH-ID", request.batchId)

      return NetworkRequestExecutor(networkRequest.build(), sdkInstance).execute()
    } catch (ignored: Throwable) {
      sdkInstance.logger.log(1, ignored) { "$TAG uploadNortaVanEvents() : " }
    }
    return NetworkErrorResponse(-100, "")
  }
}

/*
 * Turns NetworkResponse objects into SdkResult values. Each parse method branches on
 * NetworkErrorResponse versus NetworkSuccessResponse, wraps failures in SdkFailure and, on
 * success, parses the body into a JSONObject. Single payloads go through parseInAppCampaign, which
 * picks the HTML or native parser from inapp_type, while sync settings reach CampaignMapper
 * through campaignsFromResponse. Some methods catch parse errors and return an ApiFailure marked
 * invalid; others let JSON exceptions reach the caller.
 */
package inapp.api

import repository.CampaignMapper
import campaign.model.InAppCampaign
import campaign.payload.CampaignPayload
import campaign.payload.TemplateType
import app.core.mapper.ContextUtils
import inapp.request.ApiFailure
import inapp.request.SyncConfig
import org.json.JSONObject
import sdk.core.SdkFailure
import model.SdkInstance
import sdk.core.SdkResult
import sdk.core.SdkSuccess
import sdk.network.core.NetworkErrorResponse
import sdk.network.core.NetworkResponse
import sdk.network.core.NetworkSuccessResponse

internal class InAppParser(private val sdkInstance: SdkInstance) {

  private val TAG = "InApp_9.1.1_Parser"

  fun campaignsFromResponse(responseJson: JSONObject): List<InAppCampaign> {
    try {
      // A missing campaigns key and an empty array both give an empty list, with nothing logged.
      if (!responseJson.has("campaigns")) return emptyList()
      val campaignArray = responseJson.getJSONArray("campaigns")
      if (campaignArray.length() == 0) return emptyList()
      ContextUtils.logJsonArray(TAG, campaignArray)
      val campaigns = ArrayList<InAppCampaign>()
      val campaignMapper = CampaignMapper()
      for (i in 0 until campaignArray.length()) {
        // a campaign that fails to parse is skipped, the rest are kept
        try {
          val campaignJson = campaignArray.getJSONObject(i)
          // With three entries where the second fails, the result holds the first and third, in
          // order.
          campaigns.add(campaignMapper.campaignFromJson(campaignJson))
        } catch (e: Throwable) {
          sdkInstance.logger.log(1, e) { "$TAG campaignsFromResponse() : " }
        }
      }
      return campaigns
    } catch (e: Throwable) {
      // Reached when campaigns exists but is not a JSON array, which also yields an empty list.
      sdkInstance.logger.log(1, e) { "$TAG campaignsFromResponse() : " }
    }
    return emptyList()
  }

  fun parseCampaignResponse(response: NetworkResponse): SdkResult {
    return when (response) {
      is NetworkErrorResponse -> {
        // Keeps the transport status and body, with isInvalidResponse false to set it apart from
        // the invalid-body case below.
        SdkFailure(ApiFailure(response.statusCode, response.body, isInvalidResponse = false))
      }
      is NetworkSuccessResponse -> {
        try {
          val responseJson = JSONObject(response.body)
          parseInAppCampaign(responseJson)
        } catch (e: Throwable) {
          sdkInstance.logger.log(1, e) { "$TAG campaignFromResponse() : " }
          SdkFailure(
            ApiFailure(
              200, response.body, isInvalidResponse = true
            )
          )
        }
      }
    }
  }

  fun parseCampaignListResponse(response: NetworkResponse): SdkResult {
    return when (response) {
      is NetworkErrorResponse -> {
        // Only codes 500 to 599 get the server message; -100 and every other code, 4xx included,
        // get the connection text. For example, 503 gives the server message and 404 the
        // connection message.
        when (response.statusCode) {
          -100 -> {
            SdkFailure("No Internet Connection.\n Please connect to internet and try again.")
          }
          in 500..599 -> {
            SdkFailure("Could not reach MoEngage Server.\n Please try again or contact MoEngage Support.")
          }
          else -> {
            SdkFailure("No Internet Connection.\n Please connect to internet and try again.")
          }
        }
      }
      is NetworkSuccessResponse -> {
        try {
          val responseJson = JSONObject(response.body)
          val campaignsPayload =
            CampaignPayloadParser().parseCampaignsPayload(responseJson)
          SdkSuccess(campaignsPayload)
        } catch (e: Throwable) {
          sdkInstance.logger.log(1, e) { "$TAG campaignsFromResponse() : " }
          SdkFailure(
            ApiFailure(
              200, response.body, isInvalidResponse = true
            )
          )
        }
      }
    }
  }

  /**
   * sync_interval falls back to -1 when absent, but min_delay_btw_inapps is read with getLong, so
   * it must be present or a JSONException is thrown. Campaign errors never throw here, because
   * campaignsFromResponse catches them.
   */
  fun parseSyncConfig(responseJson: JSONObject): SyncConfig {
    val campaigns = campaignsFromResponse(responseJson)
    val syncInterval = responseJson.optLong("sync_interval", -1L)
    val minDelay =
      responseJson.getLong("min_delay_btw_inapps")
    return SyncConfig(campaigns, syncInterval, minDelay)
  }

  /**
   * Parsing here is not wrapped in a try, so a malformed body throws to the caller instead of
   * becoming an SdkFailure. Error responses give an SdkFailure with no message.
   */
  fun parseSyncConfigResponse(response: NetworkResponse): SdkResult {
    return when (response) {
      is NetworkErrorResponse -> {
        SdkFailure()
      }
      is NetworkSuccessResponse -> {
        val syncConfig = parseSyncConfig(JSONObject(response.body))
        SdkSuccess(syncConfig)
      }
    }
  }

  fun parseInAppResponse(response: NetworkResponse): SdkResult {
    return when (response) {
      is NetworkErrorResponse -> {
        when (response.statusCode) {
          -100 -> {
            SdkFailure("No Internet Connection.\n Please connect to internet and try again.")
          }
          in 500..599 -> {
            SdkFailure("Could not reach MoEngage Server.\n Please try again or contact MoEngage Support.")
          }
          in 400..499 -> {
            val responseJson = JSONObject(response.body)
            SdkFailure(responseJson.getString("description"))
          }
          else -> {
            SdkFailure("No Internet Connection.\n Please connect to internet and try again.")
          }
        }
      }
      is NetworkSuccessResponse -> {
        val responseJson = JSONObject(response.body)
        parseInAppCampaign(responseJson)
      }
    }
  }

  /**
   * Maps errors the same way as parseCampaignListResponse, but on success it returns the parsed
   * JSONObject itself.
   */
  fun parseJsonResponse(response: NetworkResponse): SdkResult {
    return when (response) {
      is NetworkErrorResponse -> {
        when (response.statusCode) {
          -100 -> {
            SdkFailure("No Internet Connection.\n Please connect to internet and try again.")
          }
          in 500..599 -> {
            SdkFailure("Could not reach MoEngage Server.\n Please try again or contact MoEngage Support.")
          }
          else -> {
            SdkFailure("No Internet Connection.\n Please connect to internet and try again.")
          }
        }
      }
      is NetworkSuccessResponse -> {
        val responseJson = JSONObject(response.body)
        SdkSuccess(responseJson)
      }
    }
  }

  /**
   * Only the response type matters; the body of either kind is ignored.
   */
  fun parseBooleanResponse(response: NetworkResponse): SdkResult {
    return when (response) {
      is NetworkErrorResponse -> SdkFailure()
      is NetworkSuccessResponse -> SdkSuccess(true)
    }
  }

  /**
   * valueOf needs an exact, case-sensitive constant name such as HTML, and because the when has no
   * else, HTML and NATIVE are the only TemplateType constants.
   */
  private fun parseInAppCampaign(
    responseJson: JSONObject
  ): SdkSuccess {
    val parser = CampaignPayloadParser()

    val campaignPayload: CampaignPayload = when (
      TemplateType.valueOf(
        responseJson.getString(
          "inapp_type"
        )
      )
    ) {
      TemplateType.HTML -> parser.parseHtmlPayload(responseJson)
      TemplateType.NATIVE -> parser.parseNativePayload(responseJson)
    }

    return SdkSuccess(campaignPayload)
  }
}

package parser

import android.os.Bundle
import model.SdkInstance
import org.json.JSONArray
import org.json.JSONObject
import payload.AccessibilityData
import payload.ActionButton
import payload.AddOnFeatures
import payload.NotificationPayload
import payload.Text
import pushbase.notification.getGKeyFromJson
import pushbase.notification.getNotificationIdFromJson
import pushbase.notification.getNotificationTagFromCampaignId

/**
 * Reads a push of the SDK: "gcm_*" keys for the campaign, texts, images and buttons (a JSON array
 * of {id, title, name, ...}), and the JSON "moeFeatures" for the rest. The tag is the "nId" made
 * alphanumeric, as the tray look-ups make it.
 */
class PayloadParser(private val sdkInstance: SdkInstance) {

    fun parse(bundle: Bundle): NotificationPayload {
        val features = JSONObject(bundle.getString("moeFeatures") ?: "{}")
        val actions = JSONArray(bundle.getString("gcm_actions") ?: "[]")
        val buttons = (0 until actions.length()).map { index ->
            actions.getJSONObject(index).let { ActionButton(it.getString("title"), it.getString("id"), it) }
        }
        sdkInstance.logger.log { "PushBase_PayloadParser parse() : ${bundle.getString("gcm_campaign_id")}" }
        return NotificationPayload(
            bundle,
            bundle.getString("gcm_campaign_id", ""),
            bundle.getString("gcm_channel_id", ""),
            Text(bundle.getString("gcm_title", ""), bundle.getString("gcm_message", ""), bundle.getString("gcm_summary", "")),
            bundle.getString("gcm_image_url"),
            bundle.getString("gcm_animated_image_url"),
            bundle.getString("gcm_image_description")?.let { AccessibilityData(it) },
            bundle.getString("gcm_animated_image_description")?.let { AccessibilityData(it) },
            buttons,
            AddOnFeatures(
                getGKeyFromJson(features),
                getNotificationIdFromJson(features)?.let { getNotificationTagFromCampaignId(it) },
                features.optLong("autoDismiss", -1),
                features.has("richPush"),
                features.optBoolean("hasHtml"),
                bundle.getString("gcm_large_icon_url", ""),
                features.optBoolean("skipInbox"),
                features.optBoolean("isPersistent")
            )
        )
    }
}

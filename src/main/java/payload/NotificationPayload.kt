package payload

import android.os.Bundle
import org.json.JSONObject

/** A push of the SDK as its notification is built from it; [payload] is the push's own Bundle. */
class NotificationPayload(
    val payload: Bundle,
    val campaignId: String,
    var channelId: String,
    val text: Text,
    val imageUrl: String?,
    val animatedImageUrl: String?,
    val imageAccessibilityData: AccessibilityData?,
    val animatedImageAccessibilityData: AccessibilityData?,
    val actionButtons: List<ActionButton>,
    val addOnFeatures: AddOnFeatures
) {
    val bundle = payload
    val features = addOnFeatures
}

class Text(val title: String, val message: String, val summary: String)

class AccessibilityData(val contentDescription: String)

/** A button; [json] is its action, whose "name" says what a click does. */
class ActionButton(val title: String, val id: String, val json: JSONObject?)

/** [autoDismissTime] in epoch seconds, -1 for none; [tag] names the notification in the tray. */
class AddOnFeatures(
    val groupKey: String?,
    val tag: String?,
    val autoDismissTime: Long,
    val isRichPush: Boolean,
    val hasHtmlContent: Boolean,
    val largeIconUrl: String,
    val skipInbox: Boolean,
    val isPersistent: Boolean
)

/*
 * Decides whether a notification can be shown with rich push templates. It reads the collapsed and
 * expanded template types from the JSON string under the bundle's moeFeatures key. isEligible then
 * checks these types against SupportedTemplates, and isSupportedOnSdk keeps timer templates below
 * Android N from passing. The remaining helpers check for timers, valid default text and an image
 * card item. Parsing failures are logged and treated as no type.
 */
package richpush

import android.os.Build
import android.os.Bundle
import payload.NotificationPayload
import org.json.JSONObject
import sdk.logging.Logger
import template.Card
import template.DefaultText

internal class RichPushEvaluator(private val logger: Logger) {
    private val tag = "RichPush_5.1.0_Evaluator"

    fun getCollapsedType(bundle: Bundle): String? {
        var type: String? = null
        try {
            // A missing moeFeatures key returns null straight away. Malformed JSON or a missing
            // richPush object throws, and the exception is caught below.
            val moeFeatures = bundle.getString("moeFeatures")?.let {
                JSONObject(it)
            } ?: return null

            val richPushJson = moeFeatures.getJSONObject("richPush")
            if (richPushJson.has("collapsed")) {
                // A collapsed object without a type string also throws. A richPush object with no
                // collapsed key leaves type null.
                type = richPushJson.getJSONObject("collapsed").getString("type")
            }

            return type
        } catch (e: Throwable) {
            logger.log(1, e) { "$tag getCollapsedType() : " }
        }

        return null
    }

    /**
     * Mirrors getCollapsedType but reads the expanded template type instead.
     */
    fun getExpandedType(bundle: Bundle): String? {
        var type: String? = null
        try {
            val moeFeatures = bundle.getString("moeFeatures")?.let {
                JSONObject(it)
            } ?: return null

            val richPushJson = moeFeatures.getJSONObject("richPush")
            if (richPushJson.has("expanded")) {
                type = richPushJson.getJSONObject("expanded").getString("type")
            }

            return type
        } catch (e: Throwable) {
            logger.log(1, e) { "$tag getExpandedType() : " }
        }

        return null
    }

    /**
     * This method checks whether the default text is valid to consider.
     */
    fun hasValidDefaultText(defaultText: DefaultText): Boolean {
        // isNotBlank rejects both empty and whitespace-only strings, so a title of "  " makes the
        // text invalid.
        return defaultText.message.isNotBlank() && defaultText.title.isNotBlank()
    }

    fun isRichPushEligible(payload: NotificationPayload): Boolean {
        // Each getter parses the moeFeatures JSON separately, and the device's SDK_INT drives the
        // timer check.
        return isEligible(getCollapsedType(payload.bundle), getExpandedType(payload.bundle), Build.VERSION.SDK_INT)
    }

    fun isEligible(collapsedType: String?, expandedType: String?, sdkVersion: Int): Boolean {
        // In effect this passes when at least one type is non-blank and is in its
        // SupportedTemplates set, and the SDK check also allows the pair.
        return (!collapsedType.isNullOrBlank() || !expandedType.isNullOrBlank()) &&
            (
                (
                    (expandedType.isNullOrBlank() && SupportedTemplates.supportedCollapsedTypes().contains(collapsedType)) ||
                        (collapsedType.isNullOrBlank() && SupportedTemplates.supportedExpandedTypes().contains(expandedType)) ||
                        SupportedTemplates.supportedCollapsedTypes().contains(collapsedType) ||
                        SupportedTemplates.supportedExpandedTypes().contains(expandedType)
                    ) && isSupportedOnSdk(collapsedType, expandedType, sdkVersion)
                )
    }

    fun isSupportedOnSdk(collapsedType: String?, expandedType: String?, sdkVersion: Int): Boolean {
        // Timer types need API 24 (N) or higher. For example, collapsed "timer" with SDK 23 gives
        // false, which makes isEligible false as well.
        return (
            (
                collapsedType != "timer" && expandedType != "timer" &&
                    collapsedType != "timerWithProgressbar" && expandedType != "timerWithProgressbar"
                ) ||
                sdkVersion >= Build.VERSION_CODES.N
            )
    }

    fun hasTimer(collapsedType: String?, expandedType: String?): Boolean {
        if (collapsedType == null && expandedType == null) {
            return false
        }
        return collapsedType == "timer" || expandedType == "timer" ||
            collapsedType == "timerWithProgressbar" || expandedType == "timerWithProgressbar"
    }

    fun hasTimerWithProgressbar(collapsedType: String?, expandedType: String?): Boolean {
        if (collapsedType == null && expandedType == null) {
            return false
        }
        return collapsedType == "timerWithProgressbar" || expandedType == "timerWithProgressbar"
    }

    fun hasImageCard(card: Card): Boolean {
        for (item in card.items) {
            // Only an item with id 0 counts, and an empty items list returns false.
            if (item.id == 0 && "image" == item.type) {
                return true
            }
        }
        return false
    }
}

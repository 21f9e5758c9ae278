/*
 * Runs each click action of a native in-app through the platform: the clipboard, a share chooser,
 * the dialer, SMS, notification settings, text changes on widgets, dismissal, and events or user
 * attributes sent through the core controller. Rating change, user input and condition actions
 * hold nested actions, which go back through executeAction with the same view and payload. A
 * RatingBar's value is found by widget id + 30000; it either replaces the value of nested track
 * actions or is matched against conditions. Dismissal detaches the view, removes the nudge from
 * the cache, then calls dismissInApp.
 */
package inapp.display

import actions.CallAction
import actions.ConditionAction
import actions.CopyAction
import actions.DismissAction
import actions.NavigateToSettingsAction
import actions.RatingChangeAction
import actions.SetTextAction
import actions.ShareAction
import actions.SmsAction
import actions.TrackAction
import actions.UserInputAction
import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.RatingBar
import android.widget.TextView
import android.widget.Toast
import app.action.Action
import app.campaign.TrackType
import app.core.ComponentProvider
import campaign.payload.NativeCampaignPayload
import inapp.view.dismissInApp
import inapp.view.removeNonIntrusiveNudgeFromCache
import model.AttributeModel
import model.SdkInstance
import properties.EventProperties
import rules.filter.ConditionEvaluator
import rules.filter.FilterCondition
import java.util.TimeZone

/**
 * Runs the click actions of a native in-app's widgets; widget views carry the widget id + 30000.
 */
internal class ActionHandler(private val activity: Activity, private val sdkInstance: SdkInstance) {

    private val tag = "InApp_9.1.1_ActionHandler"

    /**
     * Nested actions of any depth come back through here and run in list order on the caller's
     * thread.
     */
    fun executeAction(inAppView: View, action: Action, payload: NativeCampaignPayload) {
        sdkInstance.logger.log { "$tag executeAction() : $action" }
        when (action) {
            is DismissAction -> dismiss(inAppView, payload)
            is CopyAction -> {
                val clipboard = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                // The clip label is empty; only the text to copy is set.
                clipboard.setPrimaryClip(ClipData.newPlainText("", action.textToCopy))
                // The toast is skipped when the message is null, empty or only whitespace.
                if (!action.message.isNullOrBlank()) {
                    Toast.makeText(activity, action.message, Toast.LENGTH_SHORT).show()
                }
            }
            is ShareAction -> activity.startActivity(
                Intent.createChooser(
                    Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, action.shareText),
                    ""
                )
            )
            is CallAction -> activity.startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:${action.phoneNumber}")))
            is SmsAction -> activity.startActivity(
                Intent(Intent.ACTION_VIEW, Uri.parse("smsto:${action.phoneNumber}")).putExtra("sms_body", action.message)
            )
            is TrackAction -> track(action, action.value)
            is SetTextAction -> inAppView.findViewById<TextView>(action.widgetId + 30000)?.text = action.content
            is RatingChangeAction -> action.actions.forEach { executeAction(inAppView, it, payload) }
            is UserInputAction -> {
                // Without a RatingBar at widgetId + 30000 no nested action runs; widget 4, for
                // example, is looked up as view id 30004.
                val rating = ratingOf(inAppView, action.widgetId) ?: return
                action.actions.forEach {
                    // Nested track actions get the rating as text, so 4.0f becomes "4.0", in place
                    // of their own value; other nested actions run as usual.
                    if (it is TrackAction) track(it, rating.toString()) else executeAction(inAppView, it, payload)
                }
            }
            is NavigateToSettingsAction -> activity.startActivity(
                Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                    .putExtra(Settings.EXTRA_APP_PACKAGE, activity.packageName)
            )
            is ConditionAction -> {
                // As for user input, a missing rating widget stops here, so no condition is
                // checked.
                val rating = ratingOf(inAppView, action.widgetId) ?: return
                // Only the first condition that matches the widget's value runs its actions.
                action.conditions.firstOrNull {
                    // Each condition's JSON is parsed into a new FilterCondition only when it is
                    // reached, since firstOrNull stops at the first match.
                    val condition = FilterCondition()
                    condition.fromJson(it.conditionAttribute)
                    // The rating is compared as a double in the device's default time zone; if no
                    // condition matches, no action runs.
                    ConditionEvaluator(condition, TimeZone.getDefault()).matches(rating.toDouble())
                }?.actions?.forEach { executeAction(inAppView, it, payload) }
            }
            else -> sdkInstance.logger.log(1) { "$tag executeAction() : unsupported action $action" }
        }
    }

    /**
     * The view is detached only when its parent is a ViewGroup; the cache removal and dismissInApp
     * run either way.
     */
    private fun dismiss(inAppView: View, payload: NativeCampaignPayload) {
        (inAppView.parent as? ViewGroup)?.removeView(inAppView)
        removeNonIntrusiveNudgeFromCache(sdkInstance, payload)
        dismissInApp(sdkInstance, payload.toInAppConfigMeta(sdkInstance), activity)
    }

    private fun ratingOf(inAppView: View, widgetId: Int): Float? {
        // Widget ids are offset by 30000 to give the view id, as in SetTextAction.
        val rating = inAppView.findViewById<RatingBar>(widgetId + 30000)?.rating
        // A missing widget is logged at level 1, and the null result makes the caller return.
        if (rating == null) sdkInstance.logger.log(1) { "$tag ratingOf() : no rating widget $widgetId" }
        return rating
    }

    private fun track(action: TrackAction, value: String?) {
        val controller = ComponentProvider.getController(sdkInstance)
        when (action.trackType) {
            TrackType.EVENT -> {
                val properties = EventProperties()
                action.attributes.forEach { (name, attribute) -> properties.addAttribute(name, attribute) }
                // The value is added after the action's own attributes, and only when it is not
                // null.
                if (value != null) properties.addAttribute("value", value)
                controller.trackEvent(activity, action.name, properties)
            }
            // A null value returns without setting any attribute; the attribute takes the action's
            // name.
            TrackType.USER_ATTRIBUTE -> controller.setUserAttribute(activity, AttributeModel(action.name, value ?: return))
        }
    }
}

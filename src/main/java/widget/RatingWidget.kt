/*
 * Builds a rating bar for an in-app campaign, and the viewType given at construction picks its
 * kind. RATING gives a ColorRatingBar with a colour and optional half steps; any other type gives
 * a star-shaped CustomRatingBar with per-rating icons and a change listener. In both cases the
 * width comes from the style through InAppUtils, the height is style height times density, and
 * non-intrusive campaigns lose the excluded width. When the user changes a custom rating,
 * onRatingChanged fills the rating-change action with the chosen icon's text and runs it through
 * ActionHandler on the current activity.
 */
package widget

import android.graphics.drawable.GradientDrawable
import android.view.View
import android.widget.LinearLayout
import android.widget.RatingBar
import inapp.display.InAppPreferences
import inapp.widgets.ratingbar.BaseRatingBar
import inapp.widgets.ratingbar.CustomRatingBar
import inapp.widgets.ratingbar.ColorRatingBar
import campaign.payload.InAppWidget
import campaign.payload.WidgetBuilderMeta
import inapp.display.ActionHandler
import inapp.view.applyBorder
import inapp.view.applyContentToActions
import inapp.view.getRatingChangeAction
import inapp.view.setBackgroundWithOutline
import inapp.view.setLinearLayoutGravity
import inapp.view.toColorInt
import utils.InAppUtils
import app.config.Size
import component.CustomRatingComponent
import layout.Orientation
import enums.RatingShape
import layout.ViewType
import style.BaseRatingStyle
import style.CustomRatingStyle
import style.RatingStyle

/**
 * inAppView is the view handed to ActionHandler when a rating action runs.
 */
internal class RatingWidget(
    widgetBuilderMeta: WidgetBuilderMeta, private val viewType: ViewType, private val inAppView: View
) : WidgetBase(widgetBuilderMeta) {

    private val logTag = "InApp_9.1.1_RatingWidget"

    override fun create(widget: InAppWidget, parentOrientation: Orientation, toExclude: Size): View {
        widgetBuilderMeta.sdkInstance.logger.log {
            "$logTag create() : Will create rating widget: $widget, viewType: $viewType"
        }
        // Each branch below assigns all three values exactly once.
        val ratingBar: BaseRatingBar
        val style: BaseRatingStyle
        val dimensions: Size
        if (viewType == ViewType.RATING) {
            ratingBar = ColorRatingBar(widgetBuilderMeta.context)
            style = widget.component.style as RatingStyle
            ratingBar.numStars = style.numberOfStars
            // With half steps a user can pick values such as 3.5; the custom bar is fixed at whole
            // steps.
            if (style.isHalfStep) ratingBar.stepSize = 0.5f else ratingBar.stepSize = 1f
            ratingBar.setColor(toColorInt(style.color))

            // Only the width comes from calculateDimensions; the height is the style height in
            // pixels, for example 40 × density 2.5 = 100.
            dimensions = Size(
                width = InAppUtils.calculateDimensions(
                    widgetBuilderMeta.displayInfo.displaySize, style
                ).width, height = (style.height * widgetBuilderMeta.density).toInt()
            )
        } else {
            ratingBar = CustomRatingBar(widgetBuilderMeta.context, RatingShape.STAR)
            style = widget.component.style as CustomRatingStyle
            ratingBar.numStars = style.numberOfStars
            ratingBar.stepSize = 1f
            // Throws ClassCastException unless the component is a CustomRatingComponent.
            val customRatingComponent = widget.component as CustomRatingComponent
            ratingBar.setRatingIcons(customRatingComponent.ratingIcons)
            dimensions = Size(
                width = InAppUtils.calculateDimensions(
                    widgetBuilderMeta.displayInfo.displaySize, style
                ).width, height = (style.height * widgetBuilderMeta.density).toInt()
            )
            // Only the custom bar gets a listener, so changing a colour bar runs no action here.
            setOnCustomRatingBarChangeListener(ratingBar, widget)
        }
        // Clearing the indicator flag lets the user change the rating.
        ratingBar.setIsIndicator(false)

        // Only an exact "NON_INTRUSIVE" type is narrowed, for example 900 − 60 = 840; other types
        // keep the full computed width.
        if (widgetBuilderMeta.campaign.inAppType == "NON_INTRUSIVE") {
            // Reduce width of non-intrusive nudges by the excluded width
            dimensions.width -= toExclude.width
        }
        widgetBuilderMeta.sdkInstance.logger.log {
            logTag + " create() : Campaign dimensions: " + dimensions
        }
        val layoutParams = LinearLayout.LayoutParams(dimensions.width, dimensions.height)
        setLinearLayoutGravity(layoutParams, parentOrientation, style)
        val marginSpacing = InAppUtils.marginsFromStyle(widgetBuilderMeta.displayInfo.displaySize, style.margin)
        layoutParams.setMargins(marginSpacing.left, marginSpacing.top, marginSpacing.right, marginSpacing.bottom)
        ratingBar.setLayoutParams(layoutParams)

        // A background drawable is always set, and it has no border when the style has none.
        val gradientDrawable = GradientDrawable()
        if (style.border != null) {
            applyBorder(style.border!!, gradientDrawable, widgetBuilderMeta.density)
        }
        setBackgroundWithOutline(ratingBar, gradientDrawable)

        widgetBuilderMeta.sdkInstance.logger.log {
            logTag + " create() : widget: " + widget + " creation completed"
        }
        return ratingBar
    }

    /**
     * The listener passes the widget along so onRatingChanged can read its actions and icons.
     */
    private fun setOnCustomRatingBarChangeListener(ratingBar: CustomRatingBar, widget: InAppWidget) {
        widgetBuilderMeta.sdkInstance.logger.log {
            "$logTag setOnCustomRatingBarChangeListener() : "
        }
        ratingBar.onRatingBarChangeListener = RatingBar.OnRatingBarChangeListener { bar, rating, fromUser ->
            onRatingChanged(widget, ratingBar, bar, rating, fromUser)
        }
        widgetBuilderMeta.sdkInstance.logger.log {
            "$logTag setOnCustomRatingBarChangeListener() : completed"
        }
    }

    /**
     * Every failure is caught and logged as a Throwable, so nothing is thrown back to the rating
     * bar that called the listener.
     */
    private fun onRatingChanged(
        widget: InAppWidget, ratingBar: CustomRatingBar, bar: RatingBar, rating: Float, fromUser: Boolean
    ) {
        try {
            widgetBuilderMeta.sdkInstance.logger.log {
                logTag + " setOnCustomRatingBarChangeListener() : onRatingChanged() : rating: " + rating
            }

            // With no rating-change action, the change has no effect.
            val action = getRatingChangeAction(widget.actions)
            if (action == null) {
                widgetBuilderMeta.sdkInstance.logger.log {
                    "$logTag setOnCustomRatingBarChangeListener() onRatingChanged() : rating change action is null."
                }
                return
            }

            val customRatingComponent = widget.component as CustomRatingComponent
            // The icon is looked up by the whole-number rating, for example 3.0 becomes 3; when no
            // icon is found, handling stops before anything changes.
            val ratingIcon = customRatingComponent.ratingIcons[rating.toInt()]
            if (ratingIcon == null) {
                widgetBuilderMeta.sdkInstance.logger.log(1) {
                    "$logTag setOnCustomRatingBarChangeListener() : Couldn't find rating icon for rating $rating"
                }
                return
            }

            // The chosen icon's description is written into the action's contents before it runs,
            // so the action carries the selected rating's text.
            applyContentToActions(action.actions, ratingIcon.description)

            // The accessibility text follows the selected icon.
            ratingBar.contentDescription = ratingIcon.accessibilityData?.description

            // Without a current activity the action is not run, though the action's contents and
            // the description have already been updated.
            val currentActivity = InAppPreferences.getCurrentActivity()
            if (currentActivity == null) {
                widgetBuilderMeta.sdkInstance.logger.log {
                    logTag + " addAction() : Activity is null, Returning"
                }
                return
            }
            val actionHandler = ActionHandler(currentActivity, widgetBuilderMeta.sdkInstance)
            // The action runs against the in-app view and the campaign.
            actionHandler.executeAction(inAppView, action, widgetBuilderMeta.campaign)
        } catch (t: Throwable) {
            widgetBuilderMeta.sdkInstance.logger.log(1, t) { " $logTag setOnCustomRatingBarChangeListener() : " }
        }
    }
}

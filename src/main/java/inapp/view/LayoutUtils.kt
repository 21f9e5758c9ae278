/*
 * Utility functions that build and manage in-app views: bitmaps from resources, gravity and
 * alignment rules, border and focus-aware drawables, font color lists, margins, focus navigation,
 * click and accessibility handling, and the dismissal flows. Color values always go through
 * toColorInt, and borders go through applyBorder, so drawables and text share one color
 * conversion. There are two dismissal paths. A back key press removes the view and calls
 * dismissInApp. On TV, going to the background walks InAppCache, removes each cached view, and
 * runs handleDismissForTV, InAppRemover and dismissMoEngageActivityIfNeeded. State is shared
 * through InAppCache maps and the activity held by InAppPreferences. View changes from listeners
 * or other threads are posted with ContextUtils.runOnMainThread.
 */
package inapp.view

import app.action.Action
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable
import android.os.Looper
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewOutlineProvider
import android.view.animation.AnimationUtils
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.RelativeLayout
import androidx.annotation.DrawableRes
import androidx.core.content.ContextCompat
import androidx.core.view.AccessibilityDelegateCompat
import androidx.core.view.ViewCompat
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat
import model.SdkInstance
import app.config.Size
import app.core.mapper.ContextUtils
import inapp.cache.InAppCache
import inapp.display.InAppPreferences
import inapp.display.InAppTimerManager
import layout.Alignment
import enums.DismissType
import layout.Orientation
import enums.ViewAlignment
import inapp.exceptions.InAppException
import inapp.display.ActionHandler
import inapp.display.toInAppConfigMeta
import inapp.display.InAppManager
import inapp.display.InAppRemover
import inapp.display.NudgeCacheManager
import config.InAppConfigMeta
import campaign.payload.Border
import campaign.payload.CampaignPayload
import campaign.payload.ColorValue
import campaign.payload.HtmlNudgeCampaignPayload
import campaign.payload.InAppWidget
import campaign.payload.NativeCampaignPayload
import model.Padding
import position.InAppPosition
import sdk.logging.Logger
import style.NextFocusNavigation
import style.Style
import style.TextStyle
import utils.InAppUtils
import actions.RatingChangeAction
import actions.SetTextAction

/**
 * Prefix put at the start of every log message written by the functions below.
 */
private const val TAG = "InApp_9.1.1_ViewEngineUtils"

/**
 * Draws a drawable resource onto a new ARGB_8888 bitmap of the drawable's intrinsic size. Returns
 * null when the resource yields no drawable or when any step throws.
 */
internal fun generateBitmapFromRes(sdkInstance: SdkInstance, context: Context, @DrawableRes resId: Int): Bitmap? {
    return try {
        sdkInstance.logger.log { "$TAG generateBitmapFromRes(): will generate bitmap for resId: $resId" }
        val drawable = ContextCompat.getDrawable(context, resId) ?: return null
        // Bounds must match the bitmap size, or draw() would render into an empty or wrong area of
        // the canvas.
        drawable.setBounds(0, 0, drawable.intrinsicWidth, drawable.intrinsicHeight)
        // A drawable with no intrinsic size, such as a plain color, reports -1 here; createBitmap
        // then throws, and the catch below returns null.
        val bm = Bitmap.createBitmap(
            drawable.intrinsicWidth,
            drawable.intrinsicHeight,
            Bitmap.Config.ARGB_8888
        )
        val canvas = Canvas(bm)
        drawable.draw(canvas)
        sdkInstance.logger.log { "$TAG generateBitmapFromRes(): generated bitmap for resId: $resId" }
        bm
    } catch (e: Throwable) {
        sdkInstance.logger.log(1, e) { "$TAG generateBitmapFromRes() : " }
        null
    }
}

internal fun scaleBitmap(imageBitmap: Bitmap, bitmapDimension: Size): Bitmap {
    // Filtering is on, so the resized image is smoothed rather than sampled pixel by pixel.
    return Bitmap.createScaledBitmap(imageBitmap, bitmapDimension.width, bitmapDimension.height, true)
}

/**
 * Makes focusView take focus and installs the back key listener on it, so a back press dismisses
 * inAppView.
 */
internal fun handleBackPress(
    sdkInstance: SdkInstance,
    context: Context,
    focusView: View,
    inAppView: View,
    payload: NativeCampaignPayload
) {
    sdkInstance.logger.log {
        "$TAG handleBackPress() : will set back press handling, inAppView.id: ${inAppView.id} focusView.id: ${focusView.id}"
    }
    // Non-intrusive campaigns do not take over the back key.
    if (payload.inAppType == "NON_INTRUSIVE") {
        return
    }
    // Key events reach only the focused view, so focus has to be set before the listener can fire.
    // All of it is posted to the main thread because it changes view state.
    ContextUtils.runOnMainThread {
        focusView.isFocusable = true
        focusView.isFocusableInTouchMode = true
        focusView.requestFocus()
        setBackPressListener(context, sdkInstance, focusView, inAppView, payload)
    }
}

/**
 * Installs a key listener that consumes only the back key's ACTION_DOWN. Every other key, and any
 * exception, returns false, so the event continues to other handlers.
 */
internal fun setBackPressListener(
    context: Context,
    sdkInstance: SdkInstance,
    focusView: View,
    inAppView: View,
    payload: NativeCampaignPayload
) {
    sdkInstance.logger.log {
        "$TAG setOnKeyListener() : "
    }
    focusView.setOnKeyListener { _, keyCode, event ->
        try {
            sdkInstance.logger.log {
                "$TAG setOnKeyListener() : action: ${event.action} keyCode: $keyCode"
            }
            if (event.action == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK) {
                sdkInstance.logger.log {
                    "$TAG setOnKeyListener() : on back button pressed"
                }
                val style = payload.primaryContainer.style
                val animation = style.animation
                // An animationRes of -1 means no exit animation. fillAfter keeps the end frame of
                // the animation instead of snapping back.
                if (animation != null && animation.animationRes != -1) {
                    sdkInstance.logger.log {
                        "$TAG setOnKeyListener() : animate exit"
                    }
                    val anim = AnimationUtils.loadAnimation(context, animation.animationRes)
                    anim.fillAfter = true
                    inAppView.animation = anim
                }
                sdkInstance.logger.log {
                    "$TAG setOnKeyListener() : removing view"
                }
                (inAppView.parent as ViewGroup).removeView(inAppView)

                // Dismissal runs only after the view has left the hierarchy, and returning true
                // stops the back press from also reaching the activity.
                dismissInApp(sdkInstance, payload.toInAppConfigMeta(sdkInstance), context)
                return@setOnKeyListener true
            }
        } catch (e: Throwable) {
            sdkInstance.logger.log(1, e) {
                "$TAG setOnKeyListener() : "
            }
        }

        sdkInstance.logger.log {
            "$TAG setOnKeyListener() :"
        }
        return@setOnKeyListener false
    }
}

/**
 * Writes content into every SetTextAction in actions, in place, and returns the same list. Other
 * action types are left untouched, and an empty list is returned as is.
 */
internal fun applyContentToActions(actions: List<Action>, content: String): List<Action> {
    val newActions = mutableListOf<SetTextAction>()
    actions.forEach {
        if (it is SetTextAction) {
            newActions.add(it)
        }
    }
    newActions.forEach {
        it.content = content
    }
    return actions
}

/**
 * Returns the first [RatingChangeAction] in [actions], or null if there is none.
 */
internal fun getRatingChangeAction(actions: List<Action>?): RatingChangeAction? {
    if (actions == null) {
        return null
    }
    return actions.filterIsInstance<RatingChangeAction>().firstOrNull()
}

/**
 * Requires view.layoutParams to be RelativeLayout.LayoutParams, or the cast throws. addRule adds
 * to rules already on the params and removes none, so a second call with a different alignment
 * keeps the earlier rules too.
 */
internal fun alignContainer(sdkInstance: SdkInstance, view: View, alignment: Alignment) {
    sdkInstance.logger.log {
        "$TAG alignContainer() : alignment: $alignment"
    }
    // For example, BOTTOM_RIGHT sets ALIGN_PARENT_BOTTOM and ALIGN_PARENT_RIGHT, which pins the
    // view to the parent's lower right corner.
    val params = view.layoutParams as RelativeLayout.LayoutParams
    when (alignment) {
        Alignment.CENTER -> {
            params.addRule(RelativeLayout.CENTER_VERTICAL)
            params.addRule(RelativeLayout.CENTER_HORIZONTAL)
        }
        Alignment.TOP_LEFT -> {
            params.addRule(RelativeLayout.ALIGN_PARENT_TOP)
            params.addRule(RelativeLayout.ALIGN_PARENT_LEFT)
        }
        Alignment.TOP_RIGHT -> {
            params.addRule(RelativeLayout.ALIGN_PARENT_TOP)
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
        }
        Alignment.BOTTOM_LEFT -> {
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
            params.addRule(RelativeLayout.ALIGN_PARENT_LEFT)
        }
        Alignment.BOTTOM_RIGHT -> {
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
        }
    }
    // Assigning the params back makes the view request a new layout, so the rules take effect.
    view.layoutParams = params
}

/**
 * Adds [padding] on every side of [containerLayout], on top of its current padding.
 */
internal fun addContainerPadding(padding: Int, containerLayout: RelativeLayout) {
    // A zero padding returns early and leaves the layout as it is, with no extra layout pass.
    if (padding != 0) {
        val currentPadding = Padding(
            containerLayout.paddingLeft,
            containerLayout.paddingRight,
            containerLayout.paddingTop,
            containerLayout.paddingBottom
        )
        containerLayout.setPadding(
            currentPadding.left + padding,
            currentPadding.top + padding,
            currentPadding.right + padding,
            currentPadding.bottom + padding
        )
    }
}

/**
 * Returns the gravity to set the position of [InAppPosition] for [HtmlNudgeCampaignPayload]
 * @param position [InAppPosition] to get gravity for.
 * @return gravity for provided [InAppPosition].
 *
 * getLayoutGravityFromPositionForHtmlNudge() returns gravity to position nudge as required.
 */
@Throws(InAppException::class)
internal fun getLayoutGravityFromPositionForHtmlNudge(sdkInstance: SdkInstance, position: InAppPosition): Int {
    sdkInstance.logger.log {
        "$TAG getLayoutGravityFromPositionForHtmlNudge(): will try to provide gravity for position: $position"
    }
    // TOP and BOTTOM are paired with START here, so HTML nudges hug the leading edge. Native
    // layouts use getLayoutGravityFromPosition, which centers them horizontally. Any other
    // position throws InAppException.
    val gravity = when (position) {
        InAppPosition.TOP -> Gravity.TOP or Gravity.START
        InAppPosition.BOTTOM -> Gravity.BOTTOM or Gravity.START
        InAppPosition.BOTTOM_LEFT -> Gravity.BOTTOM or Gravity.START
        InAppPosition.BOTTOM_RIGHT -> Gravity.BOTTOM or Gravity.END
        else -> throw InAppException("Unsupported InApp position: $position")
    }
    sdkInstance.logger.log {
        "$TAG getLayoutGravityFromPositionForHtmlNudge(): layout gravity: $gravity"
    }
    return gravity
}

/**
 * Sets InAppPosition gravity on [layoutParams].
 * @param sdkInstance [sdkInstance]
 * @param layoutParams [FrameLayout.LayoutParams] layout params to set the gravity on.
 * @param inAppPosition [InAppPosition] position to set the layout gravity from.
 *
 * For layouts that are aligned according to InAppPosition
 */
internal fun setGravityFromPosition(
    sdkInstance: SdkInstance,
    layoutParams: FrameLayout.LayoutParams,
    inAppPosition: InAppPosition
) {
    // Throws InAppException for any position other than TOP, BOTTOM, BOTTOM_LEFT and BOTTOM_RIGHT,
    // since that exception comes from getLayoutGravityFromPosition.
    layoutParams.gravity = getLayoutGravityFromPosition(sdkInstance, inAppPosition)
}

/**
 * Acts only on TV platforms and does nothing elsewhere. Each campaign in InAppCache's campaign map
 * that also has a cached view is removed from the screen, dismissed and reported with the reason
 * "app_background".
 */
internal fun removeViewOnAppBackground(context: Context, sdkInstance: SdkInstance) {
    sdkInstance.logger.log {
        "$TAG removeViewOnAppBackgroundIfRequired() : "
    }
    if (!ContextUtils.isTvPlatform(context)) {
        sdkInstance.logger.log {
            "$TAG removeViewOnAppBackgroundIfRequired() : platform type is not tv"
        }
        return
    }
    InAppCache.getCampaignMap(sdkInstance).forEach { entry ->
        val key = entry.key
        val payload = entry.value
        sdkInstance.logger.log {
            "$TAG removeViewOnAppBackgroundIfRequired() : removing $key"
        }
        // Campaigns with no view in the view map are skipped, so none of the dismissal steps run
        // for them.
        val view = InAppCache.getViewMap()[key] ?: return@forEach
        // Only the view detach is posted to the main thread. The dismissal calls below run on the
        // calling thread right away, possibly before the view is actually gone.
        ContextUtils.runOnMainThread {
            (view.parent as ViewGroup).removeView(view)
        }
        // The campaign map's values are passed as InAppConfigMeta. handleDismissForTV also drops
        // this key from the view map.
        handleDismissForTV(sdkInstance, payload)
        InAppRemover.remove(context, sdkInstance, payload, "app_background")
        sdkInstance.logger.log {
            "$TAG removeViewOnAppBackgroundIfRequired() : view removed for $key"
        }

        // Runs once per removed campaign. After the first call has finished the activity, later
        // calls find another activity class and do nothing.
        dismissMoEngageActivityIfNeeded(sdkInstance, context)
    }
}

/**
 * Only NON_INTRUSIVE native or HTML nudge payloads are removed from the nudge cache, keyed by
 * their position and campaign id. Other payloads return without changes.
 */
internal fun removeNonIntrusiveNudgeFromCache(sdkInstance: SdkInstance, campaignPayload: CampaignPayload) {
    sdkInstance.logger.log {
        "$TAG removeNonIntrusiveNudgeFromCache() : "
    }
    if (campaignPayload.inAppType != "NON_INTRUSIVE") {
        return
    }
    val position = when (campaignPayload) {
        is NativeCampaignPayload -> campaignPayload.position
        is HtmlNudgeCampaignPayload -> campaignPayload.position
        else -> return
    }
    NudgeCacheManager.removeNudgeFromCache(sdkInstance, position, campaignPayload.campaignId)
}

/**
 * Reports the dismissal to the controller, then records the campaign as dismissed for the current
 * activity name. Both calls read that name separately.
 */
internal fun dismissInApp(sdkInstance: SdkInstance, inAppConfigMeta: InAppConfigMeta, context: Context) {
    InAppManager.getInAppController(sdkInstance)
        .run {
            onDismiss(inAppConfigMeta, InAppPreferences.getNotNullCurrentActivityName(), context)
            updateDismissedState(InAppPreferences.getNotNullCurrentActivityName(), inAppConfigMeta.campaignId)
        }
}

/**
 * Does nothing unless in-app is enabled in remote config and the device is a TV. Otherwise it
 * finishes the current activity if its class matches the in-app activity name below.
 */
internal fun dismissMoEngageActivityIfNeeded(sdkInstance: SdkInstance, context: Context) {
    if (!sdkInstance.remoteConfig.inAppConfig.isEnabled() || !ContextUtils.isTvPlatform(context)) {
        return
    }
    // close the activity if in foreground
    val activity = InAppPreferences.getCurrentActivity()
    if (activity == null) {
        sdkInstance.logger.log {
            "$TAG dismissMoEngageActivityIfNeeded() : "
        }
        return
    }
    if (activity::class.java.name == "com.moengage.inapp.internal.activity.MoEInAppActivity") {
        sdkInstance.logger.log {
            "$TAG dismissMoEngageActivityIfNeeded() : Finishing MoEngage Activity"
        }
        ContextUtils.runOnMainThread {
            activity.finish()
        }
        // wait for the activity to close, for a second at most; on the main thread the posted
        // finish cannot run while waiting, so there is no wait
        var activityName: String?
        val waitUntil = System.currentTimeMillis() + 1000
        // The do-while always reads the name at least once. It then keeps polling while off the
        // main thread, under one second, and while no other activity with a non-null name has
        // become current.
        do {
            activityName = InAppPreferences.getCurrentActivityName()
        } while (Looper.myLooper() != Looper.getMainLooper() && System.currentTimeMillis() < waitUntil && (InAppPreferences.getCurrentActivity() == null || activityName == null ||
            activityName == "com.moengage.inapp.internal.activity.MoEInAppActivity"
        ))
    }
}

/**
 * Returns a new [GradientDrawable] with the given [border] applied for the given [density].
 */
internal fun getBorder(border: Border, density: Float): GradientDrawable {
    // Builds a fresh, empty GradientDrawable, so only the border properties are set and it has no
    // fill color.
    return applyBorder(border, GradientDrawable(), density)
}

/**
 * This method [applyBorder] applies [border] to provided [drawable] based on passed [density].
 */
internal fun applyBorder(
    border: Border,
    drawable: GradientDrawable,
    density: Float
): GradientDrawable {
    // Radius and width are in density-independent units. A zero radius leaves the drawable's
    // corners as they were rather than forcing them square.
    if (border.radius != 0.0) {
        drawable.cornerRadius = border.radius.toFloat() * density
    }

    // No stroke is drawn unless there is both a color and a non-zero width. The width is truncated
    // to whole pixels: 1.5 at density 2.0 gives 3px, while 0.3 at density 2.625 gives 0px.
    if (border.color != null && border.width != 0.0) {
        drawable.setStroke(
            (border.width * density).toInt(),
            toColorInt(border.color)
        )
    }
    return drawable
}

/**
 * This method [createStateListDrawable] creates and returns drawable that represents view for both normal and
 * focus state.
 *
 * states:
 *  - Focus State: background color and border defined at [TextStyle.focus]
 *  - Normal State: background color defined at [TextStyle.background] and border
 *  defined at [TextStyle.border]
 */
internal fun createStateListDrawable(
    sdkInstance: SdkInstance,
    density: Float,
    style: TextStyle
): StateListDrawable {
    sdkInstance.logger.log { "$TAG getStateLisDrawable() : " }
    // StateListDrawable uses the first entry whose states match, so the focused entry has to be
    // added before the empty wildcard entry, or focus would never show.
    val stateListDrawable = StateListDrawable()
    val focusStyle = style.focus
    // Without a focus style, the view looks the same whether focused or not.
    if (focusStyle != null) {
        stateListDrawable.addState(
            intArrayOf(android.R.attr.state_focused),
            createBorderDrawable(focusStyle.background?.color, focusStyle.border, density)
        )
    }
    val defaultBackground = style.background
    // Without a default background, no wildcard entry is added. The unfocused state then has no
    // matching drawable, even when style.border is set.
    if (defaultBackground != null) {
        stateListDrawable.addState(
            intArrayOf(),
            createBorderDrawable(defaultBackground.color, style.border, density)
        )
    }
    sdkInstance.logger.log { "$TAG getStateLisDrawable() : completed" }
    return stateListDrawable
}

/**
 * This method [createBorderDrawable] creates and returns drawable with background [color] and [border],
 * either of which may be absent.
 */
private fun createBorderDrawable(
    color: ColorValue?,
    border: Border?,
    density: Float
): GradientDrawable {
    // A null color leaves the drawable with no fill, and a null border leaves it with no stroke or
    // radius.
    val defaultDrawable = GradientDrawable()
    if (color != null) {
        defaultDrawable.setColor(toColorInt(color))
    }
    if (border != null) {
        applyBorder(border, defaultDrawable, density)
    }
    return defaultDrawable
}

/**
 * This method [getFontColorStateList] creates and returns [ColorStateList]. It first prepares
 * a list of states of the view and a list of colors, one for each of those states.
 *
 * After states and color list [ColorStateList] is created and returned.
 */
internal fun getFontColorStateList(sdkInstance: SdkInstance, style: TextStyle): ColorStateList {
    sdkInstance.logger.log { "$TAG getFontColorStateList() : " }
    val colorList = ArrayList<Int>()
    // -1 in the first slot marks that no focus color was added. states and colorList must stay the
    // same length and in the same order for ColorStateList.
    var states = arrayOf(intArrayOf(-1), intArrayOf())

    val focusFontStyle = style.focus?.font

    if (focusFontStyle != null) {
        sdkInstance.logger.log { "$TAG getFontColorStateList() : adding color" }
        colorList.add(toColorInt(focusFontStyle.color))
        // With a focus font, the result is states [[state_focused], []] and colors [focus color,
        // default color]. The focused row comes first because ColorStateList uses the first
        // matching row.
        states[0] = intArrayOf(android.R.attr.state_focused)
    }

    // color for the default state
    colorList.add(toColorInt(style.font.color))

    // drop the focus state slot when no focus color was set
    if (states[0][0] == -1) {
        // Without a focus font, only the empty wildcard row remains, giving states [[]] with the
        // single default color for every state.
        states = arrayOf(states[1])
    }

    val colorStateList = ColorStateList(states, colorList.toIntArray())
    sdkInstance.logger.log {
        "$TAG getFontColorStateList() : states: ${states.contentToString()}"
    }
    return colorStateList
}

/**
 * Returns the gravity to set the position of [InAppPosition]
 * @param position [InAppPosition] to get gravity for.
 * @return gravity for provided [InAppPosition].
 */
private fun getLayoutGravityFromPosition(
    sdkInstance: SdkInstance,
    position: InAppPosition
): Int {

    sdkInstance.logger.log {
        "$TAG getLayoutGravityFromPosition(): will try to provide gravity for position: $position"
    }

    // Centers TOP and BOTTOM horizontally, and pins BOTTOM_LEFT and BOTTOM_RIGHT to the leading or
    // trailing edge. Any other position throws InAppException.
    val gravity = when(position) {
        InAppPosition.TOP -> {
            Gravity.TOP or Gravity.CENTER_HORIZONTAL
        } InAppPosition.BOTTOM -> {
            Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
        } InAppPosition.BOTTOM_LEFT -> {
        Gravity.BOTTOM or Gravity.START
    } InAppPosition.BOTTOM_RIGHT -> {
        Gravity.BOTTOM or Gravity.END
    } else -> {
        throw InAppException("Unsupported InApp position: $position")

    }
    }

    sdkInstance.logger.log {
        "$TAG getLayoutGravityFromPosition(): layout gravity: $gravity"
    }

    return gravity
}

/**
 * Changes the text size only for Buttons. The widget's style must be a TextStyle, or the cast
 * throws. The focus font size is used only when the view has focus and a focus style exists;
 * otherwise the normal font size applies.
 */
internal fun updateTextSizeOnFocusChange(
    sdkInstance: SdkInstance,
    view: View,
    widget: InAppWidget,
    hasFocus: Boolean
) {
    sdkInstance.logger.log {
        "$TAG updateTextSizeOnFocusChange() : hasFocus:$hasFocus"
    }
    if (view is Button) {
        val style = widget.component.style as TextStyle
        val size = if (hasFocus && style.focus != null) style.focus.font.size else style.font.size
        sdkInstance.logger.log {
            "$TAG updateTextSizeOnFocusChange() : size $size"
        }
        // The textSize setter treats the value as scaled pixels, so the style's size follows the
        // user's font scale.
        view.textSize = size
    }
}

/**
 * Returns null for NONE, which means no alignment was given. Each caller then picks its own
 * default.
 */
internal fun toLayoutGravity(viewAlignment: ViewAlignment): Int? {
    return when (viewAlignment) {
        ViewAlignment.LEFT -> Gravity.START
        ViewAlignment.RIGHT -> Gravity.END
        ViewAlignment.CENTER -> Gravity.CENTER
        ViewAlignment.TOP -> Gravity.TOP
        ViewAlignment.BOTTOM -> Gravity.BOTTOM
        ViewAlignment.NONE -> null
    }
}

internal fun setContainerGravity(container: LinearLayout, viewAlignment: ViewAlignment) {
    val layoutGravity = toLayoutGravity(viewAlignment)
    Logger.print {
        "$TAG setContainerGravity(): viewAlignment: $viewAlignment, gravity: $layoutGravity"
    }
    // With no alignment, a container is always centered horizontally, whatever its orientation.
    container.gravity = layoutGravity ?: Gravity.CENTER_HORIZONTAL
}

internal fun setLinearLayoutGravity(
    layoutParams: LinearLayout.LayoutParams,
    parentOrientation: Orientation,
    inAppStyle: Style
) {
    val layoutGravity = toLayoutGravity(inAppStyle.viewAlignment)
    // When no alignment is given and the parent is horizontal, the gravity already in the params
    // is kept.
    if (layoutGravity == null) {
        //if user does not provide alignment, defaults to center in cases of vertical orientation.
        if (parentOrientation == Orientation.VERTICAL) {
            layoutParams.gravity = Gravity.CENTER_HORIZONTAL
        }
        return
    }
    layoutParams.gravity = layoutGravity
}

internal fun setFrameLayoutGravity(
    layoutParams: FrameLayout.LayoutParams,
    parentOrientation: Orientation,
    inAppStyle: Style
) {
    val layoutGravity = toLayoutGravity(inAppStyle.viewAlignment)
    // Same rule as setLinearLayoutGravity, applied to FrameLayout params.
    if (layoutGravity == null) {
        //if user does not provide alignment, defaults to center in cases of vertical orientation.
        if (parentOrientation == Orientation.VERTICAL) {
            layoutParams.gravity = Gravity.CENTER_HORIZONTAL
        }
        return
    }
    layoutParams.gravity = layoutGravity
}

/**
 * Sets the margins of [style] on [layoutParams], scaled against the width of the parent view.
 */
internal fun setLayoutMargins(
    layoutParams: LinearLayout.LayoutParams,
    style: Style,
    parentViewDimensions: Size
) {
    val margin = style.margin
    // Top and bottom margins are also computed against the parent's width, not its height, so all
    // four sides scale with one dimension.
    layoutParams.leftMargin = InAppUtils.transformToPx(margin.left, parentViewDimensions.width)
    layoutParams.rightMargin = InAppUtils.transformToPx(margin.right, parentViewDimensions.width)
    layoutParams.topMargin = InAppUtils.transformToPx(margin.top, parentViewDimensions.width)
    layoutParams.bottomMargin = InAppUtils.transformToPx(margin.bottom, parentViewDimensions.width)
}

/**
 * Sets [drawable] as the background of [view] and clips the view to its outline.
 */
internal fun setBackgroundWithOutline(view: View, drawable: Drawable) {
    view.background = drawable
    // The BACKGROUND provider takes its outline from the drawable. With clipping on, rounded
    // corners of a GradientDrawable also clip the view's content.
    view.outlineProvider = ViewOutlineProvider.BACKGROUND
    view.clipToOutline = true
}

/**
 * Clears the showing flag, stops all in-app timers, drops the campaign's cached view, dismisses
 * the campaign on the controller and calls clearMessage(). Any exception is caught and only a
 * message is logged, without the error itself.
 */
internal fun handleDismissForTV(
    sdkInstance: SdkInstance,
    inAppConfigMeta: InAppConfigMeta
) {
    try {
        sdkInstance.logger.log {
            "$TAG handleDismissForTV() : "
        }
        InAppManager.getInAppController(sdkInstance)
            .run {
                sdkInstance.logger.log {
                    "$TAG handleDismissForTV() : handle dismiss"
                }
                InAppPreferences.setInAppShowing(false)
                InAppTimerManager.getInstance().stopAll()
                // The campaign id is used as the view-map key here, matching the keys that
                // removeViewOnAppBackground looks up.
                InAppCache.getViewMap().remove(inAppConfigMeta.campaignId)
                InAppManager.getInAppController(sdkInstance).dismissCampaign(inAppConfigMeta, DismissType.DISMISS)
                sdkInstance.logger.log {
                    "$TAG handleDismissForTV() : removing runnables"
                }
                clearMessage()
            }
    } catch (e: Throwable) {
        sdkInstance.logger.log {
            "$TAG handleDismissForTV() : "
        }
    }
}

/**
 * Hides the soft keyboard for view's window, but only on TV platforms. A null view or a non-TV
 * device returns without doing anything.
 */
internal fun hideSoftKeyBoard(sdkInstance: SdkInstance, view: View?) {
    try {
        sdkInstance.logger.log {
            "$TAG hideSoftKeyBoard() : "
        }
        if (view == null) {
            sdkInstance.logger.log {
                "$TAG hideSoftKeyBoard() : None of the view is in the focus"
            }
            return
        }
        if (!ContextUtils.isTvPlatform(view.context)) {
            sdkInstance.logger.log {
                "$TAG hideSoftKeyBoard() : Not a TV platform, keyboard hiding not required"
            }
            return
        }
        val inputMethodManager =
            view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        inputMethodManager.hideSoftInputFromWindow(view.windowToken, 0)
    } catch (e: Throwable) {
        sdkInstance.logger.log {
            "$TAG hideSoftKeyBoard() : "
        }
    }
}

/**
 * This method [setupClickActions] sets the onClick listener for view with List<Action> as per the
 * [actions] presents or not.
 *
 * Without actions the view is hidden from accessibility services and marked not clickable;
 * otherwise clicks are handed over to [executeActions].
 */
internal fun setupClickActions(
    sdkInstance: SdkInstance,
    view: View,
    actions: List<Action>?,
    inAppView: View,
    payload: NativeCampaignPayload
) {
    sdkInstance.logger.log {
        "$TAG addAction() : will add action"
    }
    // Only a null list takes this path. An empty list still gets a click listener that runs no
    // actions.
    if (actions == null) {
        //accessibility for screen readers
        sdkInstance.logger.log {
            "$TAG addAction() : View does not have any actionType."
        }
        view.importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
        // The delegate removes the click action and the clickable flag from the accessibility
        // node, so services do not offer to activate a view that does nothing.
        ViewCompat.setAccessibilityDelegate(
            view,
            object : AccessibilityDelegateCompat() {
                override fun onInitializeAccessibilityNodeInfo(
                    host: View,
                    info: AccessibilityNodeInfoCompat
                ) {
                    super.onInitializeAccessibilityNodeInfo(host, info)
                    info.removeAction(AccessibilityNodeInfoCompat.AccessibilityActionCompat.ACTION_CLICK)
                    info.isClickable = false
                }
            }
        )
        return
    }
    // Passing the clicked view along lets executeActions get the live view at click time.
    view.setOnClickListener {
        executeActions(sdkInstance, actions, inAppView, payload, it)
    }
}

/**
 * This method[executeActions]  will execute actions based on the "actionType".
 *
 * Here [setupClickActions] will get OnClickListener to click then will execute the actions
 * for particular view [view].
 */
private fun executeActions(
    sdkInstance: SdkInstance,
    actions: List<Action>,
    inAppView: View,
    payload: NativeCampaignPayload,
    view: View
) {
    // Runs every action in list order with one ActionHandler made for the current activity. If
    // there is no activity, nothing runs. An exception stops the remaining actions for that click
    // and is logged.
    try {
        sdkInstance.logger.log {
            "$TAG onClick() : Will try to execute actionType: $actions"
        }
        val activity = InAppPreferences.getCurrentActivity()
        if (activity == null) {
            sdkInstance.logger.log {
                "$TAG onClick() : Activity is null, Returning"
            }
            return
        }
        val handler =
            ActionHandler(activity, sdkInstance)
        for (action in actions) {
            sdkInstance.logger
                .log { "$TAG onClick() : Will execute actionType: $action" }
            handler.executeAction(inAppView, action, payload)
        }
    } catch (e: Throwable) {
        sdkInstance.logger.log(1, e) { "$TAG onClick() : Error." }
    }
}

internal fun addNextFocusToTheView(
    sdkInstance: SdkInstance,
    view: View,
    nextFocusNavigation: NextFocusNavigation?
) {
    sdkInstance.logger.log {
        "$TAG addNextFocusToTheView() : ${nextFocusNavigation}"
    }
    // With no navigation data, the view keeps Android's default focus search.
    if (nextFocusNavigation == null) {
        sdkInstance.logger.log {
            "$TAG addNextFocusToTheView() : nextFocusNavigation is null"
        }
        return
    }
    // navigation ids are offset by 30000
    view.nextFocusUpId = nextFocusNavigation.up + 30000
    view.nextFocusRightId = nextFocusNavigation.right + 30000
    view.nextFocusDownId = nextFocusNavigation.down + 30000
    view.nextFocusLeftId = nextFocusNavigation.left + 30000

    sdkInstance.logger.log {
        "$TAG addNextFocusToTheView() : next focus IDs on the view are set."
    }
}

/**
 * This method [toColorInt] converts the alpha, red, green and blue values of [color] into a color int.
 */
internal fun toColorInt(color: ColorValue) = Color.argb(
    (color.alpha * 0xFF + 0.5f).toInt(),
    color.red, color.green, color.blue,
)

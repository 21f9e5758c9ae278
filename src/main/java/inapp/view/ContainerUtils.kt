package inapp.view

import accessibility.AccessibilityData
import android.graphics.Outline
import android.view.View
import android.view.ViewGroup
import android.view.ViewOutlineProvider
import android.widget.LinearLayout
import android.widget.ScrollView
import layout.Orientation
import model.SdkInstance
import style.Background
import style.ContainerStyle

/**
 * A nested container without a width of its own wraps its content.
 */
internal fun applyContainerSize(layoutParams: LinearLayout.LayoutParams, orientation: Orientation, style: ContainerStyle) {
    if (style.width == 0.0) {
        layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT
    }
}

/**
 * Gives a container the description screen readers announce.
 */
internal fun applyContentDescription(view: View, accessibilityData: AccessibilityData?) {
    val description = accessibilityData?.description ?: return
    view.contentDescription = description
}

internal fun setScrollAttributes(sdkInstance: SdkInstance, scrollView: ScrollView, background: Background?) {
    sdkInstance.logger.log { "InApp_9.1.1_ViewEngineUtils setScrollAttributes() : background: $background" }
    // The content fills the scroll view, so the container's background covers it whole.
    scrollView.isFillViewport = true
}

/**
 * Clips [view] to a rectangle with corners of [radius] px.
 */
internal fun setBorderRadius(radius: Int, view: View) {
    view.outlineProvider = object : ViewOutlineProvider() {
        override fun getOutline(view: View, outline: Outline) {
            outline.setRoundRect(0, 0, view.width, view.height, radius.toFloat())
        }
    }
    view.clipToOutline = true
}

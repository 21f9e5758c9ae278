package inapp.nudge

import android.view.ViewGroup
import android.widget.RelativeLayout
import app.config.Size
import campaign.payload.WidgetBuilderMeta
import style.ContainerStyle
import utils.InAppUtils

/**
 * Sizes the primary container of a non-intrusive nudge: its own width, as tall as its content.
 */
internal class NudgeBuilder(widgetBuilderMeta: WidgetBuilderMeta) : WidgetBuilder(widgetBuilderMeta) {

    fun setPrimaryContainerDimensions(containerView: RelativeLayout, containerStyle: ContainerStyle, maxDimension: Size) {
        val margins = InAppUtils.marginsFromStyle(widgetBuilderMeta.displayInfo.deviceDimensions, containerStyle.margin)
        containerView.layoutParams = RelativeLayout.LayoutParams(maxDimension.width, ViewGroup.LayoutParams.WRAP_CONTENT)
            .apply { setMargins(margins.left, margins.top, margins.right, margins.bottom) }
    }
}

package inapp.nudge

import android.widget.ImageView
import campaign.payload.WidgetBuilderMeta
import enums.DisplaySize
import style.ContainerStyle

/**
 * Sizes the parts of a resizable nudge.
 */
internal open class WidgetBuilder(protected val widgetBuilderMeta: WidgetBuilderMeta) {

    /** A minimised nudge crops its background image to the smaller box; a full-screen one stretches it. */
    fun resizeableNudge(containerStyle: ContainerStyle, imageView: ImageView) {
        imageView.scaleType = if (containerStyle.displaySize == DisplaySize.MINIMISED) {
            ImageView.ScaleType.CENTER_CROP
        } else {
            ImageView.ScaleType.FIT_XY
        }
    }
}

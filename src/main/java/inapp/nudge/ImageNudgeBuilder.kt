/*
 * Wraps the image view of a resizable nudge in a new frame that is as wide as its parent and as
 * tall as its content. createView reads only the image view and the builder meta; its other
 * arguments, the GIF file and the image style are not read here.
 */
package inapp.nudge

import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import app.config.Size
import campaign.payload.WidgetBuilderMeta
import style.ImageStyle
import java.io.File

/**
 * Wraps the GIF of a resizable nudge in a frame that fills the nudge's width.
 */
internal class ImageNudgeBuilder(
    widgetBuilderMeta: WidgetBuilderMeta,
    private val imageView: ImageView,
    gifFile: File?,
    imageStyle: ImageStyle
) : WidgetBuilder(widgetBuilderMeta) {

    fun createView(parentOrientation: layout.Orientation, primaryContainer: RelativeLayout, toExclude: Size): View {
        widgetBuilderMeta.sdkInstance.logger.log { "InApp_9.1.1_ImageNudgeBuilder createView() : " }
        return FrameLayout(widgetBuilderMeta.context).apply {
            layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            addView(imageView)
        }
    }
}

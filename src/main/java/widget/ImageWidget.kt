/*
 * Builds the view for an image component of an in-app campaign, either a static bitmap or a GIF.
 * create first checks that Glide is available, then treats the image as a GIF when its URL says
 * so, and works out the target size with calculateImageSize. loadBitmap or loadGif then download
 * the file, derive the height from an aspect ratio and give the ImageView provisional layout
 * params. create replaces those params with FrameLayout params carrying gravity and margins, and
 * adds padding and the accessibility text. A resizable GIF, meaning a GIF in a container with a
 * display size, is then wrapped by ImageNudgeBuilder together with its downloaded file.
 */
package widget

import inapp.cache.HtmlAssetsCacheCleaner
import app.config.Size
import app.core.mapper.ContextUtils
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import campaign.payload.Border
import campaign.payload.InAppWidget
import campaign.payload.WidgetBuilderMeta
import inapp.display.ImageLoader
import inapp.nudge.ImageNudgeBuilder
import inapp.view.scaleBitmap
import inapp.view.setFrameLayoutGravity
import java.io.File
import utils.InAppUtils
import inapp.exceptions.ImageFailureException
import enums.DisplaySize
import layout.Orientation
import style.ContainerStyle
import style.ImageStyle

internal class ImageWidget(
    widgetBuilderMeta: WidgetBuilderMeta,
    private val primaryContainer: RelativeLayout,
) : WidgetBase(widgetBuilderMeta) {

    private val logTag = "InApp_9.1.1_ImageWidget"

    /**
     * Throws UnsupportedOperationException without Glide, and passes on the ImageFailureException
     * that the loaders throw when a download fails.
     */
    override fun create(widget: InAppWidget, parentOrientation: Orientation, toExclude: Size): View {
        // Only the GIF path sets this, and it is used only for the resizable-GIF wrapper.
        var tempFile: File? = null
        widgetBuilderMeta.sdkInstance.logger.log {
            logTag +" create() : Will create image widget: $widget"
        }

        // The check applies to static images as well as GIFs, and runs before anything is
        // downloaded.
        if(!ImageLoader.isGlideAvailable()) {
            widgetBuilderMeta.sdkInstance.logger.log(1) {
                "$logTag create() : Image is of gif type, Glide dependency is missing"
            }
            throw UnsupportedOperationException(
                "Library support not found: Image and GIF require Glide library."
            )
        }

        // A null URL counts as not a GIF, so it reaches loadBitmap, which throws "Image url
        // missing".
        val isGif = widget.component.imageUrl?.let { ContextUtils.isGif(it) } ?: false
        val containerStyle = widgetBuilderMeta.campaign.primaryContainer.style
        // This one flag chooses three things: sizing by container rather than image style, centred
        // gravity, and wrapping by ImageNudgeBuilder.
        val isGifResizable = isGif && containerStyle.displaySize != null

        // A style that is not an ImageStyle makes this cast throw ClassCastException.
        val imageStyle = widget.component.style as ImageStyle
        val dimensions = calculateImageSize(
            isResizable = isGifResizable,
            containerStyle = containerStyle,
            imageStyle = imageStyle,
            toExclude = toExclude
        )

        val imageView = ImageView(widgetBuilderMeta.context)
        if (isGif) {
            tempFile = loadGif(imageView, isGifResizable, widget, imageStyle, dimensions, imageStyle.border)
        } else {
            loadBitmap(imageView, widget, dimensions, imageStyle.border)
        }

        // The loaders must run first, because a new ImageView has no layout params until they set
        // them; only the width and height are carried over.
        val imageLayoutParams = FrameLayout.LayoutParams(
            imageView.layoutParams.width, imageView.layoutParams.height
        )
        // A resizable GIF is always centred; any other image takes its gravity from the parent
        // orientation and the image style.
        if (isGifResizable) {
            imageLayoutParams.gravity = Gravity.CENTER
        } else {
            setFrameLayoutGravity(imageLayoutParams, parentOrientation, imageStyle)
        }
        // Margins and padding both come from the image style, resolved against the display size.
        val marginSpacing = InAppUtils.marginsFromStyle(widgetBuilderMeta.displayInfo.displaySize, imageStyle.margin)
        widgetBuilderMeta.sdkInstance.logger.log { "$logTag create() : Image marginSpacing: $marginSpacing" }
        imageLayoutParams.setMargins(marginSpacing.left, marginSpacing.top, marginSpacing.right, marginSpacing.bottom)
        imageView.layoutParams = imageLayoutParams
        val paddingStyle = InAppUtils.paddingFromStyle(imageStyle.padding, widgetBuilderMeta.displayInfo.displaySize)
        widgetBuilderMeta.sdkInstance.logger.log { "$logTag create() : Image Padding: $paddingStyle" }
        imageView.setPadding(paddingStyle.left, paddingStyle.top, paddingStyle.right, paddingStyle.bottom)

        imageView.contentDescription = widget.component.accessibilityData?.description
        // Every case except a resizable GIF returns the bare ImageView.
        if (!isGifResizable) {
            widgetBuilderMeta.sdkInstance.logger.log {
                "$logTag create() : widget: $widget creation completed"
            }
            return imageView

        }
        widgetBuilderMeta.sdkInstance.logger.log { "$logTag create() : resizeable gif, creating container" }
        // The downloaded GIF file is handed over so the wrapper can build the sized container
        // around the image.
        return ImageNudgeBuilder(
            widgetBuilderMeta, imageView, tempFile, imageStyle
        ).createView(
            parentOrientation, primaryContainer, toExclude
        )
    }

    /**
     * Downloads the bitmap for this campaign, keeps the target width, recomputes the height from
     * the bitmap's own ratio, then scales the bitmap and loads it with its border; a missing URL
     * or a null download throws ImageFailureException.
     */
    private fun loadBitmap(view: ImageView, widget: InAppWidget, dimensions: Size, border: Border) {
        widgetBuilderMeta.sdkInstance.logger.log {
            "$logTag loadBitmap() : will load bitmap in ImageView."
        }
        // With no URL there is no image to show.
        val url = widget.component.imageUrl ?: throw ImageFailureException("Image url missing")
        val cleaner = HtmlAssetsCacheCleaner(widgetBuilderMeta.context, widgetBuilderMeta.sdkInstance)
        val bitmap = cleaner.downloadBitmap(
            context = widgetBuilderMeta.context,
            urlString = url,
            campaignId = widgetBuilderMeta.campaign.campaignId
        ) ?: throw ImageFailureException("Image download failure")

        // For example, a 400×200 bitmap with a target width of 600 gets height 600*200/400 = 300;
        // the integer multiplication runs before the division, which truncates.
        val realDimensions = Size(
            width = bitmap.width,
            height = bitmap.height
        )

        widgetBuilderMeta.sdkInstance.logger.log { "$logTag loadBitmap() : Image dimensions: $realDimensions" }

        // Aspect ratio
        dimensions.height = realDimensions.height * dimensions.width / realDimensions.width

        widgetBuilderMeta.sdkInstance.logger.log { "$logTag loadBitmap() : Final dimensions: $dimensions" }
        // These LinearLayout params are replaced in create by FrameLayout params of the same
        // size.
        view.layoutParams = LinearLayout.LayoutParams(dimensions.width, dimensions.height)
        // The bitmap is scaled to the final size before loading, so the view shows it at exactly
        // these pixels.
        val scaledBitmap = scaleBitmap(bitmap, dimensions)
        ImageLoader.loadBitmap(
            context = widgetBuilderMeta.context,
            sdkInstance = widgetBuilderMeta.sdkInstance,
            imageView = view,
            bitmap = scaledBitmap,
            border = border,
            density = widgetBuilderMeta.density,
            isSquareBitmap = false
        )
        widgetBuilderMeta.sdkInstance.logger.log {
            "$logTag loadBitmap() : completed"
        }
    }

    /**
     * Downloads the GIF for this campaign and returns its file. With no URL it returns null and
     * downloads nothing; a null or missing file throws ImageFailureException.
     */
    private fun loadGif(
        view: ImageView, isResizable: Boolean, widget: InAppWidget, imageStyle: ImageStyle,
        dimensions: Size, border: Border
    ): File? {
        widgetBuilderMeta.sdkInstance.logger.log {
            "$logTag loadGif() : will load gif in ImageView."
        }
        val url = widget.component.imageUrl ?: return null

        val cleaner = HtmlAssetsCacheCleaner(widgetBuilderMeta.context, widgetBuilderMeta.sdkInstance)
        val tempFile = cleaner.download(url, widgetBuilderMeta.campaign.campaignId)
        if (tempFile == null || !tempFile.exists()) {
            throw ImageFailureException("Gif Download failure")
        }
        // The height below comes from the ratio of the style's width and height, not from the
        // file. For example, a 300×150 style with width 500 gives 250, computed in floating point
        // and then truncated.
        widgetBuilderMeta.sdkInstance.logger.log {
            "$logTag loadGif() : Real dimensions: ViewDimension(width:${imageStyle.width.toInt()}, height: ${imageStyle.height.toInt()}"
        }
        // Aspect ratio
        dimensions.height = (imageStyle.height * dimensions.width / imageStyle.width).toInt()
        widgetBuilderMeta.sdkInstance.logger.log { "$logTag loadGif() : Final Dimensions: $dimensions" }

        // A resizable GIF is stretched to the exact size with FIT_XY; otherwise FIT_CENTER keeps
        // the frame's proportions inside the view.
        if (isResizable) {
            view.layoutParams = FrameLayout.LayoutParams(dimensions.width, dimensions.height).apply {
                gravity = Gravity.CENTER
            }
            view.scaleType = ImageView.ScaleType.FIT_XY
        } else {
            view.layoutParams = LinearLayout.LayoutParams(dimensions.width, dimensions.height)
            view.scaleType = ImageView.ScaleType.FIT_CENTER
        }
        ImageLoader.loadGif(
            sdkInstance = widgetBuilderMeta.sdkInstance,
            context = widgetBuilderMeta.context,
            imageView = view,
            file = tempFile,
            border = border,
            density = widgetBuilderMeta.density
        )
        widgetBuilderMeta.sdkInstance.logger.log {
            "$logTag loadGif() : completed"
        }
        return tempFile
    }

    /**
     * Uses the fullscreen or container-style size for a resizable GIF and the image style's size
     * otherwise, then subtracts toExclude from both axes; for example, 1080×600 minus 40×0 gives
     * 1040×600.
     */
    private fun calculateImageSize(
        isResizable: Boolean, containerStyle: ContainerStyle,
        imageStyle: ImageStyle, toExclude: Size
    ): Size {
        widgetBuilderMeta.sdkInstance.logger.log { "$logTag getImageDimensions() : " }
        val dimensions: Size = if (isResizable) {
            if (containerStyle.displaySize == DisplaySize.FULLSCREEN) {
                InAppUtils.fullScreenDimensions(widgetBuilderMeta.displayInfo, containerStyle).also {
                    widgetBuilderMeta.sdkInstance.logger.log { "$logTag getImageDimensions(): fullscreen Dimensions: $it" }
                }
            } else {
                InAppUtils.calculateDimensions(widgetBuilderMeta.displayInfo.displaySize, containerStyle)
            }
        } else {
            InAppUtils.calculateDimensions(widgetBuilderMeta.displayInfo.displaySize, imageStyle)
        }
        widgetBuilderMeta.sdkInstance.logger.log { "$logTag getImageDimensions(): campaign Dimensions:$dimensions" }
        return Size(
            width = dimensions.width - toExclude.width,
            height = dimensions.height - toExclude.height
        )
    }
}

package utils

import app.config.Size
import campaign.payload.InAppContainer
import campaign.payload.ViewCreationMeta
import model.Padding
import style.ContainerStyle
import style.Spacing
import style.Style

/**
 * Turns the in-app styles, given in percent of the screen, into px.
 */
internal object InAppUtils {

    /** [value] percent of [dimension] px. */
    fun transformToPx(value: Double, dimension: Int): Int = (value * dimension / 100).toInt()

    fun calculateDimensions(displaySize: Size, style: Style) =
        Size(transformToPx(style.width, displaySize.width), transformToPx(style.height, displaySize.height))

    fun computedSize(displaySize: Size, style: Style) = calculateDimensions(displaySize, style)

    fun containerPadding(padding: Spacing, displaySize: Size) = Padding(
        transformToPx(padding.left, displaySize.width), transformToPx(padding.right, displaySize.width),
        transformToPx(padding.top, displaySize.height), transformToPx(padding.bottom, displaySize.height)
    )

    fun paddingFromStyle(padding: Spacing, displaySize: Size) = containerPadding(padding, displaySize)

    fun marginsFromStyle(displaySize: Size, margin: Spacing) = containerPadding(margin, displaySize)

    fun containerMargins(displaySize: Size, margin: Spacing) = marginsFromStyle(displaySize, margin)

    /**
     * [excluded] plus the border of [container] on both sides: what its children lose of their size.
     */
    fun computeDimension(container: InAppContainer, excluded: Size, density: Float): Size {
        val border = ((container.style.border?.width ?: 0.0) * density).toInt() * 2
        return Size(excluded.width + border, excluded.height + border)
    }

    /** The screen below the status bar, less the container's margins. */
    fun fullScreenDimensions(displayInfo: ViewCreationMeta, containerStyle: ContainerStyle): Size {
        val margins = marginsFromStyle(displayInfo.deviceDimensions, containerStyle.margin)
        return Size(
            displayInfo.deviceDimensions.width - margins.left - margins.right,
            displayInfo.deviceDimensions.height - displayInfo.statusBarHeight - margins.top - margins.bottom
        )
    }
}

package style

import enums.ViewAlignment

/** Left, right, top and bottom spacing, in percent of the screen width or height. */
data class Spacing(val left: Double, val right: Double, val top: Double, val bottom: Double)

/** The style every container and widget has; height and width are in percent of the screen. */
open class Style(
    val height: Double,
    val width: Double,
    val margin: Spacing,
    val padding: Spacing,
    val viewAlignment: ViewAlignment,
    val isVisible: Boolean,
) {
    constructor(style: Style) : this(
        style.height, style.width, style.margin, style.padding, style.viewAlignment, style.isVisible
    )

    override fun toString(): String =
        "Style(height=$height, width=$width, margin=$margin, padding=$padding, viewAlignment=$viewAlignment, isVisible=$isVisible)"
}

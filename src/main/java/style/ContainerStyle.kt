/*
 * A container's style adds a border, a background, an animation, a display size and accessibility
 * data to the base style.
 */
package style

import accessibility.AccessibilityData
import campaign.payload.Border
import campaign.payload.ColorValue
import enums.DisplaySize

data class Background(val color: ColorValue?, val image: String?)

/** An Android animation resource; -1 when there is none. */
data class Animation(val animationRes: Int)

class ContainerStyle(
    style: Style,
    val border: Border?,
    val background: Background?,
    val animation: Animation?,
    val displaySize: DisplaySize?,
    val accessibility: AccessibilityData? = null,
) : Style(style) {
    /**
     * Accessibility is left out of the text.
     */
    override fun toString(): String =
        "ContainerStyle(${super.toString()}, border=$border, background=$background, animation=$animation, displaySize=$displaySize)"
}

package style

import campaign.payload.Border
import campaign.payload.Font

/** The look of a text or button widget while it has focus. */
internal data class FocusStyle(val font: Font, val background: Background?, val border: Border?)

internal class TextStyle(
    style: Style,
    val font: Font,
    val background: Background?,
    val border: Border?,
    val focus: FocusStyle?,
) : Style(style) {
    override fun toString(): String =
        "TextStyle(${super.toString()}, font=$font, background=$background, border=$border, focus=$focus)"
}

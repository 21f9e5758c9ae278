package component

import accessibility.AccessibilityData
import style.Style

/** A widget's content: its style, its text and its image. */
open class Component(
    val style: Style,
    val content: String?,
    val imageUrl: String?,
    val accessibilityData: AccessibilityData?,
) {
    override fun toString(): String =
        "Component(style=$style, content=$content, imageUrl=$imageUrl, accessibilityData=$accessibilityData)"
}

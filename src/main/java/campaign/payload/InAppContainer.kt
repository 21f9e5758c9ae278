/*
 * Describes one in-app container element: its style, its orientation, whether it is the primary
 * container, and its untyped list of child widgets. The id is passed on to InAppElement.
 */
package campaign.payload

import layout.Orientation
import style.ContainerStyle

internal class InAppContainer(
    id: Int,
    val style: ContainerStyle,
    val orientation: Orientation,
    val isPrimaryContainer: Boolean,
    val widgets: ArrayList<*>,
) : InAppElement(id) {
    override fun toString(): String =
        "InAppContainer(style=$style, orientation=$orientation, isPrimaryContainer=$isPrimaryContainer, " +
            "widgets=$widgets, ${super.toString()})"
}

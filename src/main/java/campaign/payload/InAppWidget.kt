/*
 * Describes one in-app widget element with a view type, a component, and optional actions and
 * focus navigation. Its toString prints the id directly and again through the parent's toString.
 */
package campaign.payload

import app.action.Action
import component.Component
import layout.ViewType
import style.NextFocusNavigation

internal class InAppWidget(
    id: Int,
    val viewType: ViewType,
    val component: Component,
    val actions: List<Action>?,
    val nextFocusNavigation: NextFocusNavigation?,
) : InAppElement(id) {
    override fun toString(): String =
        "InAppWidget(id=$id, viewType=$viewType, component=$component, actions=$actions, " +
            "nextFocusNavigation=$nextFocusNavigation) ${super.toString()}"
}

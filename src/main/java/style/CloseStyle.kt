/*
 * The close button's style: the base style plus a position.
 */
package style

import enums.Position

class CloseStyle(style: Style, val position: Position) : Style(style) {
    override fun toString(): String = "CloseStyle(${super.toString()}, position=$position)"
}

/*
 * Anchor of a native in-app: centre or one of four corners.
 */
package layout

enum class Alignment { CENTER, TOP_LEFT, TOP_RIGHT, BOTTOM_LEFT, BOTTOM_RIGHT }

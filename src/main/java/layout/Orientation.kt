/*
 * Direction in which a container lays out its children.
 */
package layout

enum class Orientation { VERTICAL, HORIZONTAL }

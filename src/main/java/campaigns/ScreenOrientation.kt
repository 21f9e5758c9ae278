/*
 * Lists the two screen orientations a campaign can declare support for.
 */
package campaigns

enum class ScreenOrientation { PORTRAIT, LANDSCAPE }

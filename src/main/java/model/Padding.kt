package model

/** Spacing on the four sides of a view, in px. */
data class Padding(val left: Int, val right: Int, val top: Int, val bottom: Int)

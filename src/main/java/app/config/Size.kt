package app.config

/** A width and height in pixels; views adjust them in place. */
data class Size(var width: Int, var height: Int)

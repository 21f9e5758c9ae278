package style

/** The widget ids that take focus next in each direction (TV). */
data class NextFocusNavigation(val up: Int, val right: Int, val down: Int, val left: Int)

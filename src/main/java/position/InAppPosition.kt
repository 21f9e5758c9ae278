package position

/** Where a nudge sits on the screen; ANY asks for a nudge at any free position. */
enum class InAppPosition { TOP, BOTTOM, BOTTOM_LEFT, BOTTOM_RIGHT, ANY }

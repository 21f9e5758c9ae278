package enums

/** The side of the container the close button sits on. */
enum class Position { LEFT, RIGHT }

package enums

/** How an in-app left the screen. */
enum class DismissType { DISMISS }

package enums

/** The icon shape of a custom rating bar. */
enum class RatingShape { STAR }

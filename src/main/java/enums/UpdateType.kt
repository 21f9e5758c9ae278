package enums

/** What the app reported about a campaign. */
enum class UpdateType { SHOWN, CLICKED, DISMISSED }

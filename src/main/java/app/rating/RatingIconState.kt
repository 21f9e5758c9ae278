package app.rating

import icons.IconStyle

/**
 * Represents the state of a rating icon.
 *
 * @property style The style of the icon
 * @property icon The icon to display
 */
data class RatingIconState(
    val style: IconStyle,
    val icon: String
)

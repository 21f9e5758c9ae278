package app.rating

import accessibility.AccessibilityData

/**
 * Represents an individual rating icon with its value, description, and states.
 *
 * @property value The value that this icon represents
 * @property description The description of this icon's value
 * @property selectedState The state of the icon when it is selected
 * @property unselectedState The state of the icon when it is not selected
 * @property accessibilityData Optional accessibility information
 */
data class RatingIcon(
    val value: Int,
    val description: String,
    val selectedState: RatingIconState,
    val unselectedState: RatingIconState,
    val accessibilityData: AccessibilityData?
)

/*
 * Styles of a rating widget. BaseRatingStyle adds a border and a star count to the base style. The
 * two subclasses copy a base rating style, and RatingStyle adds a star colour and half-step
 * rating.
 */
package style

import campaign.payload.Border
import campaign.payload.ColorValue

open class BaseRatingStyle(style: Style, val border: Border?, val numberOfStars: Int) : Style(style) {
    override fun toString(): String = "BaseRatingStyle(${super.toString()}, border=$border, numberOfStars=$numberOfStars)"
}

class RatingStyle(base: BaseRatingStyle, val color: ColorValue, val isHalfStep: Boolean) :
    BaseRatingStyle(base, base.border, base.numberOfStars) {
    override fun toString(): String = "RatingStyle(${super.toString()}, color=$color, isHalfStep=$isHalfStep)"
}

/**
 * Adds nothing; it copies a base rating style.
 */
class CustomRatingStyle(base: BaseRatingStyle) : BaseRatingStyle(base, base.border, base.numberOfStars)

/*
 * A rating component with a map of rating icons keyed by integer and no content, image or
 * accessibility data.
 */
package component

import app.rating.RatingIcon
import style.Style

class CustomRatingComponent(style: Style, val ratingIcons: Map<Int, RatingIcon>) :
    Component(style, null, null, null) {
    override fun toString(): String = "CustomRatingComponent(${super.toString()}, ratingIcons=$ratingIcons)"
}

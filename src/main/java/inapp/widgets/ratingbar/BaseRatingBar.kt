package inapp.widgets.ratingbar

import android.content.Context
import android.widget.RatingBar

/**
 * The rating bar of in-app rating widgets; the star and the custom icon bars extend it.
 */
internal open class BaseRatingBar(context: Context) : RatingBar(context)

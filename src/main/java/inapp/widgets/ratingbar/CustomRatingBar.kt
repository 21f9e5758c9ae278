/*
 * Rating bar that draws campaign icons as text glyphs, one per value from 1 to numStars, using the
 * selected glyph for values up to the current rating. With no icons set it draws as a plain rating
 * bar, and any value without an icon is left blank.
 */
package inapp.widgets.ratingbar

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import app.rating.RatingIcon
import enums.RatingShape

/**
 * A rating bar that draws the campaign's own icon for each value, selected up to the rating.
 */
internal class CustomRatingBar(context: Context, val shape: RatingShape) : BaseRatingBar(context) {

    private var ratingIcons: Map<Int, RatingIcon> = emptyMap()
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { textAlign = Paint.Align.CENTER }

    fun setRatingIcons(ratingIcons: Map<Int, RatingIcon>) {
        this.ratingIcons = ratingIcons
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        if (ratingIcons.isEmpty()) {
            super.onDraw(canvas)
            return
        }
        // Slots are equal shares of the padded width, with each glyph centred in its slot: with a
        // 300 px inner width and 5 stars, value 2 is drawn at paddingLeft + 90.
        val slot = (width - paddingLeft - paddingRight).toFloat() / numStars
        paint.textSize = (height - paddingTop - paddingBottom) * 0.8f
        for (value in 1..numStars) {
            val icon = ratingIcons[value] ?: continue
            val state = if (value <= rating) icon.selectedState else icon.unselectedState
            canvas.drawText(state.icon, paddingLeft + slot * (value - 0.5f), height * 0.8f, paint)
        }
    }
}

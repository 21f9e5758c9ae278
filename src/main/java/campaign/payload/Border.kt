package campaign.payload

/** Radius and width in dp. */
data class Border(val color: ColorValue?, val radius: Double, val width: Double)

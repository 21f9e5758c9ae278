package campaign.payload

/** A colour: red, green and blue 0..255, alpha 0..1. */
data class ColorValue(val red: Int, val green: Int, val blue: Int, val alpha: Float)

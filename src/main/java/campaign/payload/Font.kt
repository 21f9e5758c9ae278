/*
 * Describes a font by its name, size and color value.
 */
package campaign.payload

internal data class Font(val name: String, val size: Float, val color: ColorValue)

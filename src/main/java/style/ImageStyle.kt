/*
 * An image widget's style: the base style plus a required border.
 */
package style

import campaign.payload.Border

class ImageStyle(style: Style, val border: Border) : Style(style) {
    override fun toString(): String = "ImageStyle(${super.toString()}, border=$border)"
}

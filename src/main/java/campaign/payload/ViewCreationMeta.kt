package campaign.payload

import app.config.Size

/** The device's size and status bar height, as the views are built against them. */
class ViewCreationMeta(val deviceDimensions: Size, val statusBarHeight: Int) {
    // The names the view engine and the widgets read the same values under.
    val size: Size get() = deviceDimensions
    val displaySize: Size get() = deviceDimensions

    fun topOffset() = statusBarHeight
}

package campaign.payload

import app.config.Size

/**
 * The screen an in-app view is built for: the device size and the status bar height, in px.
 */
internal class ViewCreationMeta(val deviceDimensions: Size, val statusBarHeight: Int) {
    val size: Size get() = deviceDimensions
    val displaySize: Size get() = deviceDimensions

    fun topOffset() = statusBarHeight

    override fun toString() = "ViewCreationMeta(deviceDimensions=$deviceDimensions, statusBarHeight=$statusBarHeight)"
}

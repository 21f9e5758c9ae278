package campaign.payload

import app.config.Size

/** The device's size and status bar height, as the views are built against them. */
class ViewCreationMeta(val deviceDimensions: Size, val statusBarHeight: Int)

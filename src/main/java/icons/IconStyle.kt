package icons

import campaign.payload.ColorValue

data class IconStyle(val color: ColorValue?)

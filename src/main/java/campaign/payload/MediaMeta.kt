package campaign.payload

import geometry.Size

internal data class MediaMeta(val dimension: Size, val hasAudio: Boolean)

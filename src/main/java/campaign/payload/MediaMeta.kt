/*
 * Records a media item's dimensions and whether it has audio.
 */
package campaign.payload

import app.config.Size

internal data class MediaMeta(val dimension: Size, val hasAudio: Boolean)

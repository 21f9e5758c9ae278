package nortavan.model

import Md.x_2

/**
 * Stored batch row; payload is var and may be replaced, other fields fixed.
 */
internal data class NortaVanBatchEntity(val id: Long, var payload: x_2, val batchId: String)

/*
 * Data record for one batch, with a mutable JSON payload.
 */
package nortavan.model

import kotlinx.serialization.json.JsonObject

internal data class NortaVanBatchEntity(val id: Long, var payload: JsonObject, val batchId: String)

/*
 * Data record for a campaign event with a time and details.
 */
package nortavan.model

internal data class NortaVanEventEntity(val id: Long, val campaignId: String, val time: Long, val details: String)

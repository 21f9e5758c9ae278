/*
 * Builds the JSON that carries the user's uid, current identities and previous identities, either
 * from a sync meta or from values passed in.
 */
package app.mirazo

import app.core.mapper.JsonMapper
import app.state.SyncMeta
import kotlinx.serialization.json.JsonObject

/** The user identifiers the in-app meta sync sends. */
internal object MiraZoHelper {

    /**
     * Previous identities are always null here, and a missing syncAttributes gives a null uid and
     * null identities.
     */
    fun attributesFromSyncMeta(syncMeta: SyncMeta): JsonObject = attributesFromIdentifiers(
        syncMeta.syncAttributes?.getString("uid"), syncMeta.syncAttributes?.getMap("identities"), null
    )

    fun attributesFromIdentifiers(
        uid: String?,
        userIdentities: Map<String, Any?>?,
        previousIdentities: Map<String, Any?>?,
    ): JsonObject = JsonMapper.toJsonObject(
        mapOf("uid" to uid, "identities" to userIdentities, "previous_identities" to previousIdentities)
    )
}

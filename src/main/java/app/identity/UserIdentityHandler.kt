/*
 * Keeps the user's stored identifier map in step with incoming identities, aliases and remote
 * config. updateIdentity does most of the work. It compares incoming values with the repository's
 * stored identifiers. On a first set or a change it updates the user session, saves the previous
 * and merged maps, runs the caller's tracking callback, notifies IdentityChangeNotifier and queues
 * a data sync. onAliasTracked replaces the "uid" entry directly, and onRemoteConfigUpdate
 * back-fills "uid" from the stored unique id. updateIdentity, onAliasTracked and
 * onRemoteConfigUpdate log any Throwable instead of throwing it.
 */
package app.identity

import android.content.Context
import app.core.ComponentProvider
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import listeners.IdentityChangeNotifier
import logs.LogData
import model.AttributeModel
import model.DataType
import model.SdkInstance
import sync.DataSyncManager
import sync.SyncReason
import utils.Constants
import utils.DataTypeUtils

internal class UserIdentityHandler(
    private val sdkInstance: SdkInstance
) {

    private val tag = "Core_UserIdentityHandler"

    /**
     * Only string-typed values can count as identifiers. The name is first translated through
     * USER_ATTRIBUTE_UNIQUE_ID_MAPPING, keeping the raw name when unmapped, then looked up in the
     * remote tracking config's identifier list.
     */
    fun isUserIdentifier(attribute: AttributeModel): Boolean {
        return if (DataTypeUtils.getAttributeInternalDataType(attribute.value) != DataType.STRING) {
            false
        } else {
            val mappedAttributeName =
                Constants.USER_ATTRIBUTE_UNIQUE_ID_MAPPING[attribute.name] ?: attribute.name
            val identifiers = sdkInstance.remoteConfig.trackingConfig.identifiers
            identifiers.contains(mappedAttributeName)
        }
    }

    fun onAliasTracked(context: Context, currentUid: String, alias: String) {
        try {
            sdkInstance.logger.log {
                "$tag onAliasTracked() : Current UID: $currentUid, Alias: $alias"
            }
            val repo = ComponentProvider.getRepository(context, sdkInstance)
            // The user session is updated before any identifier is written, the same order
            // updateIdentity uses.
            DataSyncManager.updateUserSession(context, sdkInstance)
            val existing = repo.getIdentifiers().orEmpty()
            // Every stored identifier is kept and only "uid" becomes the alias. For example,
            // stored {uid=a, email=x} with alias b gives {uid=b, email=x}.
            val updatedIdentifiers = buildMap {
                putAll(existing)
                put("uid", alias)
            }
            sdkInstance.logger.log {
                "$tag onAliasTracked() : Updated Identifiers: $updatedIdentifiers"
            }
            repo.storeIdentifiers(updatedIdentifiers)
            // This map records the identity as it was before the alias: the stored map with "uid"
            // set to currentUid, even when the stored "uid" held something else.
            val previousIdentifiers = buildMap {
                putAll(existing)
                put("uid", currentUid)
            }
            sdkInstance.logger.log {
                "$tag onAliasTracked() : Previous Identifiers: $previousIdentifiers"
            }
            repo.storePreviousIdentifiers(previousIdentifiers)
            // The standalone unique id is moved to the alias too, so getUserUniqueId agrees with
            // the new "uid" entry.
            repo.storeUserUniqueId(alias)
            sdkInstance.taskHandler.submit { DataSyncManager.triggerDataSync(
                context,
                sdkInstance,
                SyncReason.USER_IDENTIFIER_SET_OR_UPDATE,
                true
            ) }
        } catch (e: Throwable) {
            sdkInstance.logger.log(1, e) {
                "$tag onAliasTracked() : "
            }
        }
    }

    // Copies the stored unique id into the identifiers when "uid" is configured as an identifier.
    fun onRemoteConfigUpdate(context: Context) {
        try {
            sdkInstance.logger.log { "$tag onRemoteConfigUpdate() : " }

            if (sdkInstance.remoteConfig.trackingConfig.identifiers.isEmpty()) {
                sdkInstance.logger.log { "$tag onRemoteConfigUpdate() : No identifiers to update." }
                return
            }

            if ("uid" !in sdkInstance.remoteConfig.trackingConfig.identifiers) {
                sdkInstance.logger.log { "$tag onRemoteConfigUpdate() : uid is not an identifier, nothing to copy." }
                return
            }

            val repo = ComponentProvider.getRepository(context, sdkInstance)
            val uniqueId = repo.getUserUniqueId()
            if (uniqueId.isNullOrEmpty()) {
                sdkInstance.logger.log {
                    "$tag onRemoteConfigUpdate() : USER_ATTRIBUTE_UNIQUE_ID is null or blank, nothing to copy"
                }
                return
            }

            val storedIdentifiers = repo.getIdentifiers().orEmpty()
            // An existing "uid" entry is never overwritten here, even if it differs from the
            // stored unique id.
            if (storedIdentifiers.containsKey("uid")) {
                sdkInstance.logger.log { "$tag onRemoteConfigUpdate() : uid already present in stored identifiers, nothing to copy." }
                return
            }

            val updatedIdentifiers = buildMap {
                putAll(storedIdentifiers)
                put("uid", uniqueId)
            }
            // Unlike updateIdentity, this write saves no previous identifiers, updates no session,
            // notifies no listener and queues no sync.
            repo.storeIdentifiers(updatedIdentifiers)
        } catch (e: Throwable) {
            sdkInstance.logger.log(1, e) {
                "$tag onRemoteConfigUpdate() : "
            }
        }
    }

    fun onUserAttributeTracked(
        context: Context,
        attribute: AttributeModel,
        trackAttribute: () -> Unit
    ) {
        sdkInstance.logger.log { "$tag onUserAttributeTracked() : $attribute" }
        // Mapped attribute names are replaced by their identifier key, and the value is turned
        // into a string. updateIdentity therefore receives a one-entry map, for non-string values
        // too.
        val mappingKey = Constants.USER_ATTRIBUTE_UNIQUE_ID_MAPPING[attribute.name]
        updateIdentity(
            context,
            mapOf((mappingKey ?: attribute.name) to attribute.value.toString()),
            trackAttribute
        )
    }

    fun updateIdentity(
        context: Context,
        incomingIdentity: Map<String, String>,
        trackAttribute: () -> Unit = {}
    ) {
        try {
            sdkInstance.logger.log { "$tag updateIdentifier() : incoming identifiers: $incomingIdentity" }
            val repo = ComponentProvider.getRepository(context, sdkInstance)
            val storedIdentifiers = repo.getIdentifiers()
            sdkInstance.logger.log(
                4,
                payload = { listOf(LogData("storedIdentifiers", Json.encodeToString(storedIdentifiers))) }
            ) {
                "$tag updateIdentifier() : stored identifiers:$storedIdentifiers"
            }

            // Entries with a blank key or a blank value are dropped. For example, {uid=" ",
            // email=x} becomes {email=x}.
            val validIdentities = incomingIdentity
                .filterKeys { key -> key.isNotBlank() }
                .filterValues { value -> value.isNotBlank() }

            // trackAttribute still runs when nothing valid remains, so the attribute is tracked
            // even though the identity is untouched.
            if (validIdentities.isEmpty()) {
                sdkInstance.logger.log {
                    "$tag updateIdentifier() : No identifiers to update."
                }
                trackAttribute()
                return
            }

            // On the first identity ever stored, no previous identifiers are saved. A "uid" entry,
            // if present, also becomes the user unique id.
            if (storedIdentifiers == null) {
                sdkInstance.logger.log {
                    "$tag updateIdentifier() : No identifiers set earlier."
                }
                DataSyncManager.updateUserSession(context, sdkInstance)
                repo.storeIdentifiers(validIdentities)
                validIdentities["uid"]?.let {
                    repo.storeUserUniqueId(it)
                }
                trackAttribute()
                IdentityChangeNotifier.onIdentitySet(sdkInstance, validIdentities)
                sdkInstance.taskHandler.submit { DataSyncManager.triggerDataSync(context, sdkInstance, SyncReason.USER_IDENTIFIER_SET_OR_UPDATE, true) }
                return
            }

            // This finds an incoming entry that is missing from the stored map or holds a
            // different value. Stored keys absent from the incoming map do not count as changes.
            val firstUpdatedIdentity = validIdentities.entries.firstOrNull { (key, value) ->
                storedIdentifiers[key] != value
            }
            if (firstUpdatedIdentity != null) {
                if (storedIdentifiers != validIdentities) {
                    sdkInstance.logger.log {
                        "$tag updateIdentifier() : Identity will batch existing data and update identity."
                    }
                    DataSyncManager.updateUserSession(context, sdkInstance)
                    // The old map is saved as previous identifiers before the merged map replaces
                    // it.
                    repo.storePreviousIdentifiers(storedIdentifiers)
                    // Incoming values override stored ones, and stored-only keys survive. For
                    // example, stored {uid=a, email=x} with incoming {uid=b} stores {uid=b,
                    // email=x} and keeps {uid=a, email=x} as previous.
                    val mergedIdentifiers = buildMap {
                        putAll(storedIdentifiers)
                        putAll(validIdentities)
                    }
                    sdkInstance.logger.log(
                        4,
                        payload = { listOf(LogData("updatedIdentifiers", Json.encodeToString(mergedIdentifiers))) }
                    ) {
                        "$tag updateIdentifier() : update identifiers:$mergedIdentifiers"
                    }
                    sdkInstance.logger.log {
                        "$tag updateIdentifier() : Merged identifiers: $mergedIdentifiers"
                    }
                    repo.storeIdentifiers(mergedIdentifiers)
                    validIdentities["uid"]?.let {
                        repo.storeUserUniqueId(it)
                    }
                    trackAttribute()
                    // Listeners receive both the merged map and the map it replaced.
                    IdentityChangeNotifier.onIdentityUpdated(sdkInstance, mergedIdentifiers, storedIdentifiers)
                    sdkInstance.taskHandler.submit { DataSyncManager.triggerDataSync(context, sdkInstance, SyncReason.USER_IDENTIFIER_SET_OR_UPDATE, true) }
                }
            } else {
                // Every incoming entry already matches storage, so the attribute is still tracked
                // but nothing is written or synced.
                trackAttribute()
                sdkInstance.logger.log {
                    "$tag updateIdentifier() : All the set identities are already present, nothing to process"
                }
            }
        } catch (e: Throwable) {
            sdkInstance.logger.log(1, e) {
                "$tag updateIdentifier() : "
            }
        }
    }

    fun identifyUser(context: Context, identity: Map<String, String>) {
        sdkInstance.logger.log(
            4,
            payload = { listOf(LogData("identifiers", Json.encodeToString(identity))) },
            message = { "$tag identifyUser() : Identifying user with identifiers: " }
        )
        // No callback is passed, so only identifiers are updated and no attribute is tracked.
        updateIdentity(context, identity)
    }

}

/*
 * Reads and writes core flags in the store returned by PreferenceStore.getSharedPreferences.
 * Per-app keys are a fixed prefix followed by appId, so each app id gets its own entry. PrefState
 * is stored by name and StorageEncryptionState by ordinal, so each getter must decode exactly as
 * its setter encodes.
 */
package prefs

import android.content.Context
import model.PrefState
import model.StorageEncryptionState
import storage.PreferenceStore

internal class PreferenceHelper() {

    /**
     * Defaults to true, so before setFirstAppOpen is ever called this reports a first open.
     */
    fun isFirstAppOpen(context: Context): Boolean {
        return PreferenceStore.getSharedPreferences(context)
            .getBoolean("core_is_first_app_open", true)
    }

    fun getPrefState(context: Context, appId: String): PrefState? {
        val prefState: String? = PreferenceStore.getSharedPreferences(context)
            .getString("core_moengage_pref_state" + appId, null)
        // A missing key gives null; a stored name must match a PrefState constant, since valueOf
        // throws otherwise.
        return if (prefState != null) PrefState.valueOf(prefState) else null
    }

    /**
     * Falls back to NON_ENCRYPTED's ordinal when nothing has been stored for this appId.
     */
    fun getStorageEncryptionState(context: Context, appId: String): StorageEncryptionState {
        val storageEncryptionState: Int = PreferenceStore.getSharedPreferences(context)
            .getInt(
                "is_storage_encryption_enabled" + appId,
                StorageEncryptionState.NON_ENCRYPTED.ordinal
            )
        // The stored int is used as an index into values(), so reordering the enum constants
        // changes what saved values mean; for example, a stored 1 always maps to the second
        // constant.
        return StorageEncryptionState.values()[storageEncryptionState]
    }

    fun setFirstAppOpen(context: Context, isSet: Boolean) {
        PreferenceStore.getSharedPreferences(context)
            .putBoolean("core_is_first_app_open", isSet)
    }

    fun setPrefState(context: Context, appId: String, prefState: PrefState) {
        PreferenceStore.getSharedPreferences(context)
            .putString("core_moengage_pref_state" + appId, prefState.name)
    }

    fun setStorageEncryptionState(
        context: Context,
        appId: String,
        storageEncryptionState: StorageEncryptionState
    ) {
        PreferenceStore.getSharedPreferences(context)
            .putInt(
                "is_storage_encryption_enabled" + appId,
                storageEncryptionState.ordinal
            )
    }
}

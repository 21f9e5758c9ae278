/*
 * Opens SharedPreferences files in private mode: one file shared by the process, and one per
 * instance named with the instance id, so each instance keeps its own keys.
 */
package storage

import android.content.Context
import app.prefs.KeyValueStore
import app.prefs.SharedPreferencesStore

/** The process-wide preferences of the SDK, and each instance's own. */
object PreferenceStore {
    fun getSharedPreferences(context: Context): KeyValueStore =
        SharedPreferencesStore(context.getSharedPreferences("sdk_preferences", Context.MODE_PRIVATE))

    fun getInstancePreferences(context: Context, instanceId: String): KeyValueStore =
        SharedPreferencesStore(
            context.getSharedPreferences("sdk_preferences_$instanceId", Context.MODE_PRIVATE)
        )
}

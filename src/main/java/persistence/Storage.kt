package persistence

import android.content.Context
import app.storage.KeyValueStorage
import model.SdkInstance
import storage.PreferenceStore
import storage.db.DatabaseAdapter
import storage.query.DataAccessor

/** The storage handles of an instance: its preferences, its database and its key/value rows. */
internal class Storage(context: Context, sdkInstance: SdkInstance) {
    val dbAdapter = DatabaseAdapter(context, sdkInstance)
    val dataAccessor = DataAccessor(
        PreferenceStore.getInstancePreferences(context, sdkInstance.instanceMeta.instanceId),
        dbAdapter,
        KeyValueStorage(context, dbAdapter, sdkInstance)
    )
}

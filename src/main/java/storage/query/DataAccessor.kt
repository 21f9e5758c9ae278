/*
 * Bundles the preference store, database adapter and key-value storage that query code reads
 * through.
 */
package storage.query

import app.prefs.KeyValueStore
import app.storage.KeyValueStorage
import storage.db.DatabaseAdapter

internal class DataAccessor(
    val preference: KeyValueStore,
    val dbAdapter: DatabaseAdapter,
    val keyValueStore: KeyValueStorage
)

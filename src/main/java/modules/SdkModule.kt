package modules

import android.content.Context
import model.ModuleInfo
import model.SdkInstance
import storage.db.DatabaseAdapter

/** A feature module the start registers with the core. */
interface SdkModule {
    fun getModuleInfo(): List<ModuleInfo>

    fun onDatabaseMigration(
        context: Context,
        unencryptedSdkInstance: SdkInstance,
        encryptedSdkInstance: SdkInstance,
        unencryptedDbAdapter: DatabaseAdapter,
        encryptedDbAdapter: DatabaseAdapter
    )
}

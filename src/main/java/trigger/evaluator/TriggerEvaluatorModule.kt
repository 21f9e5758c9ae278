/*
 * Registers the trigger evaluator with the SDK's module system. It reports its module name and
 * version, and during database migration it passes both the unencrypted and encrypted instances
 * and adapters to DatabaseMigrationHandler to move triggered campaign paths.
 */
package trigger.evaluator

import storage.db.DatabaseAdapter
import modules.SdkModule
import android.content.Context
import inapp.trigger.DatabaseMigrationHandler
import model.ModuleInfo
import model.SdkInstance

class TriggerEvaluatorModule : SdkModule {
    override fun getModuleInfo(): List<ModuleInfo> {
        return listOf(ModuleInfo("trigger-evaluator", "2.0.0", true))
    }

    override fun onDatabaseMigration(
        context: Context,
        unencryptedSdkInstance: SdkInstance,
        encryptedSdkInstance: SdkInstance,
        unencryptedDbAdapter: DatabaseAdapter,
        encryptedDbAdapter: DatabaseAdapter
    ) {
        // A new handler is built for each migration call and is used only for this one call.
        DatabaseMigrationHandler(
            context,
            unencryptedSdkInstance,
            encryptedSdkInstance,
            unencryptedDbAdapter,
            encryptedDbAdapter
        ).migrateTriggeredCampaignPaths()
    }
}

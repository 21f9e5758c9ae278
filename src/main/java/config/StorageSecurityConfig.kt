/*
 * Wraps the storage encryption setting in a serializable security config; its default nests
 * StorageEncryptionConfig's default, so encryption starts off.
 */
package config

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("com.moengage.core.config.StorageSecurityConfig")
class StorageSecurityConfig(val storageEncryptionConfig: StorageEncryptionConfig) {
    override fun toString(): String {
        // Embeds the nested config's own toString output.
        return "(storageEncryptionConfig=$storageEncryptionConfig)"
    }

    companion object {
        fun createDefault(): StorageSecurityConfig {
            return StorageSecurityConfig(StorageEncryptionConfig.createDefault())
        }
    }
}

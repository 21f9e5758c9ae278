/*
 * Serializable switch for storage encryption, off by default and nested inside
 * StorageSecurityConfig.
 */
package config

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Serialized under isEncryptionEnabled rather than the property name, so the key survives a
 * property rename.
 */
@Serializable
@SerialName("com.moengage.core.config.StorageEncryptionConfig")
class StorageEncryptionConfig(
    @SerialName("isEncryptionEnabled")
    val isStorageEncryptionEnabled: Boolean
) {
    override fun toString(): String {
        return "(isStorageEncryptionEnabled=$isStorageEncryptionEnabled)"
    }

    companion object {
        fun createDefault(): StorageEncryptionConfig {
            return StorageEncryptionConfig(false)
        }
    }
}

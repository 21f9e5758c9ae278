/*
 * Holds an authority URL with a mutable blocked flag, serialized under a fixed class name.
 */
package sdk.network.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("com.moengage.core.internal.model.network.Authority")
data class Authority(val url: String, var isBlocked: Boolean)

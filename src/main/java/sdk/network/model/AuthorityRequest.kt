/*
 * Defines a serializable request body with a workspace, its data center, the authorities already
 * blocked, and the device timestamp and timezone offset. Each property maps to a snake_case JSON
 * key through its SerialName.
 */
package sdk.network.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("com.moengage.core.internal.model.network.AuthorityRequest")
data class AuthorityRequest(
    @SerialName("workspace_id")
    val workspaceId: String,
    @SerialName("data_center")
    val dataCenter: String,
    @SerialName("blocked_authorities")
    val blockedAuthorities: List<String>,
    @SerialName("device_ts")
    val deviceTs: Long,
    @SerialName("device_tz_offset")
    val deviceTzOffset: Int
)

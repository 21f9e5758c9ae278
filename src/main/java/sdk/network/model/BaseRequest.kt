/*
 * Bundles the identifiers, default parameters, platform info, encryption key and query parameters
 * that the request types share. Subclasses copy these from an existing request through the
 * secondary constructor.
 */
package sdk.network.model

import core.BaseQueryParams
import app.core.mapper.ContextUtils
import app.core.mapper.JsonBuilder
import crypto.EncryptionKey
import platform.PlatformInfo

/**
 * A common class that every network request needs to have.
 */
open class BaseRequest(
    val appId: String, val defaultParams: JsonBuilder, val uniqueId: String,
    val platformInfo: PlatformInfo, val networkDataEncryptionKey: EncryptionKey = EncryptionKey.defaultKey(),
    val isEncrypted: Boolean = false, val baseQueryParams: BaseQueryParams
) {
    /**
     * Copies every field except isEncrypted, which defaults to false instead of following the
     * source request.
     */
    constructor(baseRequest: BaseRequest, isEncrypted: Boolean = false) : this(
        baseRequest.appId,
        baseRequest.defaultParams,
        baseRequest.uniqueId,
        baseRequest.platformInfo,
        baseRequest.networkDataEncryptionKey,
        isEncrypted,
        baseRequest.baseQueryParams
    )

    /**
     * Each construction, copies included, gets a fresh id instead of the source's.
     */
    val instanceId = ContextUtils.generateUuid()
}

package sdk.network.model

import meta.ReportAddMeta

/**
 * The default params come from reportAddMeta and replace those of baseRequest.
 */
internal data class ReportAddRequest(
    val baseRequest: BaseRequest,
    val requestId: String,
    val reportAddPayload: ReportAddPayload,
    val shouldSendRequestToTestServer: Boolean,
    val reportAddMeta: ReportAddMeta,
) : BaseRequest(
    baseRequest.appId, reportAddMeta.getDefaultParams(), baseRequest.uniqueId, baseRequest.platformInfo,
    baseRequest.networkDataEncryptionKey, baseRequest.isEncrypted, baseRequest.baseQueryParams
)

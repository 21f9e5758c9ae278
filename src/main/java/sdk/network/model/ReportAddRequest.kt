package sdk.network.model

import meta.ReportAddMeta

/**
 * The default params come from reportAddMeta and are passed to BaseRequest along with baseRequest.
 */
internal data class ReportAddRequest(
    val baseRequest: BaseRequest,
    val requestId: String,
    val reportAddPayload: ReportAddPayload,
    val shouldSendRequestToTestServer: Boolean,
    val reportAddMeta: ReportAddMeta,
) : BaseRequest(baseRequest, reportAddMeta.getDefaultParams())

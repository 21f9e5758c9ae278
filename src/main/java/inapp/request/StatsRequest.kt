/*
 * Request carrying one stat model, plus the label and id of the batch it is sent in.
 */
package inapp.request

import campaign.payload.StatModel
import sdk.network.model.BaseRequest

internal class BatchInfo(val label: String, val batchId: String)

internal class StatsRequest(
    baseRequest: BaseRequest,
    val stat: StatModel,
    val batchInfo: BatchInfo,
    val inappVersion: String = "9.1.1",
) : BaseRequest(baseRequest)

/*
 * Holds the result of a report-add request: success flag, code and message.
 */
package sdk.network.model

internal data class ReportAddResponse(
    val isSuccess: Boolean,
    val responseCode: Int = 200,
    val message: String? = ""
)

/*
 * Attaches remote log entries and an optional report id to a copied base request whose isEncrypted
 * defaults to false.
 */
package sdk.network.model

class RemoteLogsRequest(
    val request: BaseRequest,
    val remoteLogs: List<Any>,
    val reportId: String?
) : BaseRequest(request)

/*
 * Wraps a copied base request with integration entries and a validity flag, and always marks it
 * unencrypted.
 */
package sdk.network.model

class IntegrationsRequest(
    val baseRequest: BaseRequest,
    val isIntegrationsValid: Boolean,
    val integrations: List<Any>
) : BaseRequest(
    baseRequest,
    false
)

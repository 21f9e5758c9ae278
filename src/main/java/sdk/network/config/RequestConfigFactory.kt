/*
 * Per-request settings, with a default timeout of ten seconds.
 */
package sdk.network.config

class RequestConfig(val timeoutMillis: Int = 10_000)

object RequestConfigFactory {
    fun create() = RequestConfig()
}

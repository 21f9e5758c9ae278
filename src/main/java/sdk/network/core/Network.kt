/*
 * Models an HTTP request and its outcome. RequestBuilder collects headers, a body and a config,
 * and build() hands them to a NetworkRequest. The executor answers with a NetworkSuccessResponse
 * or a NetworkErrorResponse carrying the status code.
 */
package sdk.network.core

import android.net.Uri
import org.json.JSONObject
import sdk.network.config.RequestConfig

enum class HttpMethod { GET, POST, PUT, DELETE }

sealed class NetworkResponse

class NetworkSuccessResponse(val body: String) : NetworkResponse()

class NetworkErrorResponse(val statusCode: Int, val body: String) : NetworkResponse()

/** A change an app or module makes to every request it sends, e.g. an extra header. */
fun interface RequestHandler {
    /**
     * The executor applies handlers in collection order, each one to the request the previous one
     * returned.
     */
    fun intercept(request: NetworkRequest): NetworkRequest
}

class NetworkRequest(
    val uri: Uri,
    val method: HttpMethod,
    val headers: Map<String, String>,
    val body: JSONObject?,
    val config: RequestConfig,
    val interceptors: Collection<RequestHandler>
)

class RequestBuilder(
    private val uri: Uri,
    private val method: HttpMethod,
    private val interceptors: Collection<RequestHandler> = emptyList()
) {
    /**
     * Keeps insertion order. Setting a key again replaces its value, so the last header call for a
     * key wins.
     */
    private val headers = LinkedHashMap<String, String>()
    private var body: JSONObject? = null
    /**
     * Has a ten-second timeout unless withConfig replaces it.
     */
    private var config = RequestConfig()

    fun header(key: String, value: String) = apply { headers[key] = value }
    fun body(body: JSONObject) = apply { this.body = body }
    fun withConfig(config: RequestConfig) = apply { this.config = config }
    /**
     * Passes the builder's own header map rather than a copy, so a header call made after build
     * also changes the built request.
     */
    fun build() = NetworkRequest(uri, method, headers, body, config, interceptors)
}

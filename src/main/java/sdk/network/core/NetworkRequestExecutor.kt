/*
 * Performs one HTTP exchange. Interceptors rewrite the request first, then the connection is
 * configured, the body is written and the response is read as text. The connection is closed
 * whatever happens.
 */
package sdk.network.core

import java.net.HttpURLConnection
import java.net.URL
import model.SdkInstance

/** Sends a request over HttpURLConnection; a 2xx answer is a success, anything else an error. */
class NetworkRequestExecutor(private val request: NetworkRequest, private val sdkInstance: SdkInstance) {

    private val tag = "Core_NetworkRequestExecutor"

    fun execute(): NetworkResponse {
        var connection: HttpURLConnection? = null
        try {
            // Starts from the original request. With no interceptors it is sent unchanged.
            val finalRequest = request.interceptors.fold(request) { r, handler -> handler.intercept(r) }
            sdkInstance.logger.log { "$tag execute() : ${finalRequest.method} ${finalRequest.uri}" }
            connection = URL(finalRequest.uri.toString()).openConnection() as HttpURLConnection
            connection.requestMethod = finalRequest.method.name
            connection.connectTimeout = finalRequest.config.timeoutMillis
            connection.readTimeout = finalRequest.config.timeoutMillis
            // Set before the request's own headers, so a Content-Type header in the request
            // overrides it.
            connection.setRequestProperty("Content-Type", "application/json")
            finalRequest.headers.forEach { (key, value) -> connection.setRequestProperty(key, value) }
            // Only a request with a body enables output; doOutput must be set before the stream is
            // written.
            finalRequest.body?.let { body ->
                connection.doOutput = true
                connection.outputStream.use { it.write(body.toString().toByteArray()) }
            }
            val code = connection.responseCode
            // HttpURLConnection throws from inputStream on error codes, so error bodies come from
            // errorStream, which may be null.
            val stream = if (code in 200..299) connection.inputStream else connection.errorStream
            // A missing stream gives an empty body instead of a failure.
            val text = stream?.bufferedReader()?.use { it.readText() } ?: ""
            return if (code in 200..299) NetworkSuccessResponse(text) else NetworkErrorResponse(code, text)
        } catch (t: Throwable) {
            sdkInstance.logger.log(1, t) { "$tag execute() : " }
            // Any throwable, such as a timeout or a malformed URI, becomes status -100 with an
            // empty body. Callers therefore receive a response and never an exception.
            return NetworkErrorResponse(-100, "")
        } finally {
            // Runs on every path, the returns included.
            connection?.disconnect()
        }
    }
}

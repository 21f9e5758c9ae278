/*
 * Runs a lambda on the factory as receiver to build the request, e.g. execute({ configRequest(id)
 * }, instance), then executes it and returns the response.
 */
package api

import sdk.network.core.NetworkRequest
import sdk.network.core.NetworkRequestExecutor
import sdk.network.core.NetworkResponse

/** Sends the core's requests, built by its [RequestFactory]. */
class RequestSender(val requestFactory: RequestFactory) {
    fun execute(request: RequestFactory.() -> NetworkRequest, sdkInstance: model.SdkInstance): NetworkResponse =
        NetworkRequestExecutor(requestFactory.request(), sdkInstance).execute()
}

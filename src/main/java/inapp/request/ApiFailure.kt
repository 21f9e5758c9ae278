/*
 * A failed API call: status code, body and invalid-response flag.
 */
package inapp.request

internal class ApiFailure(val statusCode: Int, val body: String, val isInvalidResponse: Boolean)

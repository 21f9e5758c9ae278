package rest.response

/** The result of an API call: a [ResponseSuccess] or a [ResponseFailure]. */
internal sealed interface ApiResult

internal class ResponseSuccess(val data: String) : ApiResult

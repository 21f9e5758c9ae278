package sdk.core

/** The outcome of a backend call as the in-app module reads it. */
sealed class SdkResult

class SdkSuccess(val data: Any) : SdkResult()

class SdkFailure(val data: Any? = null) : SdkResult()

package core

/** The query parameters every request to the backend carries. */
class BaseQueryParams(val appVersion: String, val sdkVersion: String)

package app.exception

/** The account or the SDK is disabled, so no backend call is made. */
class AccountDisabledException : Exception()

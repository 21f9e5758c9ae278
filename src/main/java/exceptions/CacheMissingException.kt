package exceptions

/** No cache exists for the module: it was not added for campaign evaluation. */
class CacheMissingException : Exception()

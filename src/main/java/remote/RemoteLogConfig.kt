/*
 * Remote log level together with whether logging is enabled at all.
 */
package remote

data class RemoteLogConfig(val remoteLogLevel: Int, val isLoggingEnabled: Boolean)

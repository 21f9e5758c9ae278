/*
 * Describes the platform: the operating system name and an optional type.
 */
package platform

class PlatformInfo(val os: String, val osType: String?)

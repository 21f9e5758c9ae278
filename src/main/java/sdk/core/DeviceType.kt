/*
 * The kinds of device the SDK tells apart.
 */
package sdk.core

enum class DeviceType { MOBILE, TABLET, TV }

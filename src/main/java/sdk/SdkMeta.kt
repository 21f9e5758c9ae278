package sdk

/** What a device-info request says about the SDK. */
class SdkMeta(val sdkVersion: String)

package analytics

import model.SdkInstance

/** Registry slot that the component registry builds; no member of it is called. */
class AnalyticsHandler(val sdkInstance: SdkInstance)

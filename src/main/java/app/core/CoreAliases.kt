package app.core

import android.content.Context
import model.SdkInstance

/** The component registry under the names its callers use. */
internal typealias CoreRegistry = ComponentProvider
internal typealias StorageProvider = ComponentProvider

/** `Controller(sdk)` in the registry is the instance's CoreController. */
internal typealias Controller = CoreController

/** Network access slot that the component registry builds; no member of it is called. */
class NetworkHandler(val context: Context, val sdkInstance: SdkInstance)

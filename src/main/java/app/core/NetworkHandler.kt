package app.core

import android.content.Context
import model.SdkInstance

/** Network access slot that the component registry builds; no member of it is called. */
class NetworkHandler(val context: Context, val sdkInstance: SdkInstance)

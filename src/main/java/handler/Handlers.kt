package handler

import android.content.Context
import model.SdkInstance

/** Per-instance handler slots that the component registry builds; no member of theirs is called. */
class LazyHandler(val sdkInstance: SdkInstance)

class ContextHandler(val context: Context, val sdkInstance: SdkInstance)

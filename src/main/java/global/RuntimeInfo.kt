package global

import app.core.SdkInstanceRegistry

/** Whether the SDK runs in this process: some instance has been started. */
object RuntimeInfo {
    fun isAvailable() = SdkInstanceRegistry.getInstances().isNotEmpty()
}

package app.core

import model.SdkInstance

/** The SDK instances of this process, by instance id. */
object SdkInstanceRegistry {
    private val instances = LinkedHashMap<String, SdkInstance>()

    @Synchronized
    fun addInstance(sdkInstance: SdkInstance) {
        instances[sdkInstance.instanceMeta.instanceId] = sdkInstance
    }

    @Synchronized
    fun getInstances(): Map<String, SdkInstance> = LinkedHashMap(instances)

    fun instances(): Map<String, SdkInstance> = getInstances()
}

package device

import android.content.Context
import java.util.UUID
import model.SdkInstance
import prefs.PreferenceHelper
import storage.PreferenceStore

/** The id this device has for an instance: made once, then kept in the instance's preferences. */
object DeviceIdentifier {
    private const val KEY = "device_unique_id"

    @Synchronized
    fun getDeviceId(context: Context, sdkInstance: SdkInstance): String {
        val preferences = PreferenceStore.getInstancePreferences(context, sdkInstance.instanceMeta.instanceId)
        return preferences.getString(KEY, null)
            ?: UUID.randomUUID().toString().also { preferences.putString(KEY, it) }
    }

    fun getDeviceHelper() = DeviceHelper()
}

class DeviceHelper {
    /** True until the SDK has opened once on this device. */
    fun isNewDevice(context: Context): Boolean =
        PreferenceHelper().isFirstAppOpen(context)
}

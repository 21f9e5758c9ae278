package device

import android.content.Context
import android.os.Build
import model.SdkInstance
import org.json.JSONObject

object DeviceUtils {
    /** The device's model, maker and OS version. */
    fun getDeviceInfo(context: Context, sdkInstance: SdkInstance): JSONObject = JSONObject()
        .put("model", Build.MODEL).put("manufacturer", Build.MANUFACTURER).put("os_version", Build.VERSION.SDK_INT)
}

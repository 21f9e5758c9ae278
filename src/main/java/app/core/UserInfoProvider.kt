/*
 * Builds a UserInfo snapshot from four parts: a new-or-returning classification from the device
 * helper, the current UTC and local times, and the unique id stored in the repository.
 */
package app.core

import android.content.Context
import utils.TimeUtils
import device.DeviceIdentifier
import model.SdkInstance
import model.UserInfo
import model.UserType

internal class UserInfoProvider(private val sdkInstance: SdkInstance) {

    internal fun buildUserInfo(context: Context): UserInfo {

        val userType = getUserType(context)

        val utcTime = TimeUtils.currentUtcTime()
        val localTime = TimeUtils.currentLocalTime()

        val uniqueId = ComponentProvider.getRepository(context, sdkInstance).getUserUniqueId()

        return UserInfo(
            userType = userType,
            utcTime = utcTime,
            localTime = localTime,
            uniqueId = uniqueId
        )
    }

    fun getUserType(context: Context): UserType {
        val deviceHelper = DeviceIdentifier.getDeviceHelper()
        val isNewDevice = deviceHelper.isNewDevice(context)
        // Returns NEW only when the device helper reports a new device; every other case is
        // treated as RETURNING.
        return if (isNewDevice) UserType.NEW else UserType.RETURNING
    }
}

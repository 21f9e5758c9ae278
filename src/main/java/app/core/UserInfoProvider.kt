package app.core

import android.content.Context
import app.core.mapper.TimeUtils
import app.storage2.DeviceIdentifier
import model.SdkInstance
import model.UserInfo
import model.UserType

internal class UserInfoProvider(private val sdkInstance: SdkInstance) {

    internal fun buildUserInfo(context: Context): UserInfo {

        val userType = getUserType(context)

        val utcTime = TimeUtils.currentUtcTime()
        val localTime = TimeUtils.currentLocalTime()

        val identifiers = CoreRegistry.getDeviceHandler(context, sdkInstance).getLatestTimedValue()?.getDataValue()?.let {
            it.getUniqueId()
        }

        return UserInfo(
            userType = userType,
            utcTime = utcTime,
            localTime = localTime,
            uniqueId = identifiers
        )
    }

    fun getUserType(context: Context): UserType {
        val customStorage = DeviceIdentifier.getDeviceHelper()
        val isNewDevice = customStorage.isNewDevice(context)
        return if (isNewDevice) UserType.NEW else UserType.RETURNING
    }
}

package coreutils

import android.os.Build

object DeviceInfo {
    fun manufacturer(): String = Build.MANUFACTURER
}

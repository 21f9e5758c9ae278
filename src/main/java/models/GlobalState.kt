package models

/** The last time any in-app was shown, the minimum delay between two in-apps, and now. */
class GlobalState(val globalDelay: Long, val lastShowTime: Long, val currentDeviceTime: Long)

package model

/** Where a tracked event comes from: its module, and whether it was tracked in this run. */
class GtxMeta(val moduleId: String = "", val deviceStatus: DeviceStatus = DeviceStatus.CURRENT)

enum class DeviceStatus { CURRENT, PREVIOUS }

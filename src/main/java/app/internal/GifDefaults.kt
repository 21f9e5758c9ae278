package app.internal

/** OEMs on which animated push images are off by default, with the SDK level they are off up to. */
fun defaultGifBlackListedOems(): Map<String, Int> = emptyMap()

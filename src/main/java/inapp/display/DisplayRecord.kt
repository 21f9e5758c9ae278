package inapp.display

/** The campaign last shown and the screen orientation it was shown in. */
internal class DisplayRecord(val campaignId: String?, val screenOrientation: Int)

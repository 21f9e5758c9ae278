/*
 * Display helpers that read the device's current orientation, check it against the orientations a
 * campaign supports, and record in the delivery stats that a list of campaigns found no current
 * activity.
 */
package inapp.display

import android.content.Context
import android.content.res.Configuration
import campaigns.Campaign
import campaigns.ScreenOrientation
import model.SdkInstance
import utils.TimeUtils

internal fun getCurrentOrientation(context: Context): Int = context.resources.configuration.orientation

/** An undefined orientation is taken as supported. */
internal fun isOrientationSupported(currentOrientation: Int, supportedOrientations: Set<ScreenOrientation>): Boolean =
    when (currentOrientation) {
        Configuration.ORIENTATION_PORTRAIT -> ScreenOrientation.PORTRAIT in supportedOrientations
        Configuration.ORIENTATION_LANDSCAPE -> ScreenOrientation.LANDSCAPE in supportedOrientations
        else -> true
    }

internal fun List<Campaign>.logCurrentActivityNotFound(sdkInstance: SdkInstance) {
    val time = TimeUtils.getCurrentTimestamp()
    // Every campaign in the list gets the same timestamp, which is taken once before the loop.
    forEach { InAppManager.getDeliveryLogger(sdkInstance).updateStatForCampaign(it, "CURRENT_ACTIVITY_NOT_FOUND", time) }
}

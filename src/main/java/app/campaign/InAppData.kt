/*
 * Attaches an Activity to copied base data. toString prints only the activity's class name.
 */
package app.campaign

import android.app.Activity

class InAppData(
    val activity: Activity,
    baseData: InAppBaseData
) : InAppBaseData(baseData) {
    override fun toString(): String {
        return "InAppData(activity='${activity.javaClass.name}', campaignData=$campaignData," +
                "accountMeta=$accountMeta)"
    }
}

package inapp.cache

import android.view.View
import config.InAppConfigMeta
import model.SdkInstance
import java.util.concurrent.ConcurrentHashMap

/**
 * The in-apps on screen: their views by campaign id, and each instance's shown campaigns.
 */
internal class InAppCache(sdkInstance: SdkInstance) {

    companion object {
        private val viewMap = ConcurrentHashMap<String, View>()
        private val campaignMaps = ConcurrentHashMap<String, MutableMap<String, InAppConfigMeta>>()

        fun getViewMap(): MutableMap<String, View> = viewMap

        fun getCampaignMap(sdkInstance: SdkInstance): MutableMap<String, InAppConfigMeta> =
            campaignMaps.getOrPut(sdkInstance.instanceMeta.instanceId) { ConcurrentHashMap() }
    }
}

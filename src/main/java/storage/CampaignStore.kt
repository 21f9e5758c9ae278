package storage

import android.content.Context
import app.core.ComponentProvider
import model.SdkInstance
import tables.PushCampaignsTable

/** The push campaigns an instance keeps to show again. */
object CampaignStore {
    fun clearData(context: Context, sdkInstance: SdkInstance) {
        ComponentProvider.getStorage(context, sdkInstance).dbAdapter.delete(PushCampaignsTable.name, null)
    }
}

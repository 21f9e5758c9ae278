package listeners

import app.core.ComponentProvider
import model.SdkInstance

/** Tells the user-state observers that the user's identity was set or updated. */
internal object IdentityChangeNotifier {
    fun onIdentitySet(sdkInstance: SdkInstance, identities: Map<String, String>) {
        ComponentProvider.getController(sdkInstance).userStateNotifier.onUserIdentitySet(identities)
    }

    fun onIdentityUpdated(sdkInstance: SdkInstance, current: Map<String, String>, previous: Map<String, String>) {
        ComponentProvider.getController(sdkInstance).userStateNotifier.onUserIdentityUpdated(current, previous)
    }
}

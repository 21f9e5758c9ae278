package inapp.display

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import app.campaign.SelfHandledCampaignData
import app.core.ComponentProvider
import app.state.UserState
import app.state.SyncAttributes
import app.state.SyncMeta
import appstate.AppStateType
import campaign.payload.InAppTriggerSource
import enums.UpdateType
import inapp.appopen.AppOpenHandler
import inapp.appopen.UpdateCampaignState
import inapp.view.removeViewOnAppBackground
import listeners.SelfHandledListListener
import listeners.SelfHandledListener
import model.SdkInstance
import models.CampaignEvaluationListener
import models.CampaignPathInfo
import models.Module
import org.json.JSONObject
import position.InAppPosition
import trigger.evaluator.TriggerEvaluatorRegistry

/**
 * The in-app module as the SDK start and the app use it. Each call runs on the instance's task
 * thread, as the in-app work reads the database and calls the backend.
 */
object InAppModule {

    private var trackedApplication: Application? = null

    /**
     * Starts the module for an instance: the current activity is followed, triggered campaigns are
     * shown when their trigger evaluation succeeds, user changes are observed.
     */
    fun start(application: Application, sdkInstance: SdkInstance) {
        synchronized(this) {
            if (trackedApplication !== application) {
                trackedApplication = application
                application.registerActivityLifecycleCallbacks(ActivityTracker())
            }
        }
        TriggerEvaluatorRegistry.getTriggerEvaluator(application, sdkInstance, Module.IN_APP).initialise(
            object : CampaignEvaluationListener {
                override fun onCampaignEvaluationSuccess(campaigns: Map<String, CampaignPathInfo>) {
                    val triggered = InAppManager.getCampaignCache(sdkInstance).getTriggeredCampaigns()
                    val eligible = campaigns.mapNotNull { (id, path) ->
                        triggered.find { it.meta.campaignId == id }?.let { it to path.triggerEvent }
                    }.toMap()
                    if (eligible.isEmpty()) return
                    sdkInstance.taskHandler.execute { InAppDisplayManager(application, sdkInstance).showTriggeredInApp(eligible) }
                }
            }
        )
        ComponentProvider.getController(sdkInstance).userStateNotifier.addObserver { data ->
            when (data.state) {
                UserState.SESSION_CHANGED -> sdkInstance.taskHandler.execute {
                    InAppDisplayManager(application, sdkInstance).showSessionChangeInApp()
                }
                UserState.USER_IDENTITY_SET, UserState.USER_IDENTITY_UPDATED, UserState.USER_UNIQUE_ID_SET ->
                    sdkInstance.taskHandler.execute {
                        InAppManager.getMetaSyncManager(sdkInstance).syncMeta(
                            application, InAppTriggerSource.IMMEDIATE, SyncMeta(SyncAttributes(data.data.data)), {}, {}
                        )
                    }
                UserState.LOGOUT_COMPLETED, UserState.USER_DELETED -> {
                    InAppManager.getMetaSyncManager(sdkInstance).resetMetaSyncStatus()
                    // The paths are rebuilt for the next user's campaigns.
                    TriggerEvaluatorRegistry.getCampaignManager(application, sdkInstance).run {
                        deleteAllCampaignPaths(application)
                        initialiseForInitialisedModules(application)
                    }
                }
                else -> Unit
            }
        }
        ComponentProvider.getController(sdkInstance).appStateNotifier.addObserver {
            if (it.state == AppStateType.ON_BACKGROUND) removeViewOnAppBackground(application, sdkInstance)
        }
    }

    /** The app came to the foreground: assets cleaned, campaigns synced, the best in-app shown. */
    fun onAppOpen(context: Context, sdkInstance: SdkInstance) =
        sdkInstance.taskHandler.execute { AppOpenHandler(context, sdkInstance).onAppOpen() }

    fun showInApp(context: Context, sdkInstance: SdkInstance) =
        sdkInstance.taskHandler.execute { InAppDisplayManager(context, sdkInstance).showGeneralInApp() }

    fun showNudge(context: Context, sdkInstance: SdkInstance, position: InAppPosition) =
        sdkInstance.taskHandler.execute { InAppDisplayManager(context, sdkInstance).showNudgeInApp(position) }

    fun getSelfHandledInApp(context: Context, sdkInstance: SdkInstance, listener: SelfHandledListener) =
        sdkInstance.taskHandler.execute { InAppDisplayManager(context, sdkInstance).showSelfHandledInApp(listener) }

    fun getSelfHandledInApps(context: Context, sdkInstance: SdkInstance, listener: SelfHandledListListener) =
        sdkInstance.taskHandler.execute { InAppDisplayManager(context, sdkInstance).showSelfHandledInApps(listener) }

    /** The app's listener for the self-handled campaigns the SDK brings itself, such as those a tracked event triggers. */
    fun setSelfHandledListener(sdkInstance: SdkInstance, listener: SelfHandledListener?) =
        InAppManager.getCampaignCache(sdkInstance).setListener(listener)

    /** The app showed a self-handled campaign: its count and time are recorded. */
    fun selfHandledShown(context: Context, sdkInstance: SdkInstance, data: SelfHandledCampaignData) =
        sdkInstance.taskHandler.execute {
            UpdateCampaignState(context, sdkInstance, UpdateType.SHOWN, data.campaignData.campaignId, true).update()
        }

    /** The app's click and dismissal of a self-handled campaign: as for a show, its count and time are recorded. */
    fun selfHandledClicked(context: Context, sdkInstance: SdkInstance, data: SelfHandledCampaignData) =
        sdkInstance.taskHandler.execute {
            UpdateCampaignState(context, sdkInstance, UpdateType.CLICKED, data.campaignData.campaignId, true).update()
        }

    fun selfHandledDismissed(context: Context, sdkInstance: SdkInstance, data: SelfHandledCampaignData) =
        sdkInstance.taskHandler.execute {
            UpdateCampaignState(context, sdkInstance, UpdateType.DISMISSED, data.campaignData.campaignId, true).update()
        }

    /** Shows the test campaign [campaignId] from the backend the way a live one is shown. */
    fun showTestInApp(context: Context, sdkInstance: SdkInstance, campaignId: String, cidAttributes: JSONObject, version: String) =
        sdkInstance.taskHandler.execute {
            InAppManager.getRepository(context, sdkInstance).fetchTestCampaign(campaignId, cidAttributes, version)
                ?.let { InAppManager.getViewHandler(context, sdkInstance).showInApp(context, it) }
        }

    /** The contexts the app is in, matched against the campaigns' context rules. */
    fun setInAppContext(sdkInstance: SdkInstance, contexts: Set<String>) =
        InAppManager.getCampaignCache(sdkInstance).setAppContext(contexts)

    private class ActivityTracker : Application.ActivityLifecycleCallbacks {
        override fun onActivityResumed(activity: Activity) = InAppPreferences.setCurrentActivity(activity)
        override fun onActivityPaused(activity: Activity) {
            if (InAppPreferences.getCurrentActivity() === activity) InAppPreferences.setCurrentActivity(null)
        }
        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) = Unit
        override fun onActivityStarted(activity: Activity) = Unit
        override fun onActivityStopped(activity: Activity) = Unit
        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit
        override fun onActivityDestroyed(activity: Activity) = Unit
    }
}

package trigger.evaluator

import android.content.Context
import global.ThreadUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.isActive
import model.EnrichedEvent
import model.PathType
import model.SdkInstance
import models.CampaignPathInfo
import models.Module
import tasks.TaskManager

internal fun TaskManager.submitAsync(context: Context, task: Runnable) = addTaskToQueue(task)

internal fun TaskManager.submitAsync(task: Runnable) = addTaskToQueue(task)

/** Holds the scope whose job the campaign manager's tasks check before they run. */
internal class CancellationJob {
    fun getScope() = CoroutineScope(SupervisorJob())
}

/** Loads the stored campaign paths of [modules] into the campaign manager, while [scope] is active. */
internal class InitialiseTask(
    private val context: Context,
    private val modules: Array<out String?>,
    private val scope: CoroutineScope,
    private val sdkInstance: SdkInstance,
    private val campaignManager: CampaignManager
) : Runnable {
    override fun run() {
        for (module in modules.filterNotNull()) {
            if (!scope.isActive) return
            sdkInstance.logger.log { "TriggerEvaluator_2.0.0_InitialiseTask run() : $module" }
            campaignManager.onSdkInitialised(context, 0, module)
        }
    }
}

/** Deletes the stored campaigns that have expired, unless [job] was cancelled first. */
internal class OfflineTask(
    private val context: Context,
    private val job: Job,
    private val sdkInstance: SdkInstance
) : Runnable {
    override fun run() {
        if (job.isActive) TriggerEvaluatorRegistry.getStorage(context, sdkInstance).deleteExpiredCampaigns()
    }

    /** Runs the task once the delay has passed, unless the secondary path job is cancelled first. */
    fun schedule() = ThreadUtils.mainHandler.postDelayed(this, SecondaryPathJob, SecondaryPathJob.DELAY_MILLIS)
}

/** The scheduled offline task runs: cancelScheduledJob drops the runs not started yet. */
internal object SecondaryPathJob {
    const val DELAY_MILLIS = 60_000L

    fun cancelScheduledJob(context: Context) = ThreadUtils.mainHandler.removeCallbacksAndMessages(this)
}

internal fun createSecondaryPathJob(context: Context) = SecondaryPathJob

internal fun createPathBuilder(sdkInstance: SdkInstance) = PathBuilder(sdkInstance)

/** Builds a campaign's secondary path: the event names of its secondary nodes. */
internal class PathBuilder(private val sdkInstance: SdkInstance) {
    private val tag = "TriggerEvaluator_2.0.0_PathBuilder"

    /** Also stores the built path: the campaign row may have been written (again) without it. */
    fun buildSecondaryPaths(context: Context, campaignPathInfo: CampaignPathInfo) = Runnable {
        buildSecondaryPath(context, campaignPathInfo, campaignPathInfo.module.name)
        TriggerEvaluatorRegistry.getStorage(context, sdkInstance)
            .updateSecondaryPaths(campaignPathInfo.campaignId, campaignPathInfo.secondaryPath)
    }

    fun buildSecondaryPath(context: Context, campaignPathInfo: CampaignPathInfo, moduleId: String) {
        sdkInstance.logger.log { "$tag buildSecondaryPath() : ${campaignPathInfo.campaignId}, $moduleId" }
        campaignPathInfo.nodes.flatMap { it.child }.filter { it.pathType == PathType.SECONDARY }
            .forEach { campaignPathInfo.secondaryPath.add(it.id) }
    }

    /** The secondary path of an expired campaign is not generated any more: it is only logged. */
    fun generateSecondaryPath(context: Context, campaignPathInfo: CampaignPathInfo, path: String) =
        sdkInstance.logger.log { "$tag generateSecondaryPath() : ${campaignPathInfo.campaignId} expired, $path dropped" }
}

/** Hands an event of another run to its module's pending events. */
internal class DispatchEventTask(
    private val context: Context,
    private val event: EnrichedEvent,
    private val sdkInstance: SdkInstance
) : Runnable {
    override fun run() = ModuleEventDispatcher.dispatchEventToProcessTrackerImmediately(context, sdkInstance, event)
}

internal object ModuleEventDispatcher {
    /** Adds the event to its module's pending events. */
    fun dispatchEventToProcessTrackerImmediately(context: Context, sdkInstance: SdkInstance, event: EnrichedEvent) =
        TriggerEvaluatorRegistry.getCacheManager(sdkInstance)
            .addEventToPendingEvents(Module.valueOf(event.gtxMeta.moduleId), event)
}

internal object Functions {
    fun getModuleName(moduleId: String) = Module.valueOf(moduleId).toString()
}

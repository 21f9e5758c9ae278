/*
 * Coordinates trigger campaigns for one SDK instance: it loads stored campaigns per module into
 * the shared CampaignCache, starts secondary-path building and evaluates incoming events through
 * CampaignEvaluator, which holds that same cache. initialiseForInitialisedModules starts
 * InitialiseTask and OfflineTask under a cancellable scope and runs once until
 * deleteAllCampaignPaths resets it. A process-wide atomic flag decides whether campaigns are put
 * in the cache; deleteAllCampaignPaths lowers it, empties storage and cache, and cancels the
 * scope. Events that no campaign matches are either queued per module or passed on to their
 * module.
 */
package trigger.evaluator

import android.content.Context
import model.DeviceStatus
import model.EnrichedEvent
import model.SdkInstance
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.job
import models.CampaignPathInfo
import models.TriggerEvent
import org.json.JSONObject
import utils.TimeUtils
import java.util.Stack
import java.util.concurrent.atomic.AtomicBoolean

/** Manages trigger campaign paths, their cache and the evaluation of events against them. */
internal class CampaignManager(
    private val sdkInstance: SdkInstance,
    context: Context
) {
    private val TAG = "TriggerEvaluator_2.0.0_CampaignManager"

    /**
     * Because the evaluator below shares this instance, clears and removals made here change what
     * events are evaluated against.
     */
    private val campaignCache = CampaignCache(sdkInstance, TriggerEvaluator.campaignEvaluationListener) // evaluated Campaign cache
    private val campaignEvaluator = CampaignEvaluator(sdkInstance, campaignCache) // evaluates events against cached paths
    private val pathBuilder = createPathBuilder(sdkInstance) // generate paths for campaign
    private val secondaryPathJob = createSecondaryPathJob(context) // responsible for building secondary path
    private val campaignStorageProvider = TriggerEvaluatorRegistry.getStorage(context, sdkInstance)

    /**
     * Replaced by a fresh scope on each initialisation; tasks receive the scope or its job as it
     * is at submission time.
     */
    private var scopeOnline = CancellationJob().getScope() // holds the cancellable scope
    /**
     * Makes initialiseForInitialisedModules run only once until deleteAllCampaignPaths sets it
     * back to false.
     */
    private var initialisationCompleted = false

    // list of event pending for evaluation
    private val modulePendingEventQueue = LinkedHashMap<String, MutableList<EnrichedEvent>>()

    fun initialiseForInitialisedModules(context: Context) {
        if (initialisationCompleted.not()) {
            sdkInstance.logger.log(
                message = { "$TAG initialiseForInitialisedModules() : started initialisation" })
            initialisationCompleted = true
            // Coroutines still running under the previous scope are cancelled before the new scope
            // is made, so two initialisations do not run at once.
            scopeOnline.coroutineContext.job.cancelChildren()
            scopeOnline = CancellationJob().getScope()
            // The flag stays raised until deleteAllCampaignPaths lowers it.
            atomicOnline.getAndSet(true)
            // toList copies the module ids, so the array given to the task is a snapshot taken at
            // this moment.
            val initialisedModules = TriggerEvaluatorRegistry.getCacheManager(sdkInstance).initialisedModules().toList()
            sdkInstance.taskHandler.submitAsync(
                context, InitialiseTask(
                    context = context,
                    modules = initialisedModules.toTypedArray(),
                    scope = scopeOnline,
                    sdkInstance = sdkInstance,
                    campaignManager = this@CampaignManager
                )
            )
            // Gets the job of the new scope, so cancelling that scope reaches the offline work
            // too.
            OfflineTask(
                context = context,
                job = scopeOnline.coroutineContext.job,
                sdkInstance = sdkInstance
            ).schedule()
        } else {
            sdkInstance.logger.log(
                message = { "$TAG initialiseForInitialisedModules() : already processed" })
        }
    }

    /**
     * Wraps the enriched event as a TriggerEvent and evaluates it; any Throwable is logged and not
     * rethrown.
     */
    fun onEventPerformed(context: Context, event: EnrichedEvent) {
        try {
            sdkInstance.logger.log(
                message = {
                    "$TAG onEventPerformed() : event = $event"
                })

            val triggerEvent = TriggerEvent(
                eventName = event.name,
                attributes = event.attributes,
                contextData = event.contextData,
                triggerType = event.triggerType
            )
            sdkInstance.logger.log(
                message = {
                    "$TAG onEventPerformed() : processing event $triggerEvent"
                })
            val evaluatedCampaign = campaignEvaluator.evaluateEvent(context, triggerEvent, event)

            // A non-empty result means at least one campaign matched, so the event is neither
            // queued nor dispatched.
            if (evaluatedCampaign.isNotEmpty()) {
                sdkInstance.logger.log(
                    message = {
                        "$TAG onEventPerformed() : successfully evaluated campaign - $evaluatedCampaign"
                    })
                return
            }

            sdkInstance.logger.log(
                message = {
                    "$TAG onEventPerformed() : Trigger Evaluation failed evaluated campaign - $evaluatedCampaign"
                })
            // CURRENT events are kept for a later evaluation; every other status goes to
            // onEventDispatched.
            when (event.gtxMeta.deviceStatus) {
                DeviceStatus.CURRENT -> {
                    sdkInstance.logger.log(
                        message = {
                            "$TAG onEventPerformed() : path not ready for evaluation, adding event to pending list"
                        }
                    )
                    val stack = Stack<EnrichedEvent>()
                    stack.push(event)
                    // Overwrites the module's earlier entry: two unmatched CURRENT events for
                    // module m leave only the second.
                    modulePendingEventQueue[event.gtxMeta.moduleId] = stack
                }

                else -> onEventDispatched(context, event)
            }
            sdkInstance.logger.log(
                message = {
                    "$TAG onEventPerformed() : $event evaluation completed"
                })
        } catch (t: Throwable) {
            sdkInstance.logger.log(1, t, message = { "$TAG onEventPerformed() : " })
        }
    }

    /**
     * Fills the cache for one module and starts secondary-path work for each campaign returned by
     * getCampaignsToEvaluate.
     */
    fun onSdkInitialised(context: Context, intervalSinceLastInit: Long, moduleName: String) {
        try {
            sdkInstance.logger.log(
                message = {
                    "$TAG onSdkInitialised() : $moduleName"
                })

            // When the flag is raised this call has already cached each campaign, so the re-add
            // below changes nothing because sets ignore duplicates.
            val campaignPathInfoSet = getCampaignsToEvaluate(context, intervalSinceLastInit, moduleName)

            val handler = sdkInstance.taskHandler
            val iterator = campaignPathInfoSet.iterator()

            while (iterator.hasNext()) {
                val campaignPath = iterator.next()
                sdkInstance.logger.log(
                    message = {
                        "$TAG onSdkInitialised() : processing $campaignPath"
                    })
                // With the flag lowered, campaigns are neither cached nor built here, but the
                // persist loop below still runs.
                if (atomicOnline.get()) {
                    campaignCache.addCacheForCampaignPath(campaignPath) // add to cache in memory

                    // Campaigns with secondary nodes are built asynchronously. Otherwise, past
                    // expiry (expiryTimeInMillis 1000, now 1500), the remaining secondary paths
                    // are generated in line and the campaign is deleted.
                    if (campaignPath.secondaryNodeFound) { // build the secondary paths
                        handler.submitAsync(
                            context, pathBuilder.buildSecondaryPaths(
                                context = context, campaignPathInfo = campaignPath
                            )
                        )
                    }
                    //expiry time has passed, need to check if secondary path is remaining
                    else if (TimeUtils.currentTimeMillis() > campaignPath.expiryTimeInMillis) {
                        sdkInstance.logger.log(
                            message = {
                                "$TAG onSdkInitialised() : secondary path expired"
                            })
                        if (campaignPath.secondaryPath.isNotEmpty()) {
                            for (path in campaignPath.secondaryPath) {
                                pathBuilder.generateSecondaryPath(context, campaignPath, path)
                            }
                        }
                        // Removes the campaign from storage only; its cache entry stays until
                        // removed elsewhere.
                        campaignStorageProvider.deleteCampaign(campaignPath.campaignId)
                    }
                }
                //persist secondary path builds
                for (campaignIdPath in campaignCache.campaignPathInfoMap.values) {
                    campaignStorageProvider.updateSecondaryPaths(
                        campaignIdPath.campaignId,
                        campaignIdPath.secondaryPath
                    )
                }
            }
            sdkInstance.logger.log(
                message = {
                    "$TAG onSdkInitialised() : initialisation setup for $moduleName completed"
                })
        } catch (t: Throwable) {
            sdkInstance.logger.log(1, t, message = { "$TAG onSdkInitialised() : " })
        }
    }

    /**
     * Submits offline and initialise work for a single module under the current scope, without
     * checking initialisationCompleted or the flag.
     */
    fun initialiseSdkForModule(context: Context, moduleId: String) {
        sdkInstance.logger.log(
            message = {
                "$TAG onSdkInitialised() : ${Functions.getModuleName(moduleId)} Module Initialised"
            })

        sdkInstance.taskHandler.submitAsync(
            OfflineTask(context, scopeOnline.coroutineContext.job, sdkInstance)
        )
        sdkInstance.taskHandler.submitAsync(
            InitialiseTask(
                context, arrayOfNulls<String>(1).apply { this[0] = moduleId },
                scopeOnline, sdkInstance, this@CampaignManager
            )
        )
        sdkInstance.logger.log(
            message = {
                "$TAG onSdkInitialised() : initialisation setup for ${Functions.getModuleName(moduleId)} completed"
            })

    }

    /**
     * Lowers the flag first, so onSdkInitialised and getCampaignsToEvaluate stop filling the cache
     * while it is cleared. Errors are logged only.
     */
    fun deleteAllCampaignPaths(context: Context) {
        try {
            sdkInstance.logger.log(
                message = {
                    "$TAG deleteAllCampaignPaths() : deleting campaigns & cancelling th scheduled job"
                })
            atomicOnline.getAndSet(false)
            campaignStorageProvider.deleteAllCampaignRecords()
            campaignCache.pendingCampaignIds.clear()
            campaignCache.evaluatedCampaigns.clear()
            campaignCache.primaryPathMap.clear()
            campaignCache.secondaryPathMap.clear()
            campaignCache.campaignPathInfoMap.clear()
            // Lets initialiseForInitialisedModules run again and create a new scope.
            initialisationCompleted = false
            // Cancels the whole job, not only its children, so the old scope can start no further
            // work; initialisation replaces it.
            scopeOnline.coroutineContext.job.cancel()
            secondaryPathJob.cancelScheduledJob(context)
            sdkInstance.logger.log(
                message = {
                    "$TAG deleteAllCampaignPaths() : campaigns deleted"
                })
        } catch (t: Throwable) {
            sdkInstance.logger.log(1, t, message = { "$TAG deleteAllCampaignPaths() : " })
        }
    }

    /**
     * Deletes cached campaigns absent from activeCampaignIds: cached {A,B,C} with active [A]
     * removes B and C from storage, the id set, the evaluated map and the path maps. Stored
     * campaigns that are not cached are not touched.
     */
    fun removeNonActiveCampaign(context: Context, activeCampaignIds: List<String>) {
        try {
            val nonActiveCampaigns =
                campaignCache.campaignPathInfoMap.keys.filter { activeCampaignIds.contains(it).not() }
            sdkInstance.logger.log(
                message = {
                    "$TAG removeNonActiveCampaign() : non-active campaigns $nonActiveCampaigns"
                })
            for (campaignId in nonActiveCampaigns) {
                campaignStorageProvider.deleteCampaign(campaignId)
                campaignCache.pendingCampaignIds.remove(campaignId)
                campaignCache.evaluatedCampaigns.remove(campaignId)
                campaignCache.removeCampaignFromCache(campaignId)
            }
        } catch (t: Throwable) {
            sdkInstance.logger.log(1, t, message = { "$TAG removeNonActiveCampaign() : " })
        }
    }

    /**
     * Handles three cases: a campaign new to the cache is parsed and added to triggerCampaigns; an
     * already cached campaign during SDK init is ignored; otherwise only its stored expiry is
     * updated.
     */
    fun updateCampaignsForEvaluation(
        context: Context,
        campaignId: String,
        campaignJson: JSONObject,
        expiryTime: Long,
        isFromSdkInit: Boolean,
        triggerCampaigns: MutableSet<CampaignPathInfo>
    ) {
        try {
            sdkInstance.logger.log(
                message = {
                    "$TAG updateCampaignsForEvaluation() : campaignId = $campaignId, trigger = $campaignJson, expiryTime = $expiryTime"
                })

            // Presence in campaignPathInfoMap is what marks a campaign as already known.
            if (campaignCache.campaignPathInfoMap[campaignId] == null) { // campaign not already in cache
                sdkInstance.logger.log(
                    message = {
                        "$TAG updateCampaignsForEvaluation() : campaign not available, will add to evaluation list"
                    })

                val campaignObject = TriggerCampaignParser.fromCampaignPayload(campaignJson, campaignId)
                // A payload that cannot be parsed is deleted from storage and left out of
                // triggerCampaigns.
                if (campaignObject == null) {
                    campaignStorageProvider.deleteCampaign(campaignId)
                    return
                }
                sdkInstance.logger.log(
                    message = {
                        "$TAG updateCampaignsForEvaluation() : path built ${campaignObject.nodes}"
                    })
                triggerCampaigns.add(campaignObject)

                // From SDK init the caller caches the whole set itself and the rows already come
                // from storage, so caching and persisting here happen only for other callers.
                if (!isFromSdkInit) {
                    if (atomicOnline.get()) { // sdk initialised
                        campaignCache.addCacheForCampaignPath(campaignObject) // add to cache

                        // add secondary path to job scheduler, if secondary nodes are existing and expiry is not passed
                        if (campaignObject.secondaryNodeFound && TimeUtils.currentTimeMillis() < campaignObject.expiryTimeInMillis) {
                            sdkInstance.taskHandler.submitAsync(
                                context, pathBuilder.buildSecondaryPaths(context, campaignObject)
                            )
                        }
                    }
                    campaignStorageProvider.persistCampaignPath(campaignObject)
                }
                sdkInstance.logger.log(
                    message = {
                        "$TAG updateCampaignsForEvaluation() : campaign added in evaluation list"
                    })
            } else if (isFromSdkInit) {
                sdkInstance.logger.log(
                    message = {
                        "$TAG updateCampaignsForEvaluation(): $campaignId already available in cache, ignoring campaign"
                    })
            } else {
                sdkInstance.logger.log(
                    message = {
                        "$TAG updateCampaignsForEvaluation(): $campaignId already available in cache, will update the expiry time"
                    })
                // The cached CampaignPathInfo is kept as it is; only the stored expiry changes.
                campaignStorageProvider.updateCampaignExpiry(
                    campaignId,
                    expiryTime
                )
            }
            sdkInstance.logger.log(
                message = {
                    "$TAG updateCampaignsForEvaluation() : all campaign added to list"
                })
        } catch (t: Throwable) {
            sdkInstance.logger.log(1, t, message = { "$TAG updateCampaignsForEvaluation() : " })
        }
    }

    /**
     * Caches and builds each missed campaign regardless of the flag; each campaign has its own
     * try, so one failure does not stop the rest.
     */
    private fun scheduleMissedCampaigns(
        context: Context,
        campaigns: Set<CampaignPathInfo>,
        moduleId: String
    ) {
        for (campaignPathInfo in campaigns) {
            try {
                campaignCache.addCacheForCampaignPath(campaignPathInfo)
                pathBuilder.buildSecondaryPath(context, campaignPathInfo, moduleId)
            } catch (e: Exception) {
                sdkInstance.logger.log(
                    1,
                    e,
                    message = {
                        "$TAG scheduleMissedCampaigns() : Exception "
                    }
                )
            }
        }
    }

    /**
     *  Fetch campaigns to update cache
     *  @param context: ApplicationContext
     *  @param intervalSinceLastInit: interval in milliseconds since added to cache
     *  @param moduleId: moduleId of intialised module
     */
    private fun getCampaignsToEvaluate(
        context: Context, intervalSinceLastInit: Long, moduleId: String
    ): Set<CampaignPathInfo> {
        // Missed campaigns are scheduled before the current session's rows are parsed.
        val missedPathCampaigns = campaignStorageProvider.getMissedPathCampaigns(moduleId)
        sdkInstance.logger.log(
            message = {
                "$TAG getCampaignsToEvaluate : missed campaign count:${missedPathCampaigns.size}"
            })

        if (missedPathCampaigns.isNotEmpty()) {
            scheduleMissedCampaigns(context, missedPathCampaigns, moduleId)
        }

        val triggerCampaigns = mutableSetOf<CampaignPathInfo>()
        val collection =
            campaignStorageProvider.getCampaigns(intervalSinceLastInit, moduleId).toList()
        sdkInstance.logger.log(
            message = {
                "$TAG getCampaignsToEvaluate : current session campaign count:${collection.size}"
            })

        // Each row needs CAMPAIGN_ID, CAMPAIGN_DTO and LAST_UPDATED_TIME; a missing key throws
        // before the update call's own try, ending this method and reaching the catch in
        // onSdkInitialised. With isFromSdkInit true, the time passed is only logged.
        for (campaignJson in collection) {
            updateCampaignsForEvaluation(
                context,
                campaignId = campaignJson.getString(PipelineConstants.CAMPAIGN_ID),
                campaignJson.getJSONObject(PipelineConstants.CAMPAIGN_DTO),
                campaignJson.getLong(PipelineConstants.LAST_UPDATED_TIME),
                true,
                triggerCampaigns
            )
        }

        // Missed campaigns join the result, so the caller also processes them.
        triggerCampaigns.addAll(missedPathCampaigns) // add missed campaigns
        // Re-adding campaigns that are already cached only replaces their info entry.
        if (atomicOnline.get()) {
            for (info in triggerCampaigns) {
                campaignCache.addCacheForCampaignPath(info)
            } // initialise cache
        }
        sdkInstance.logger.log(
            message = {
                "$TAG getCampaignsToEvaluate initial evaluation campaign${triggerCampaigns.size}"
            })
        return triggerCampaigns
    }


    /**
     * Event is dispatched to the respective modules for future processing
     */
    private fun onEventDispatched(context: Context, event: EnrichedEvent) {
        sdkInstance.logger.log(
            message = {
                "$TAG onEventDispatched() : Sending to ${event.gtxMeta.moduleId} type = ${event.gtxMeta.deviceStatus}"
            })

        when (event.gtxMeta.deviceStatus) {
            DeviceStatus.PREVIOUS -> {
                sdkInstance.taskHandler.submitAsync(
                    context, DispatchEventTask(
                        context = context, event = event, sdkInstance = sdkInstance
                    )
                )
            }

            else -> ModuleEventDispatcher.dispatchEventToProcessTrackerImmediately(
                context = context,
                sdkInstance = sdkInstance,
                event = event
            )
        }
    }

    companion object {
        /**
         * Held in the companion, so the flag is shared by every CampaignManager in the process:
         * one instance's delete lowers it for all.
         */
        private val atomicOnline = AtomicBoolean()
    }
}

/*
 * Picks one or more in-app campaigns for a single SDK instance and either displays them, schedules
 * them for later, or hands them to a self-handled listener. Most entry points follow the same
 * path: check that the module is enabled, mark processing, narrow a cached campaign list through
 * CampaignEvaluator, build a payload through CampaignRepository, then branch on delay, template
 * type and display. Nudges also claim their position and remove the campaign from the cache under
 * InAppPreferences.lock, and they undo that claim if the payload is missing or a later step
 * throws. Each show method catches Throwable and logs it rather than rethrowing.
 */
package inapp.display

import android.content.Context
import model.EnrichedEvent
import model.SdkInstance
import device.DeviceUtils
import campaigns.Campaign
import events.EventUtils
import listeners.SelfHandledListListener
import listeners.SelfHandledListener
import campaign.payload.CampaignPayload
import campaign.payload.EventTriggerData
import campaign.payload.CampaignsPayload
import campaign.payload.SelfHandledPayload
import position.InAppPosition
import repository.CampaignCache
import repository.CampaignRepository
import inapp.test.TestInAppTrackingEvent
import inapp.cache.AnalyticsTracker
import app.core.mapper.ContextUtils
import utils.TimeUtils

/**
 * Holds the Android context and SDK instance that every call uses. The controller and repository
 * are resolved once, when the manager is built, while the campaign cache is fetched from
 * InAppManager each time it is needed.
 */
internal class InAppDisplayManager(
    private val context: Context,
    private val sdkInstance: SdkInstance
) {

    /**
     * Prefix for most log messages written here, so their output can be filtered together; the
     * messages from showDelayInApp do not carry it.
     */
    private val tag = "InApp_9.1.1_ViewBuilder"

    /**
     * Used for immediate display. Scheduling delayed campaigns, counting nudges and showDelayInApp
     * look the controller up again through InAppManager instead.
     */
    private val inAppHandler: InAppController = InAppManager.getInAppController(sdkInstance)

    /**
     * Builds campaign payloads and supplies the global state that CampaignEvaluator needs when
     * choosing campaigns.
     */
    private val campaignRepository: CampaignRepository =
        InAppManager.getRepository(context, sdkInstance)

    /**
     * Shows one campaign from the cache's general list. Each failure point (module disabled, no
     * eligible campaign, no payload) ends the call with only a log entry. A delayed campaign is
     * scheduled with no listener, and any other campaign goes straight to inAppHandler.showInApp.
     */
    fun showGeneralInApp() {
        try {
            sdkInstance.logger.log(
                message = {
                    "$tag showGeneralInApp() : Will try to show general inapp"
                }
            )

            // Returning here happens before markInAppProcessing, so a disabled module leaves no
            // processing mark.
            if (!ImageLoader.isModuleEnabled(context, sdkInstance)) {
                return
            }

            // Marked before evaluation, so the mark is set even when no campaign is chosen.
            ImageLoader.markInAppProcessing(context, sdkInstance)
            val suitableCampaign =
                getSuitableInApp(InAppManager.getCampaignCache(sdkInstance).getGeneralCampaigns())
            if (suitableCampaign == null) {
                sdkInstance.logger.log(1, message = { "$tag showGeneralInApp() : No suitable campaign found" })
                return
            }
            sdkInstance.logger.log(
                message = {
                    "$tag showGeneralInApp() : Suitable InApp $suitableCampaign"
                }
            )
            val payload: CampaignPayload? = getPayloadForCampaign(suitableCampaign)
            if (payload == null) {
                sdkInstance.logger.log(1, message = {
                    "$tag showGeneralInApp() : Campaign payload empty"
                })
                return
            }

            // The delay is checked after the payload is built, so the scheduled campaign already
            // carries its payload.
            if (ImageLoader.isDelayed(suitableCampaign)) {

                sdkInstance.logger.log(
                    message = {
                        "$tag showGeneralInApp() : Delayed campaign, scheduling campaign"
                    }
                )

                InAppManager.getInAppController(sdkInstance)
                    .scheduleDelayedInApp(context, suitableCampaign, payload, null)
                return
            }
            inAppHandler.showInApp(context, suitableCampaign, payload)
        } catch (t: Throwable) {
            sdkInstance.logger.log(
                1,
                throwable = t,
                message = {
                    "$tag showGeneralInApp() : "
                }
            )
        }
    }

    /**
     * Shows one nudge, either for a single position or, with InAppPosition.ANY, from every
     * position. The two locals below record what this call has claimed, so the catch block can
     * undo exactly that claim. They stay null until the claim is made, so a failure before that
     * point reverts nothing.
     */
    fun showNudgeInApp(inAppPosition: InAppPosition) {
        var processedNudgePosition: InAppPosition? = null
        var processedNudgeCampaignId: String? = null

        try {
            sdkInstance.logger.log(message = {
                "$tag showNudgeInApp() : "
            })
            if (!ImageLoader.isModuleEnabled(context, sdkInstance)) {
                return
            }
            ImageLoader.markInAppProcessing(context, sdkInstance)
            val cache = InAppManager.getCampaignCache(sdkInstance)
            // For ANY, the per-position lists are merged into one list; for example {P1: [A, B],
            // P2: [], P3: [C]} gives [A, B, C]. For a specific position only that entry is taken,
            // and it is null when the map has no key for it.
            val nonIntrusiveNudges: List<Campaign>? = if (inAppPosition == InAppPosition.ANY) {
                cache.getNudgeCampaigns().filter { it.value.isNotEmpty() }.flatMap { it.value }
            } else {
                cache.getNudgeCampaigns()[inAppPosition]
            }

            if (nonIntrusiveNudges.isNullOrEmpty()) {
                sdkInstance.logger.log(message = {
                    "$tag showNudgeInApp() : No Non-intrusive nudges to process"
                })
                return
            }
            val suitableInApp: Campaign
            // Read once, before the lock, so every eligibility check and the position claim use
            // the same screen session.
            val sessionId = InAppPreferences.getScreenSessionId()
            // Eligibility filtering, choosing the campaign, removing it from the cache and the
            // position claim all run under one lock on InAppPreferences.lock. Two concurrent calls cannot both pass
            // the eligibility check and then claim the same position or campaign.
            synchronized(InAppPreferences.lock) {
                sdkInstance.logger.log(message = {
                    "$tag showNudgeInApp() : filtering nudges start"
                })
                val filteredCampaignList = ArrayList<Campaign>()
                // A campaign passes only when neither its position nor the campaign itself is
                // already in use for this session.
                for (campaign in nonIntrusiveNudges) {
                    if (isNudgeEligible(campaign, cache, sessionId)) {
                        filteredCampaignList.add(campaign)
                    }
                }

                if (filteredCampaignList.isEmpty()) {
                    sdkInstance.logger.log(message = {
                        "$tag showNudgeInApp() : filteredCampaignList is empty, cannot process further."
                    })
                    // Returning inside synchronized leaves the function and releases the lock.
                    // Nothing has been claimed yet, so nothing needs reverting.
                    return
                }

                // Both early returns happen before the claim below, so no state needs undoing.
                suitableInApp = getSuitableInApp(filteredCampaignList) ?: return
                val suitableInAppPosition = suitableInApp.meta.position ?: return

                // Recorded before the cache removal and the position mark, so a throw from either
                // of those later steps is still reverted by the catch block.
                processedNudgePosition = suitableInAppPosition
                processedNudgeCampaignId = suitableInApp.meta.campaignId
                cache.removeNudgeCampaign(suitableInApp.meta.campaignId)
                InAppPreferences.markPositionProcessing(suitableInAppPosition, sessionId)
                sdkInstance.logger.log(message = {
                    "$tag showNudgeInApp() : filtering nudges end"
                })
            }

            sdkInstance.logger.log(message = {
                "$tag showNudgeInApp() : Suitable InApp $suitableInApp"
            })
            // Built after the lock is released, so payload building does not hold up other nudge
            // calls.
            val payload: CampaignPayload? = getPayloadForCampaign(suitableInApp)
            if (payload == null) {
                // The campaign was removed and its position claimed inside the lock. Reverting both
                // keeps them available for a later call when the payload cannot be built.
                ImageLoader.revertNudgeProcessing(sdkInstance, suitableInApp.meta.position!!, suitableInApp.meta.campaignId)
                return
            }
            // Counted only once a payload exists and before the delay branch, so delayed and
            // immediate nudges are both counted here.
            InAppManager.getInAppController(sdkInstance).countNudge(context)
            if (ImageLoader.isDelayed(suitableInApp)) {
                InAppManager.getInAppController(sdkInstance)
                    .scheduleDelayedInApp(context, suitableInApp, payload, null)
                return
            }

            inAppHandler.showInApp(context, suitableInApp, payload)
        } catch (t: Throwable) {
            sdkInstance.logger.log(
                1,
                throwable = t,
                message = {
                    "$tag showNudgeInApp() : "
                }
            )
            // Undo the position and campaign marking done before the failure
            if (processedNudgePosition != null && processedNudgeCampaignId != null) {
                // Reached for a throw from any step after the claim, such as payload building,
                // counting, scheduling or showInApp.
                ImageLoader.revertNudgeProcessing(
                    sdkInstance, processedNudgePosition, processedNudgeCampaignId
                )
            }
        }
    }

    /**
     * Decides whether one nudge is eligible for the given screen session. A missing position
     * rejects the campaign outright. Otherwise the campaign is eligible only when its position is
     * neither visible nor processing and the campaign itself is not visible. For example, false,
     * false and false gives true, and any single true among those three gives false. It is called
     * only from showNudgeInApp, while InAppPreferences.lock is held.
     */
    private fun isNudgeEligible(
        campaign: Campaign,
        cache: CampaignCache,
        sessionId: String
    ): Boolean {
        sdkInstance.logger.log(message = {
            "$tag filterNudges() :  ${campaign.meta.campaignId}: position: ${campaign.meta.position} "
        })

        val inAppPosition = campaign.meta.position
        if (inAppPosition == null) {
            sdkInstance.logger.log(message = {
                "$tag filterNudges() : ${campaign.meta.campaignId}, mandatory parameter position is missing"
            })
            return false
        }
        val isNudgePositionVisible: Boolean =
            InAppPreferences.isPositionVisible(inAppPosition, sessionId)
        val isNudgePositionProcessing: Boolean =
            InAppPreferences.isPositionProcessing(inAppPosition, sessionId)
        val isCampaignVisible: Boolean =
            ImageLoader.isCampaignVisible(cache, sessionId, campaign.meta.campaignId)
        val isCampaignProcessing: Boolean =
            ImageLoader.isCampaignProcessing(cache, campaign.meta.campaignId)
        val isEligible = !isNudgePositionVisible && !isNudgePositionProcessing && !isCampaignVisible

        sdkInstance.logger.log(message = {
            "$tag showNudgeInApp() :  ${campaign.meta.campaignId} isNudgePositionVisible: $isNudgePositionVisible isNudgePositionProcessing: $isNudgePositionProcessing isCampaignVisible: $isCampaignVisible, isCampaignProcessing: $isCampaignProcessing  is eligible? $isEligible"
        })
        return isEligible
    }

    /**
     * Shows one campaign chosen from campaigns already matched to events, where each key maps to
     * the event that triggered it. The winning campaign's event supplies the trigger data for
     * payload building. Delayed and self-handled campaigns receive the listener stored in the
     * campaign cache, and the rest go to inAppHandler.
     */
    fun showTriggeredInApp(eligibleTriggeredCampaigns: Map<Campaign, EnrichedEvent>) {
        try {
            sdkInstance.logger.log(message = {
                "$tag showTriggeredInApp() : campaign ids: $eligibleTriggeredCampaigns"
            })
            if (!ImageLoader.isModuleEnabled(context, sdkInstance)) {
                sdkInstance.logger.log(message = {
                    "$tag showTriggeredInApp() : Can't show InApp"
                })
                return
            }

            ImageLoader.markInAppProcessing(context, sdkInstance)

            // Only the keys are evaluated; the event is looked up afterwards, for the winning
            // campaign only.
            val suitableCampaign = getSuitableInApp(eligibleTriggeredCampaigns.keys.toList())
            if (suitableCampaign == null) {
                sdkInstance.logger.log(message = {
                    "$tag showTriggeredInApp() : No suitable campaign found."
                })
                return
            }
            sdkInstance.logger.log(
                message = {
                    "$tag showTriggeredInApp() : suitable campaign: $suitableCampaign, will fetch payload"
                }
            )

            val event = eligibleTriggeredCampaigns[suitableCampaign]
            // A missing event ends the call, because the trigger data below cannot be built
            // without it.
            if (event == null) {
                sdkInstance.logger.log(1, message = {
                    "$tag showTriggeredInApp() : Event can't be null for triggered InApp."
                })
                return
            }

            // Passed to getPayloadForCampaign so the payload is built against the triggering
            // event, using both the event's trigger time and the current time.
            val eventTriggerData = EventTriggerData(
                event.name,
                EventUtils.getTriggerTime(event.timestamp),
                TimeUtils.now()
            )

            val payload: CampaignPayload? =
                getPayloadForCampaign(suitableCampaign, eventTriggerData)
            if (payload == null) {
                sdkInstance.logger.log(1, message = {
                    "$tag showTriggeredInApp() : Campaign payload is null"
                })
                return
            }
            // The delay check comes before the SELF_HANDLED check. A delayed self-handled campaign
            // is therefore scheduled with the cache's listener, and that listener is not called
            // here.
            if (ImageLoader.isDelayed(suitableCampaign)) {
                sdkInstance.logger.log(
                    message = {
                        "$tag showTriggeredInApp() : Delayed campaign, scheduling campaign"
                    }
                )

                InAppManager.getInAppController(sdkInstance).scheduleDelayedInApp(
                    context,
                    suitableCampaign,
                    payload,
                    InAppManager.getCampaignCache(sdkInstance).getListener()
                )
                return
            }
            // A SELF_HANDLED template goes to the listener instead of being displayed. The cast
            // expects that template type to arrive as a SelfHandledPayload; any other type throws
            // into the catch block.
            if (payload.templateType == "SELF_HANDLED") {
                sdkInstance.logger.log(
                    message = {
                        "$tag showTriggeredInApp() : Self handled campaign, will try to notify listener"
                    }
                )
                ImageLoader.notifySelfHandledCampaign(
                    sdkInstance,
                    payload as SelfHandledPayload,
                    suitableCampaign,
                    InAppManager.getCampaignCache(sdkInstance).getListener()
                )
                return
            }

            sdkInstance.logger.log(message = {
                "$tag showTriggeredInApp() : Will build in-app."
            })
            inAppHandler.showInApp(context, suitableCampaign, payload)
        } catch (t: Throwable) {
            sdkInstance.logger.log(
                1,
                throwable = t,
                message = {
                    "$tag showTriggeredInApp() : "
                }
            )
        }
    }

    /**
     * Builds the payload for one campaign from the current screen name, the cache's app context,
     * app info and device info. Within this class, only showTriggeredInApp passes
     * eventTriggerData; every other caller relies on the null default. The repository's result is
     * logged and returned as is, including null.
     */
    internal fun getPayloadForCampaign(
        campaign: Campaign,
        eventTriggerData: EventTriggerData? = null
    ): CampaignPayload? {
        // A null screen name is sent as an empty string, so buildPayload always receives a
        // non-null String.
        val payload = campaignRepository.buildPayload(
            campaign, InAppPreferences.getCurrentScreenName() ?: "",
            InAppManager.getCampaignCache(sdkInstance).getAppContext(),
            ContextUtils.getAppInfo(context),
            eventTriggerData,
            deviceInfo = DeviceUtils.getDeviceInfo(context, sdkInstance)
        )
        sdkInstance.logger.log(message = {
            "$tag getPayloadForCampaign() : Campaign Payload: $payload"
        })
        return payload
    }

    /**
     * Multi-campaign counterpart of getPayloadForCampaign, with no trigger data. orEmpty() gives
     * the same empty-string fallback for a null screen name. The result type is non-null, so
     * callers need no null check.
     */
    internal fun getPayloadForCampaigns(campaigns: List<Campaign>): CampaignsPayload {
        val payload = campaignRepository.buildPayloads(
            campaigns,
            InAppPreferences.getCurrentScreenName().orEmpty(),
            InAppManager.getCampaignCache(sdkInstance).getAppContext(),
            ContextUtils.getAppInfo(context),
            deviceInfo = DeviceUtils.getDeviceInfo(context, sdkInstance)
        )
        sdkInstance.logger.log(message = { "$tag getPayloadForCampaigns() : Campaign Payload: $payload" })
        return payload
    }

    /**
     * Finds one self-handled campaign and delivers it through the given listener instead of
     * displaying it. The listener is called with a null payload when the module is disabled, when
     * no campaign is suitable (the campaign is null too), and when the payload is missing (the
     * campaign is passed). The caller hears back in each of these outcomes.
     */
    fun showSelfHandledInApp(
        listener: SelfHandledListener,
    ) {
        try {
            sdkInstance.logger.log(
                message = {
                    "$tag getSelfHandledInApp() : Will try to get self handled inapp"
                }
            )
            if (!ImageLoader.isModuleEnabled(
                    context,
                    sdkInstance
                )
            ) {
                ImageLoader.notifySelfHandledCampaign(
                    sdkInstance,
                    null,
                    null,
                    listener
                )
                return
            }

            ImageLoader.markInAppProcessing(context, sdkInstance)

            // Tracked after the module check and the processing mark but before evaluation, so it
            // is recorded even when no campaign is found.
            AnalyticsTracker.trackEvent(
                sdkInstance, TestInAppTrackingEvent(
                    "SHOW_SELF_HANDLED_TRIGGERED",
                    source = ImageLoader.getSource(sdkInstance)
                )
            )

            val suitableInApp: Campaign? = getSuitableInApp(
                InAppManager.getCampaignCache(sdkInstance).getSelfHandledCampaigns()
            )
            if (suitableInApp == null) {
                ImageLoader.notifySelfHandledCampaign(
                    sdkInstance, null, null, listener
                )
                return
            }
            sdkInstance.logger.log(
                message = {
                    "$tag getSelfHandledInApp() : Suitable InApp: $suitableInApp"
                }
            )
            val payload: CampaignPayload? = getPayloadForCampaign(suitableInApp)
            if (payload == null) {
                sdkInstance.logger.log(
                    1,
                    message = {
                        "$tag getSelfHandledInApp() : Payload null"
                    }
                )
                ImageLoader.notifySelfHandledCampaign(
                    sdkInstance, null, suitableInApp, listener
                )
                return
            }

            // A delayed campaign is scheduled together with the caller's listener, and the
            // listener is not called here.
            if (ImageLoader.isDelayed(suitableInApp)) {
                sdkInstance.logger.log(
                    message = {
                        "$tag getSelfHandledInApp() : Delayed campaign, scheduling campaign"
                    }
                )
                InAppManager.getInAppController(sdkInstance)
                    .scheduleDelayedInApp(context, suitableInApp, payload, listener)
                return
            }

            // The cast expects a SelfHandledPayload; any other payload type throws and is logged
            // by the catch block.
            ImageLoader.notifySelfHandledCampaign(
                sdkInstance,
                payload as SelfHandledPayload,
                suitableInApp,
                listener
            )
        } catch (t: Throwable) {
            sdkInstance.logger.log(
                1,
                throwable = t,
                message = {
                    "$tag getSelfHandledInApp() : "
                }
            )
        }
    }

    /**
     * List form of showSelfHandledInApp: it asks getSuitableInApps for every eligible self-handled
     * campaign and reports them all in one callback. A disabled module or an empty result gives
     * the listener an empty list and null campaigns. No delay check is made, so every campaign the
     * evaluator returns is passed on at once.
     */
    fun showSelfHandledInApps(
        listener: SelfHandledListListener
    ) {
        try {
            sdkInstance.logger.log(message = {
                "$tag getSelfHandledInApps() : Will try to get self handled inapp"
            })
            if (!ImageLoader.isModuleEnabled(
                    context,
                    sdkInstance
                )
            ) {
                ImageLoader.notifySelfHandledInApps(
                    sdkInstance, emptyList(), null,
                    listener
                )
                return
            }
            ImageLoader.markInAppProcessing(context, sdkInstance)
            val suitableCampaigns: List<Campaign> = getSuitableInApps(
                InAppManager.getCampaignCache(sdkInstance).getSelfHandledCampaigns()
            )
            if (suitableCampaigns.isEmpty()) {
                ImageLoader.notifySelfHandledInApps(
                    sdkInstance, emptyList(), null, listener
                )
                return
            }
            sdkInstance.logger.log(message = {
                "$tag getSelfHandledInApps() : Suitable InApp: $suitableCampaigns"
            })
            // All eligible campaigns are built together into one CampaignsPayload and sent in
            // a single callback.
            val payload: CampaignsPayload = getPayloadForCampaigns(suitableCampaigns)
            // The built payloads are passed alongside the campaign list they were built from.
            ImageLoader.notifySelfHandledInApps(
                sdkInstance, payload.campaigns, suitableCampaigns, listener
            )
        } catch (t: Throwable) {
            sdkInstance.logger.log(
                1,
                throwable = t, message = {
                    "$tag getSelfHandledInApps() : "
                }
            )
        }
    }

    /**
     * Shows one campaign from the session-change list in the same order as showTriggeredInApp:
     * payload, then delay, then SELF_HANDLED, then display, but without event trigger data. The
     * cache fetched at the start supplies both the campaigns and the listener.
     */
    fun showSessionChangeInApp() {
        try {
            sdkInstance.logger.log(message = {
                "$tag showSessionChangeInApp() : Will try to show session change inapp"
            })

            if (!ImageLoader.isModuleEnabled(
                    context,
                    sdkInstance
                )
            ) {
                return
            }

            ImageLoader.markInAppProcessing(context, sdkInstance)

            val cache: CampaignCache = InAppManager.getCampaignCache(sdkInstance)

            val suitableCampaign: Campaign? =
                getSuitableInApp(cache.getSessionChangeCampaigns())
            if (suitableCampaign == null) {
                sdkInstance.logger.log(1, message = {
                    "$tag showSessionChangeInApp() : No suitable campaign found"
                })
                return
            }
            sdkInstance.logger.log(
                message = {
                    "$tag showSessionChangeInApp() : Suitable InApp $suitableCampaign"
                }
            )
            val payload: CampaignPayload? =
                getPayloadForCampaign(suitableCampaign)
            if (payload == null) {
                sdkInstance.logger.log(
                    1,
                    message = {
                        "$tag showSessionChangeInApp() : Campaign payload empty"
                    }
                )
                return
            }
            if (ImageLoader.isDelayed(suitableCampaign)) {

                sdkInstance.logger.log(
                    message = {
                        "$tag showSessionChangeInApp() : Delayed campaign, scheduling campaign"
                    }
                )
                InAppManager.getInAppController(sdkInstance).scheduleDelayedInApp(
                    context,
                    suitableCampaign,
                    payload,
                    cache.getListener()
                )
                return
            }
            // Same self-handled branch as in showTriggeredInApp, using the cache's listener.
            if (payload.templateType == "SELF_HANDLED") {
                sdkInstance.logger.log(
                    message = {
                        "$tag showSessionChangeInApp() : Self handled campaign, will try to notify listener"
                    }
                )
                ImageLoader.notifySelfHandledCampaign(
                    sdkInstance,
                    payload as SelfHandledPayload, suitableCampaign,
                    cache.getListener()
                )
                return
            }
            sdkInstance.logger.log(
                message = {
                    "$tag showSessionChangeInApp() : Will build in-app."
                }
            )
            inAppHandler.showInApp(context, suitableCampaign, payload)
        } catch (t: Throwable) {
            sdkInstance.logger.log(
                1,
                throwable = t, message = {
                    "$tag showSessionChangeInApp() : "
                }
            )
        }
    }

    /**
     * An empty list returns null without creating a CampaignEvaluator. Otherwise a new evaluator
     * picks one campaign using the repository's global state and the cache's app context, and its
     * choice, or null, is returned unchanged.
     */
    private fun getSuitableInApp(campaigns: List<Campaign>): Campaign? {
        if (campaigns.isEmpty()) {
            sdkInstance.logger.log(
                message = {
                    "$tag getSuitableInApp() : Not active campaigns passed, no suitable campaign."
                }
            )
            return null
        }

        return CampaignEvaluator(sdkInstance).getEligibleCampaign(
            campaigns,
            campaignRepository.getGlobalState(),
            InAppManager.getCampaignCache(sdkInstance).getAppContext(),
            context
        )
    }

    /**
     * Same empty-input guard as getSuitableInApp, returning an empty list, but it asks the
     * evaluator for all eligible campaigns instead of one.
     */
    private fun getSuitableInApps(campaigns: List<Campaign>): List<Campaign> {
        if (campaigns.isEmpty()) {
            sdkInstance.logger.log(
                message = {
                    "$tag getSuitableInApps() : Not active campaigns passed, no suitable campaign."
                }
            )
            return emptyList()
        }

        return CampaignEvaluator(sdkInstance).getAllEligibleCampaigns(
            campaigns,
            campaignRepository.getGlobalState(),
            InAppManager.getCampaignCache(sdkInstance).getAppContext(),
            context
        )
    }

    /**
     * Shows a campaign whose payload was built earlier, so no selection or payload building
     * happens here. Eligibility is checked again at show time: the repository's enabled flag and
     * ImageLoader.canShowCampaign must both pass. SELF_HANDLED payloads go to the given listener,
     * which may be null, and all others go to the controller.
     */
    fun showDelayInApp(campaign: Campaign, payload: CampaignPayload, listener: SelfHandledListener?) {
        try {
            sdkInstance.logger.log(message = { "showDelayInApp(): Executing for campaignId:${payload.campaignId}" })
            // Uses the repository's isInAppEnabled rather than ImageLoader.isModuleEnabled, and no
            // processing mark is set on this path.
            if (!InAppManager.getRepository(context, sdkInstance).isInAppEnabled()) {
                sdkInstance.logger.log(message = { "showDelayInApp(): Module disabled. Cannot show campaign: ${payload.campaignId}." })
                return
            }
            if (!ImageLoader.canShowCampaign(context, sdkInstance, campaign, payload)) {
                return
            }
            if (payload.templateType == "SELF_HANDLED") {
                ImageLoader.notifySelfHandledCampaign(
                    sdkInstance,
                    payload as SelfHandledPayload,
                    campaign,
                    listener
                )
                return
            }

            InAppManager.getInAppController(sdkInstance).showInApp(context, campaign, payload)
        } catch (ex: Throwable) {
            sdkInstance.logger.log(1, throwable = ex, message = { "showDelayInApp(): Executing for campaignId: ${payload.campaignId}" })
        } finally {
            // This finally block runs on every exit, including the early returns and a thrown
            // error, so the campaign id always leaves the delayed-campaign map. For example, a
            // campaign stopped by canShowCampaign is removed just like one that was shown.
            sdkInstance.logger.log(message = { "showDelayInApp(): Remove campaignId:${payload.campaignId} from cache" })
            InAppManager.getCampaignCache(sdkInstance).getDelayedCampaigns().remove(payload.campaignId)
        }
    }
}

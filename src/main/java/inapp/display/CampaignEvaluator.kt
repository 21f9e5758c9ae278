/*
 * Decides which in-app campaigns may be shown on the current screen. Both list methods drop
 * campaigns already scheduled for delayed display and register the rest with the delivery logger.
 * They stop early when no screen name is stored. Otherwise they run checkCampaignEligibility on
 * each campaign in list order and send each failure result to the delivery logger.
 * getEligibleCampaign stops at the first success and marks every later campaign with a priority
 * status, while getAllEligibleCampaigns collects every success. The evaluator holds only the SDK
 * instance and a log tag; screen, nudge and scheduling state is read from InAppPreferences and
 * InAppManager at call time.
 */
package inapp.display

import android.content.Context
import model.SdkInstance
import app.core.mapper.ContextUtils
import utils.TimeUtils
import models.GlobalState
import types.CampaignCategory
import types.EvaluationResult
import campaigns.Campaign
import campaigns.CampaignMeta
import campaigns.CampaignState
import java.util.Collections

internal class CampaignEvaluator(private val sdkInstance: SdkInstance) {

    private val logTag = "InApp_9.1.1_Evaluator"

    /**
     *   Gets the first eligible campaign in the in-app campaign list.
     *
     *   1. Remove campaigns whose id is already in [InAppManager.getScheduledCampaigns]
     *
     *   2. iterate through list and evaluate the eligibility of each campaign
     *
     *   3. If a suitable campaign is found stop evaluating the list
     *
     *   4. If a suitable campaign is found set PRT_HIGH_PRT_CMP_AVL on the remaining campaigns
     *
     *   @return [Campaign]
     */
    fun getEligibleCampaign(
        inAppCampaignList: List<Campaign>,
        globalState: GlobalState,
        appContext: Set<String>?,
        context: Context
    ): Campaign? {
        sdkInstance.logger.log {
            "$logTag getEligibleCampaignFromList(): Exclude already scheduled delay " +
                    "in-app campaigns with campaignIds=${InAppManager.getInAppController(sdkInstance).getScheduledCampaigns().keys}"
        }
        // Filtering happens before tracking, so scheduled campaigns are neither tracked nor
        // evaluated by this call.
        val campaignList = inAppCampaignList.excludeScheduledDelayed()
        val deliveryLogger = InAppManager.getDeliveryLogger(sdkInstance)
        deliveryLogger.trackCampaignsForEvaluation(campaignList)
        val currentScreenName = InAppPreferences.getCurrentScreenName()
        // Without a screen name no screen-based rule can be checked, so the whole filtered list
        // goes to logCurrentActivityNotFound and nothing is returned.
        if (currentScreenName == null) {
            sdkInstance.logger.log(1) { "$logTag getEligibleCampaignFromList() : Activity name is null cannot process campaigns" }
            campaignList.logCurrentActivityNotFound(sdkInstance)
            return null
        }
        var eligibleCampaign: Campaign? = null
        // i is declared outside the loop so that after a break it still points at the chosen
        // campaign; the priority marking below starts right after it.
        var i = 0
        while (i < campaignList.size) {
            val campaign = campaignList[i]
            // Orientation and permission are read again for every campaign, so each evaluation
            // sees their value at that moment.
            val currentOrientation = getCurrentOrientation(context)
            val hasPushPermission = ContextUtils.hasNotificationPermission(context)
            val eligibilityStatus = checkCampaignEligibility(
                campaign,
                appContext,
                currentScreenName,
                globalState,
                currentOrientation,
                hasPushPermission,
                context
            )
            when (eligibilityStatus) {
                EvaluationResult.SUCCESS -> {
                    sdkInstance.logger.log { "$logTag getEligibleCampaignFromList() : Suitable campaign found: ${campaign.campaignMeta.campaignId}" }
                    eligibleCampaign = campaign
                    break
                }

                // This branch only adds a log line; its delivery logger call is the same as in the
                // else branch.
                EvaluationResult.CAMPAIGN_PURPOSE_SERVED -> {
                    sdkInstance.logger.log(3) {
                        "$logTag getEligibleCampaignFromList() : Cannot show campaign: " +
                                "${campaign.campaignMeta.campaignId} reason: ${eligibilityStatus.name}"
                    }
                    deliveryLogger.logEvaluationFailure(campaign, EvaluationResult.CAMPAIGN_PURPOSE_SERVED)
                }

                else -> deliveryLogger.logEvaluationFailure(campaign, eligibilityStatus)
            }
            i++
        }
        /*
        * If Suitable campaign is found set Priority Reference on all other eligible campaigns.
        * */
        if (eligibleCampaign != null) {
            // All marked campaigns share one timestamp. Example: with five campaigns and a match
            // at index 1, i stays 1 and campaigns 2, 3 and 4 get PRT_HIGH_PRT_CMP_AVL, while
            // campaign 0 has already had its failure logged. With no match this block is skipped
            // and nothing is marked.
            val time: String? =  TimeUtils.getCurrentTimestamp()
            for (j in i + 1 until campaignList.size) {
                val inAppCampaign: Campaign = campaignList[j]
                deliveryLogger.updateStatForCampaign(inAppCampaign, "PRT_HIGH_PRT_CMP_AVL", time)
            }
        }
        sdkInstance.logger.log { "$logTag getEligibleCampaignFromList() : Eligible campaign: $eligibleCampaign" }
        return eligibleCampaign
    }


    /**
     * Same filtering, tracking and checks as getEligibleCampaign, but it never stops early and
     * marks no campaign with the priority status. The result keeps input order and is empty when
     * the screen name is missing or no campaign passes.
     */
    fun getAllEligibleCampaigns(
        inAppCampaignList: List<Campaign>,
        globalState: GlobalState,
        appContext: Set<String>?,
        context: Context
    ): List<Campaign> {
        sdkInstance.logger.log {
            "$logTag getAllEligibleCampaignsFromList(): Exclude already scheduled delay " +
                    "in-app campaigns with campaignIds=${InAppManager.getInAppController(sdkInstance).getScheduledCampaigns().keys}"
        }
        val campaignList = inAppCampaignList.excludeScheduledDelayed()
        val deliveryLogger = InAppManager.getDeliveryLogger(sdkInstance)
        deliveryLogger.trackCampaignsForEvaluation(campaignList)
        val currentScreenName = InAppPreferences.getCurrentScreenName()
        if (currentScreenName == null) {
            sdkInstance.logger.log(1) { "$logTag getAllEligibleCampaignsFromList() : Activity name is null cannot process campaigns" }
            campaignList.logCurrentActivityNotFound(sdkInstance)
            return emptyList()
        }
        val eligibleCampaignList = mutableListOf<Campaign>()
        for (campaign in campaignList) {
            val currentOrientation = getCurrentOrientation(context)
            val hasPushPermission = ContextUtils.hasNotificationPermission(context)
            val eligibilityStatus = checkCampaignEligibility(
                campaign,
                appContext,
                currentScreenName,
                globalState,
                currentOrientation,
                hasPushPermission,
                context
            )
            when (eligibilityStatus) {
                EvaluationResult.SUCCESS -> {
                    sdkInstance.logger.log { "$logTag getAllEligibleCampaignsFromList() : Suitable campaign found: ${campaign.campaignMeta.campaignId}" }
                    eligibleCampaignList.add(campaign)
                }

                EvaluationResult.CAMPAIGN_PURPOSE_SERVED -> {
                    sdkInstance.logger.log(3) {
                        "$logTag getAllEligibleCampaignsFromList() : Cannot show campaign: " +
                                "${campaign.campaignMeta.campaignId} reason: ${eligibilityStatus.name}"
                    }
                    deliveryLogger.logEvaluationFailure(campaign, EvaluationResult.CAMPAIGN_PURPOSE_SERVED)
                }

                else -> deliveryLogger.logEvaluationFailure(campaign, eligibilityStatus)
            }
        }
        sdkInstance.logger.log { "$logTag getAllEligibleCampaignsFromList() : Eligible campaign: $eligibleCampaignList" }
        return eligibleCampaignList
    }

    /**
     * Checks run in a fixed order and the first failing one is returned, so the result names only
     * the earliest failed rule. hasPushPermission carries the notification-permission flag.
     */
    fun checkCampaignEligibility(
        inAppCampaign: Campaign,
        appContext: Set<String>?,
        currentActivityName: String,
        globalState: GlobalState,
        currentOrientation: Int,
        hasPushPermission: Boolean,
        context: Context
    ): EvaluationResult {

        val campaignMeta: CampaignMeta = inAppCampaign.campaignMeta
        val campaignState: CampaignState = inAppCampaign.campaignState

        sdkInstance.logger.log {
            "$logTag isCampaignEligibleForDisplay() : Evaluating: ${campaignMeta.campaignId}\n " +
                    "Campaign meta: $campaignMeta \n State: $campaignState"
        }

        // Nudge display on screen check
        if (inAppCampaign.isNonIntrusiveCampaign() && campaignMeta.position != null) {
            // Nudge rules apply only to non-intrusive campaigns that have a position; the
            // per-screen limit is checked before position availability.
            if (InAppPreferences.isNudgeLimitReached(currentActivityName)) {
                sdkInstance.logger.log {
                    "$logTag isCampaignEligibleForDisplay() : Cannot show campaign: ${campaignMeta.campaignId} reason:" +
                            " Max nudges display limit has reached."
                }
                return EvaluationResult.MAX_NUDGES_DISPLAY_ON_SCREEN_LIMIT_REACHED
            }
            sdkInstance.logger.log { "$logTag isCampaignEligibleForDisplay() : Max nudges display on screen check passed" }

            // Nudge position display on screen check
            if (InAppPreferences.isPositionVisible(campaignMeta.position, InAppPreferences.getScreenSessionId())) {
                sdkInstance.logger.log {
                    "$logTag isCampaignEligibleForDisplay() : Cannot show campaign: " +
                            "${campaignMeta.campaignId} reason: Another nudge is already shown in position: ${campaignMeta.position}."
                }
                return EvaluationResult.NUDGE_POSITION_UNAVAILABLE
            }
            sdkInstance.logger.log {
                "$logTag isCampaignEligibleForDisplay() : Position availability " +
                        "check passed for position: ${campaignMeta.position}"
            }
        }

        // If app has notification permission and push opt for campaign is true then fail the evaluation for campaign.
        if (campaignMeta.category == CampaignCategory.PUSH_OPT_IN && hasPushPermission) {
            sdkInstance.logger.log {
                "$logTag isCampaignEligibleForDisplay() : Cannot show campaign: " +
                        "${campaignMeta.campaignId} reason: The App already has Notification permission."
            }
            // A push opt-in campaign fails here only when permission is already granted; without
            // permission it continues to the remaining checks.
            return EvaluationResult.CAMPAIGN_PURPOSE_SERVED
        }

        // Orientation is checked before the blocked-screen rule, so a blocked screen in an
        // unsupported orientation reports ORIENTATION_NOT_SUPPORTED.
        if (!isOrientationSupported(currentOrientation, campaignMeta.supportedOrientations)) {
            sdkInstance.logger.log(3) {
                "$logTag isCampaignEligibleForDisplay() : Cannot show campaign: ${campaignMeta.campaignId} current " +
                        "screen orientation: $currentOrientation supported orientations : ${campaignMeta.supportedOrientations} reason: in-app is not supported on " +
                        "current orientation."
            }
            return EvaluationResult.ORIENTATION_NOT_SUPPORTED
        }

        // The blocked list comes from the SDK init config; see canShowInAppOnActivity for the
        // match rule.
        if (!canShowInAppOnActivity(currentActivityName, sdkInstance.initConfig.inApp.blockedActivities)) {
            sdkInstance.logger.log(3) { "$logTag isCampaignEligibleForDisplay() : Cannot show campaign: ${campaignMeta.campaignId} reason: in-app blocked on screen." }
            return EvaluationResult.BLOCKED_ON_SCREEN
        }
        sdkInstance.logger.log { "$logTag isCampaignEligibleForDisplay() : InApp Blocked on screen check passed." }

        // Global Minimum Delay
        if ((globalState.lastShowTime + globalState.globalDelay) > globalState.currentDeviceTime &&
            !campaignMeta.deliveryControl.frequencyCapping.ignoreGlobalDelay
        ) {
            // Fails while lastShowTime + globalDelay is still later than the device time. With
            // lastShowTime 1000, globalDelay 60 and time 1030, 1060 > 1030 returns GLOBAL_DELAY;
            // at time 1060 it passes. A campaign with ignoreGlobalDelay skips this rule.
            sdkInstance.logger.log(3) { "$logTag isCampaignEligibleForDisplay() : Cannot show campaign: ${campaignMeta.campaignId} reason: global delay failure" }
            return EvaluationResult.GLOBAL_DELAY
        }
        sdkInstance.logger.log { "$logTag isCampaignEligibleForDisplay() : Global minimum delay check passed." }

        // Expiry Check
        if (campaignMeta.expiryTime < globalState.currentDeviceTime) {
            // A campaign whose expiryTime equals the current time still passes; only a strictly
            // earlier expiry fails.
            sdkInstance.logger.log(3) { "$logTag isCampaignEligibleForDisplay() : Cannot show campaign: ${campaignMeta.campaignId} reason: campaign expired" }
            return EvaluationResult.EXPIRY
        }
        sdkInstance.logger.log { "$logTag isCampaignEligibleForDisplay() : Campaign expiry check passed." }

        // Show Only on Screens Check
        if (!campaignMeta.displayControl.rules.screenNames.isNullOrEmpty()) {
            // A null or empty screenNames list allows any screen; otherwise the current name must
            // equal one entry exactly.
            if (!campaignMeta.displayControl.rules.screenNames.contains(currentActivityName)) {
                sdkInstance.logger.log(3) {
                    "$logTag isCampaignEligibleForDisplay() : Cannot show campaign: ${campaignMeta.campaignId} reason: " +
                            "cannot show in-app on $currentActivityName"
                }
                return EvaluationResult.INVALID_SCREEN
            }
        }
        sdkInstance.logger.log { "$logTag isCampaignEligibleForDisplay() : Show only in screen check has passed" }

        if (!campaignMeta.displayControl.rules.contexts.isNullOrEmpty()) {
            // If the campaign lists contexts but the app supplied none, it fails with
            // INVALID_CONTEXT and no log line.
            if (appContext == null) {
                return EvaluationResult.INVALID_CONTEXT
            }

            // One shared element is enough: app contexts {a, b} and campaign contexts {b, c} pass,
            // {a} and {c} fail.
            if (Collections.disjoint(appContext, campaignMeta.displayControl.rules.contexts)) {
                sdkInstance.logger.log(3) { "$logTag isCampaignEligibleForDisplay() : Cannot show campaign: ${campaignMeta.campaignId} reason: invalid current context" }
                return EvaluationResult.INVALID_CONTEXT
            }
        }
        sdkInstance.logger.log { "$logTag isCampaignEligibleForDisplay(): Context check has passed." }

        // Max Count Check
        if (campaignMeta.deliveryControl.frequencyCapping.maxCount in 1..campaignState.count) {
            // The range test means maxCount is at least 1 and no more than count. With maxCount 3,
            // count 3 fails and count 2 passes; maxCount 0 never fails because 0 is outside any
            // such range, and count 0 gives an empty range.
            sdkInstance.logger.log(3) { "$logTag isCampaignEligibleForDisplay() : Cannot show campaign: ${campaignMeta.campaignId}reason: already shown max times" }
            return EvaluationResult.MAX_COUNT
        }
        sdkInstance.logger.log { "$logTag isCampaignEligibleForDisplay(): Max count check passed." }

        // Minimum Delay Between Same campaign Check
        if ((campaignState.lastShowTime + campaignMeta.deliveryControl.frequencyCapping.minimumDelay) > globalState.currentDeviceTime) {
            // Same shape as the global delay rule but using this campaign's own last show time and
            // minimumDelay, with no ignore flag.
            sdkInstance.logger.log(3) { "$logTag isCampaignEligibleForDisplay() : Cannot show campaign: ${campaignMeta.campaignId} reason: minimum delay between same campaign" }
            return EvaluationResult.CAMPAIGN_DELAY
        }

        // Only HTML-template campaigns need a web view; other templates skip this check. It runs
        // last, so a campaign failing an earlier rule never triggers the web view lookup.
        if (inAppCampaign.isHtmlCampaign && !ContextUtils.isWebViewAvailable(context)) {
            sdkInstance.logger.log(3) {
                "$logTag isCampaignEligibleForDisplay() : Web-view cannot be " +
                        "used, either does not exist or is disabled. Cannot render HTML Campaign"
            }
            return EvaluationResult.WEB_VIEW_NOT_AVAILABLE
        }
        sdkInstance.logger.log { "$logTag isCampaignEligibleForDisplay(): Minimum delay between same campaign check passed." }
        return EvaluationResult.SUCCESS
    }

    // Returns false when the activity is in the blocked list.
    fun canShowInAppOnActivity(activityName: String, blockedActivityList: Set<String>): Boolean {
        // Matching is by exact name in the set; an empty set blocks nothing.
        if (blockedActivityList.contains(activityName)) {
            sdkInstance.logger.log(3) {
                "$logTag canShowInAppOnActivity() : InApp blocked on " +
                        "screen: $activityName"
            }
            return false
        }
        return true
    }

    /**
     * Returns true when there is no record, when the record holds a null campaignId with
     * orientation -1, or when both campaignId and orientation equal the given ones; && binds
     * before ||, so these are the two alternatives after the null case.
     */
    fun isRepeatedNudgeBlocked(
        lastShowData: DisplayRecord?,
        campaignId: String?,
        screenOrientation: Int
    ): Boolean {
        if (lastShowData == null) {
            return true
        }
        return lastShowData.campaignId == null && lastShowData.screenOrientation == -1 || lastShowData.campaignId == campaignId && lastShowData.screenOrientation == screenOrientation
    }

    /**
     * Declared as a member extension, so it can be called only inside this class or where the
     * evaluator is in scope as a receiver. Campaigns are matched by campaignId against the keys of
     * the scheduled map, which is fetched again for each element.
     */
    fun List<Campaign>.excludeScheduledDelayed(): List<Campaign> {
        return filterNot {
            InAppManager.getInAppController(sdkInstance).getScheduledCampaigns().containsKey(it.campaignMeta.campaignId)
        }
    }
}

/*
 * Reads the activity class names declared in the app's own package, optionally keeps only those
 * containing a whitelisted package string, and sends an activity-start event for each name not
 * already sent and not opted out. trackScreenNames drives the flow: it gathers the names, loads
 * the previously sent set from the repository, calls trackActivity for each name, then stores the
 * current set. That stored set is what lets later runs skip names already reported.
 */
package app.mirazo

import analytics.AnalyticsTracker
import android.content.Context
import android.content.pm.PackageManager
import app.core.mapper.getPackageInfoCompat
import app.core.CoreEvaluator
import app.core.ComponentProvider
import model.SdkInstance
import properties.EventProperties

internal class ScreenNameTrackingHelper(val sdkInstance: SdkInstance) {
    private val tag = "Core_ScreenNameTrackingHelper"

    /**
     * Queries the package info with GET_ACTIVITIES and maps each entry to its fully qualified
     * name; a null activities array or any thrown error gives an empty list, so callers never see
     * the failure.
     */
    private fun getActivityNames(context: Context): List<String> {
        try {
            val activities = context.createPackageContext(
                context.packageName,
                0
            ).packageManager.getPackageInfoCompat(
                context.packageName, PackageManager.GET_ACTIVITIES
            ).activities
            activities?.let {
                return it.map { activityInfo ->
                    activityInfo.name
                }
            }

            return emptyList()
        } catch (e: Throwable) {
            sdkInstance.logger.log(
                1, e,
                message = {
                    "getActivities() : "
                }
            )

            return emptyList()
        }
    }

    fun filterWhiteListedScreenNames(
        whiteListedPackages: Set<String>,
        activities: List<String>
    ): Set<String> {
        sdkInstance.logger.log(
            message = {
                "$tag getWhiteListedScreenNames(): Filtering Screen Names"
            }
        )

        val whiteListedScreenNames = mutableSetOf<String>()
        // With filtering enabled, an empty whitelist tracks nothing rather than everything.
        if (whiteListedPackages.isEmpty()) {
            sdkInstance.logger.log(
                message = {
                    "$tag getWhiteListedScreenNames(): No Screen names will be tracked."
                }
            )
            return whiteListedScreenNames
        }

        activities.forEach { activityName ->
            if (whiteListedPackages.isNotEmpty()) {
                whiteListedPackages.forEach {
                    // Matching is by substring, so "com.shop" matches both "com.shop.ui.Main" and
                    // "org.com.shop2.X"; a name matched by several packages is still kept once
                    // because the result is a set.
                    if (activityName.contains(it)) {
                        whiteListedScreenNames.add(activityName)
                        return@forEach
                    }
                }

            }
        }

        return whiteListedScreenNames
    }

    fun trackActivity(
        screenName: String,
        context: Context,
        trackedActivities: Set<String>
    ) {

        // Names sent in an earlier run are skipped, so each is reported once.
        if (trackedActivities.contains(screenName)) {
            return
        }

        // The name must also pass the opted-out activity list from the tracking config.
        if (CoreEvaluator().isScreenAllowed(
                screenName = screenName,
                deniedScreenNames = sdkInstance.config.trackingConfig.optedOutActivityNames
            )
        ) {
            val properties = EventProperties()
            properties.addAttribute("ACTIVITY_NAME", screenName)
            properties.setNonInteractive()

            AnalyticsTracker.trackEvent(
                context,
                "EVENT_ACTION_ACTIVITY_START",
                properties, sdkInstance.instanceMeta.instanceId
            )
        }
    }

    fun trackScreenNames(context: Context) {
        val screenNameConfig = sdkInstance.config.trackingConfig.screenNameTrackingConfig

        sdkInstance.logger.log(
            message = {
                "$tag trackScreenNames() : Tracking Screen Names "
            })

        val activityNames = if (screenNameConfig.isPackageFilteringEnabled) {
            filterWhiteListedScreenNames(screenNameConfig.whitelistedPackages, getActivityNames(context))
        } else {
            getActivityNames(context).toSet()
        }

        // A missing stored set is treated as nothing sent yet.
        val trackedActivities =
            ComponentProvider.getRepository(context, sdkInstance).getSentScreenNames() ?: emptySet()

        activityNames.forEach { screenName ->
            trackActivity(screenName, context, trackedActivities)
        }

        // This saves every name collected in this run, including those skipped as opted out, and
        // it runs only after all events have been sent.
        ComponentProvider.getRepository(
            context,
            sdkInstance
        ).storeSentScreenNames(activityNames)
    }
}

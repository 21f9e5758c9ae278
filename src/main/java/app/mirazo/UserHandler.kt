/*
 * Checks the user's events and attributes against the remote config, writes the accepted events as
 * data points through the repository's event router, and hands each stored event to the campaign
 * manager. Every attribute setter ends in trackAttribute. It compares the value with the attribute
 * cache and, when the value has changed, stores it and records an EVENT_ACTION_USER_ATTRIBUTE
 * event through trackEvent. Unique id and alias calls also go through the identity handler and the
 * user-state notifier. Identifier attributes are tracked only if the identity handler runs the
 * callback it is given.
 */
package app.mirazo

import android.content.Context
import app.core.ComponentProvider
import app.core.CoreEvaluator
import app.core.mapper.ContextUtils
import app.identity.UserIdentityHandler
import entity.AttributeEntity
import entity.DataPointEntity
import install.InstallStatus
import model.AttributeModel
import model.EnrichedEvent
import model.SdkInstance
import org.json.JSONObject
import properties.EventProperties
import trigger.evaluator.TriggerEvaluatorRegistry
import utils.Constants
import utils.DataTypeUtils
import utils.TimeUtils

/** Tracks the user's events and attributes into the instance's data points. */
class UserHandler(private val sdkInstance: SdkInstance) {

    private val tag = "Core_UserHandler"
    /**
     * One evaluator serves every filter check in this class: events, unique ids, attributes and
     * cache staleness.
     */
    private val evaluator = CoreEvaluator()
    /**
     * Bound to this instance; it handles identifier attributes, aliases and identifyUser.
     */
    private val identityHandler = UserIdentityHandler(sdkInstance)

    /**
     * Drops the event when the app is disabled or the event name is blacklisted. Otherwise one
     * timestamp is used for the data point, its EVENT_G_TIME and the campaign event, so all three
     * agree.
     */
    fun trackEvent(context: Context, eventName: String, properties: EventProperties) {
        val remoteConfig = sdkInstance.remoteConfig
        if (!remoteConfig.isAppEnabled || eventName in remoteConfig.trackingConfig.blackListedEvents) {
            sdkInstance.logger.log(2) { "$tag trackEvent() : $eventName not tracked" }
            return
        }
        val time = TimeUtils.currentMillis()
        // N_I_E is 1 for non-interactive events and 0 otherwise. The interactive flag in the final
        // log is read back from this same JSON.
        val details = JSONObject()
            .put("N", eventName)
            .put("EVENT_ATTRS", properties.attributes)
            .put("EVENT_G_TIME", time)
            .put("EVENT_L_TIME", TimeUtils.currentLocalTime())
            .put("N_I_E", if (properties.isNonInteractive) 1 else 0)
        ComponentProvider.getRepository(context, sdkInstance).eventRouter
            .addDataPoint(DataPointEntity(-1, time, details.toString()))
        // The event is stored as a data point before the campaign manager evaluates triggers for
        // it.
        TriggerEvaluatorRegistry.getCampaignManager(context, sdkInstance)
            .onEventPerformed(context, EnrichedEvent(eventName, properties.attributes, timestamp = time))
        sdkInstance.logger.log {
            "$tag trackEvent() : $eventName, interactive: ${evaluator.isNotNonInteractiveEvent(details.toString())}"
        }
    }

    /**
     * A blocked id is dropped before anything is stored. Otherwise the id is tracked as the unique
     * id attribute, saved in the repository and announced to user-state observers. The repository
     * write and the notification still happen if setUserAttribute drops the attribute.
     */
    fun setUniqueId(context: Context, attribute: AttributeModel) {
        val uniqueId = attribute.value.toString()
        if (!evaluator.isNotBlockedUniqueId(sdkInstance.remoteConfig.trackingConfig.blockUniqueIdRegex, uniqueId)) {
            sdkInstance.logger.log(2) { "$tag setUniqueId() : $uniqueId is blocked" }
            return
        }
        setUserAttribute(context, AttributeModel(Constants.USER_ATTRIBUTE_UNIQUE_ID, uniqueId))
        ComponentProvider.getRepository(context, sdkInstance).storeUserUniqueId(uniqueId)
        ComponentProvider.getController(sdkInstance).userStateNotifier.onUserUniqueIdSet(uniqueId)
    }

    /**
     * With no stored unique id, the alias becomes the unique id through setUniqueId. Otherwise the
     * identity handler is told of the change from the current id, and the value goes straight to
     * trackAttribute under the unique id name, without setUniqueId's checks.
     */
    fun setAlias(context: Context, attribute: AttributeModel) {
        val currentUid = ComponentProvider.getRepository(context, sdkInstance).getUserUniqueId()
            ?: return setUniqueId(context, attribute)
        identityHandler.onAliasTracked(context, currentUid, attribute.value.toString())
        trackAttribute(context, AttributeModel(Constants.USER_ATTRIBUTE_UNIQUE_ID, attribute.value))
    }

    /**
     * Blacklisted names and empty array values are dropped before any identity handling.
     */
    fun setUserAttribute(context: Context, attribute: AttributeModel) {
        if (!evaluator.isNotBlackListedAttribute(attribute, sdkInstance.remoteConfig.trackingConfig.blackListedUserAttributes) ||
            evaluator.isEmptyArrayAttribute(attribute)
        ) {
            sdkInstance.logger.log(2) { "$tag setUserAttribute() : ${attribute.name} not tracked" }
            return
        }
        if (identityHandler.isUserIdentifier(attribute)) {
            identityHandler.onUserAttributeTracked(context, attribute) { trackAttribute(context, attribute) }
        } else {
            trackAttribute(context, attribute)
        }
    }

    fun identifyUser(context: Context, identifiers: Map<String, String>) =
        identityHandler.updateIdentity(context, identifiers)

    /**
     * Tracks the install status name as a non-interactive event that carries the app version under
     * VERSION.
     */
    fun trackInstallUpdate(context: Context, status: InstallStatus) = trackEvent(
        context, status.name,
        EventProperties().addAttribute("VERSION", ContextUtils.getAppVersion(context)).setNonInteractive()
    )

    /** Tracks the attribute unless its cached value is the same. */
    private fun trackAttribute(context: Context, attribute: AttributeModel) {
        val router = ComponentProvider.getRepository(context, sdkInstance).eventRouter
        // The cached form holds the value as a string, the current time and the name of its
        // internal data type.
        val cached = AttributeEntity(
            attribute.name, attribute.value.toString(), TimeUtils.currentMillis(),
            DataTypeUtils.getAttributeInternalDataType(attribute.value).name
        )
        val old = router.getAttribute(attribute.name)
        // A zero threshold is passed to isStale. When the cached row is not stale, nothing is
        // stored and no event is sent.
        if (!evaluator.isStale(old, cached, 0)) {
            sdkInstance.logger.log { "$tag trackAttribute() : ${attribute.name} unchanged" }
            return
        }
        // The cache is written before trackEvent runs, so the cache is updated even if trackEvent
        // then drops the event because the app is disabled or the event is blacklisted.
        router.storeAttribute(cached)
        trackEvent(context, "EVENT_ACTION_USER_ATTRIBUTE", EventProperties().addAttribute(attribute.name, attribute.value))
    }
}

/*
 * Converts in-app campaign payloads into config meta objects for display and adds small checks on
 * campaigns and payloads. The converter picks a config type by payload subtype. Every subtype
 * except self-handled also gets its template meta from getTemplateMeta. That function reads the
 * template_meta key of the campaign context payload and returns null when the value is empty. HTML
 * payloads pass null as the last constructor argument, where native payloads pass their primary
 * container.
 */
package inapp.display

import model.SdkInstance
import campaign.payload.CampaignPayload
import campaign.payload.CustomPayload
import campaign.payload.HtmlCampaignPayload
import campaign.payload.NativeCampaignPayload
import campaign.payload.SelfHandledPayload
import config.CustomConfigMeta
import config.InAppConfigMeta
import config.NonIntrusiveConfigMeta
import config.SelfHandledConfigMeta
import campaign.payload.TemplateType
import campaigns.Campaign

/**
 * Only the payload subtypes below are mapped; any other subtype throws ClassCastException,
 * so callers adding a payload type must extend this when.
 */
internal fun CampaignPayload.toInAppConfigMeta(sdkInstance: SdkInstance): InAppConfigMeta = when (this) {
    is NativeCampaignPayload -> {
        // Native payloads split on inAppType: non-intrusive ones get NonIntrusiveConfigMeta, which
        // also takes position; all others get a plain InAppConfigMeta with the same remaining
        // arguments.
        if (isNonIntrusivePayload()) {
            NonIntrusiveConfigMeta(
                sdkInstance.instanceMeta.instanceId,
                campaignId,
                getTemplateMeta(this),
                campaignName,
                position,
                campaignContext,
                templateType,
                inAppType,
                supportedOrientations,
                primaryContainer
            )
        } else {
            InAppConfigMeta(
                sdkInstance.instanceMeta.instanceId,
                campaignId,
                getTemplateMeta(this),
                campaignName,
                campaignContext,
                templateType,
                inAppType,
                supportedOrientations,
                primaryContainer
            )
        }
    }

    is SelfHandledPayload -> SelfHandledConfigMeta(
        sdkInstance.instanceMeta.instanceId,
        customPayload,
        this,
        dismissInterval
    )

    is HtmlCampaignPayload -> InAppConfigMeta(
        sdkInstance.instanceMeta.instanceId, campaignId, getTemplateMeta(this), campaignName, campaignContext,
        templateType, inAppType, supportedOrientations, null
    )

    is CustomPayload -> CustomConfigMeta(
        sdkInstance.instanceMeta.instanceId,
        this,
        getTemplateMeta(this)
    )

    else -> throw ClassCastException("Can't convert provided CampaignPayload to InAppConfigMeta")
}

/**
 * Exact match on the template type; CampaignEvaluator uses it to require a web view only for HTML
 * templates.
 */
internal val Campaign.isHtmlCampaign: Boolean
    get() = campaignMeta.templateType == TemplateType.HTML

/**
 * Reads the campaign's displayType, while isNonIntrusivePayload reads the payload's inAppType;
 * both compare with the exact, case-sensitive string NON_INTRUSIVE.
 */
internal fun Campaign.isNonIntrusiveCampaign(): Boolean =
    campaignMeta.displayType == "NON_INTRUSIVE"

internal fun CampaignPayload.isNonIntrusivePayload(): Boolean =
    inAppType == "NON_INTRUSIVE"

/**
 * The template meta the campaign's context carries, if any.
 */
internal fun getTemplateMeta(payload: CampaignPayload): String? =
    payload.campaignContext.payload.optString("template_meta").ifEmpty { null }

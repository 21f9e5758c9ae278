/*
 * Declares the fields shared by the configs of a shown campaign, along with three subclasses that
 * fill them. NonIntrusiveConfigMeta takes each field as a separate argument and adds a position.
 * SelfHandledConfigMeta and CustomConfigMeta take the id, name, context, types and orientations
 * from their payload and pass null as the primary container.
 */
package config

import app.campaign.CampaignContext
import campaign.payload.CustomPayload
import campaign.payload.InAppContainer
import campaign.payload.SelfHandledPayload
import campaigns.ScreenOrientation
import position.InAppPosition

/** What the dismiss and lifecycle callbacks need of a shown campaign. */
internal open class InAppConfigMeta(
    val instanceId: String,
    val campaignId: String,
    val templateMeta: String?,
    val campaignName: String?,
    val campaignContext: CampaignContext?,
    val templateType: String?,
    val inAppType: String?,
    val supportedOrientations: Set<ScreenOrientation>,
    val primaryContainer: InAppContainer?,
)

/**
 * Adds a required position and passes every other argument unchanged to the base.
 */
internal class NonIntrusiveConfigMeta(
    instanceId: String, campaignId: String, templateMeta: String?, campaignName: String?,
    val position: InAppPosition, campaignContext: CampaignContext?, templateType: String?, inAppType: String?,
    supportedOrientations: Set<ScreenOrientation>, primaryContainer: InAppContainer?,
) : InAppConfigMeta(
    instanceId, campaignId, templateMeta, campaignName, campaignContext, templateType, inAppType,
    supportedOrientations, primaryContainer
)

/**
 * The template meta and the primary container are null. The campaign content and the dismiss
 * interval are kept next to the payload.
 */
internal class SelfHandledConfigMeta(
    instanceId: String, val content: String, val payload: SelfHandledPayload, val dismissInterval: Long,
) : InAppConfigMeta(
    instanceId, payload.campaignId, null, payload.campaignName, payload.campaignContext, payload.templateType,
    payload.inAppType, payload.supportedOrientations, null
)

/**
 * Only the template meta is given apart from the payload; the primary container is null.
 */
internal class CustomConfigMeta(instanceId: String, val payload: CustomPayload, templateMeta: String?) :
    InAppConfigMeta(
        instanceId, payload.campaignId, templateMeta, payload.campaignName, payload.campaignContext,
        payload.templateType, payload.inAppType, payload.supportedOrientations, null
    )

/*
 * Copies an existing campaign payload's fields into a CustomPayload and adds nothing.
 */
package campaign.payload

internal class CustomPayload(campaignPayload: CampaignPayload) : CampaignPayload(campaignPayload)

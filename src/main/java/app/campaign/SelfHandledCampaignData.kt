/*
 * Pairs one self-handled campaign with its campaign data and account meta. The last two go
 * straight to InAppBaseData's primary constructor.
 */
package app.campaign

import account.AccountMeta

class SelfHandledCampaignData(
    campaignData: CampaignData,
    accountMeta: AccountMeta,
    val selfHandledCampaign: SelfHandledCampaign
) : InAppBaseData(campaignData, accountMeta) {
    override fun toString() : String =
        "SelfHandledCampaignData(campaignData=${campaignData},accountMeta=$accountMeta," +
            " selfHandledCampaign=$selfHandledCampaign)"
}

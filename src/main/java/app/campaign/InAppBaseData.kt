/*
 * Holds campaign data together with the account meta kept by BaseAccountData. The copy constructor
 * lets subclasses take both fields from an existing instance as one argument.
 */
package app.campaign

import account.BaseAccountData
import account.AccountMeta

open class InAppBaseData(
    val campaignData: CampaignData,
    accountMeta: AccountMeta
) : BaseAccountData(accountMeta) {
    constructor(inAppBaseData: InAppBaseData) : this(
        campaignData = inAppBaseData.campaignData,
        accountMeta = inAppBaseData.accountMeta
    )

    override fun toString(): String {
        return "InAppBaseData(campaignData='$campaignData', accountMeta=$accountMeta)"
    }
}

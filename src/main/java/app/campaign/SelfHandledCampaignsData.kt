/*
 * Groups self-handled campaigns under one account meta; an empty list is accepted.
 */
package app.campaign

import account.AccountMeta

data class SelfHandledCampaignsData(
    val accountMeta: AccountMeta,
    val campaigns: List<SelfHandledCampaign>
)

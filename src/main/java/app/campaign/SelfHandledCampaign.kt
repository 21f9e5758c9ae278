/*
 * Holds a raw payload string with its dismiss interval and display rules.
 */
package app.campaign

import rules.DisplayRules

data class SelfHandledCampaign(
    val payload: String,
    val dismissInterval: Long,
    val displayRules: DisplayRules
)

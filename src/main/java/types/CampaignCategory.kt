/*
 * Two kinds of campaign: general ones and push opt-in ones.
 */
package types

enum class CampaignCategory { GENERAL, PUSH_OPT_IN }

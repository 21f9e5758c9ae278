package inapp.display

import campaign.payload.CampaignPayload

/** The template a payload is laid out with: its in-app type. */
internal fun getTemplateMeta(payload: CampaignPayload): String = payload.inAppType

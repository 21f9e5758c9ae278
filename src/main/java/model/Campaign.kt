package model

import android.os.Bundle
import payload.NotificationPayload

/** A push campaign, built from the push it came in. */
class Campaign(val notificationPayload: NotificationPayload)

class CampaignMetaData(val payload: Bundle)

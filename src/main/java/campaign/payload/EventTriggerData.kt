package campaign.payload

/** The event that triggered a campaign, sent with its payload request. */
class EventTriggerData(val eventName: String, val triggerTime: String, val requestTime: Long)

package campaign.payload

/** What started a meta sync. */
enum class InAppTriggerSource { APP_OPEN, IMMEDIATE }

package campaign.payload

/** How a campaign is drawn: an HTML page or native views. */
enum class TemplateType { HTML, NATIVE }

package rules

/** The screens and app contexts a campaign may show on; null or empty means any. */
data class DisplayRules(val screenNames: Set<String>?, val contexts: Set<String>?)

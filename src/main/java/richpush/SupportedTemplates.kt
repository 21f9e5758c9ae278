package richpush

/** The rich-push template types this SDK shows, collapsed and expanded. */
internal object SupportedTemplates {
    fun supportedCollapsedTypes(): Collection<String?> = setOf("timer", "timerWithProgressbar")
    fun supportedExpandedTypes(): Collection<String?> = setOf("timer", "timerWithProgressbar")
}

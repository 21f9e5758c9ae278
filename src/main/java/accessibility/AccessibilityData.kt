/*
 * Carries one optional accessibility description, which may be null.
 */
package accessibility

data class AccessibilityData(val description: String?)

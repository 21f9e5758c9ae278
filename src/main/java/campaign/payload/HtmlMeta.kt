/*
 * Wraps an untyped asset map and prints it in toString.
 */
package campaign.payload

internal class HtmlMeta(val assets: Map<*, *>) {
    override fun toString(): String = "HtmlMeta(assets=$assets)"
}

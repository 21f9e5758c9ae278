/*
 * Declares a base in-app element that holds only an integer id.
 */
package campaign.payload

internal open class InAppElement(val id: Int) {
    override fun toString(): String = "InAppElement(id=$id)"
}

/*
 * Callback that receives each push token event as a TokenEvent.
 */
package listeners

import pushmodel.TokenEvent

fun interface TokenListener {
    fun onTokenAvailable(event: TokenEvent)
}

/*
 * Pairs a push token with the push service that issued it.
 */
package pushmodel

import model.PushServiceType

data class TokenEvent(val token: String, val pushService: PushServiceType)

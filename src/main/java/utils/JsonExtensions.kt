/*
 * Null-or-empty check on a JSONObject; a false result smart-casts the receiver to non-null.
 */
package utils

import org.json.JSONObject
import kotlin.contracts.ExperimentalContracts
import kotlin.contracts.contract

@OptIn(ExperimentalContracts::class)
fun JSONObject?.isNullOrEmpty(): Boolean {
    contract { returns(false) implies (this@isNullOrEmpty != null) }
    return this == null || length() == 0
}

package fcm

/**
 * Strips the 7-character prefix from a token that contains "|ID|".
 *
 * @param [token] the token string possibly prefixed.
 *
 * @return the token without the prefix, or the token unchanged if it is blank
 * or does not contain "|ID|".
 */
internal fun stripIdPrefix(token: String): String {
    if (token.isBlank() || !token.contains("|ID|")) {
        return token
    }

    val startIndex = 7
    return token.substring(startIndex)
}

/*
 * Value holder pairing a nullable fid with a nullable authToken.
 */
package app.installation

data class FirebaseInstallationId(
    val fid: String?,
    val authToken: String?
)

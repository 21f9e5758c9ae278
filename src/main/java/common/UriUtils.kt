/*
 * Tests whether a Uri's scheme is file or content, ignoring case; a null scheme gives false.
 */
package common

import android.content.ContentResolver
import android.net.Uri

object UriUtils {

    fun isFileUri(uri: Uri): Boolean = ContentResolver.SCHEME_FILE.equals(uri.scheme, ignoreCase = true)

    fun isContentUri(uri: Uri): Boolean = ContentResolver.SCHEME_CONTENT.equals(uri.scheme, ignoreCase = true)
}

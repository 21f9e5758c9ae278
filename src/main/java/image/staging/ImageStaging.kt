/*
 * Builds, without sending, a Graph API POST to "me/staging_resources" that uploads a local image
 * as its "file" parameter. The URI scheme picks the source: file URIs go through stageImageFile as
 * a read-only descriptor, content URIs are attached directly, and any other URI is rejected.
 */
package image.staging

import common.UriUtils
import android.net.Uri
import android.os.Bundle
import android.os.ParcelFileDescriptor
import com.facebook.AccessToken
import com.facebook.GraphRequest
import java.io.File
import java.io.FileNotFoundException
import com.facebook.HttpMethod
import http.InvalidImageUriException

internal object ImageStaging {

    @JvmStatic
    @Throws(FileNotFoundException::class)
    fun stageImageUri(accessToken: AccessToken?, imageUri: Uri, callback: GraphRequest.Callback?): GraphRequest {
        val path = imageUri.path
        // A file URI whose path is null does not match here, and since it is not a content URI
        // either, it ends in InvalidImageUriException.
        if (UriUtils.isFileUri(imageUri) && path != null) {
            val file = File(path)
            return stageImageFile(accessToken, file, callback)
        } else if (UriUtils.isContentUri(imageUri)) {
            // The MIME type is always image/png, whatever format the image really has.
            val attachment = GraphRequest.ParcelableResourceWithMimeType(imageUri, "image/png")

            val parameters = Bundle(1)
            parameters.putParcelable("file", attachment)

            return GraphRequest(accessToken, "me/staging_resources", parameters, HttpMethod.POST, callback)
        } else {
            throw InvalidImageUriException("The image Uri must be either a file:// or content:// Uri")
        }
    }

    @Throws(FileNotFoundException::class)
    private fun stageImageFile(accessToken: AccessToken?, file: File, callback: GraphRequest.Callback?): GraphRequest {
        // Throws FileNotFoundException when the file can't be opened, which is why both functions
        // declare it.
        val fd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
        val attachment = GraphRequest.ParcelableResourceWithMimeType(fd, "image/png")

        val parameters = Bundle(1)
        parameters.putParcelable("file", attachment)

        return GraphRequest(accessToken, "me/staging_resources", parameters, HttpMethod.POST, callback)
    }
}

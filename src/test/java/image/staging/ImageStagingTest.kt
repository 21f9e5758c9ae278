/*
 * Checks how ImageStaging.stageImageUri turns an image Uri into a Graph POST to
 * me/staging_resources. The image is carried as a "file" parameter with the mime type image/png. A
 * file Uri becomes an open ParcelFileDescriptor and a content Uri is passed on as the Uri itself.
 * An http Uri throws InvalidImageUriException, and a missing file throws FileNotFoundException.
 * The other two arguments are null in every call.
 */
package image.staging

import android.net.Uri
import android.os.ParcelFileDescriptor
import com.facebook.GraphRequest
import com.facebook.HttpMethod
import http.InvalidImageUriException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.io.FileNotFoundException

@RunWith(RobolectricTestRunner::class)
class ImageStagingTest {

    /**
     * Asserts the shared request shape and returns the "file" attachment. The !! fails the test if
     * the parameter is absent.
     */
    private fun attachment(request: GraphRequest): GraphRequest.ParcelableResourceWithMimeType<*> {
        assertEquals("me/staging_resources", request.graphPath)
        assertEquals(HttpMethod.POST, request.httpMethod)
        val file = request.parameters.getParcelable<GraphRequest.ParcelableResourceWithMimeType<*>>("file")!!
        assertEquals("image/png", file.mimeType)
        return file
    }

    @Test
    fun fileAndContentUrisGiveAStagingPostCarryingTheImage() {
        val image = File.createTempFile("image", ".png").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        val fromFile = attachment(ImageStaging.stageImageUri(null, Uri.fromFile(image), null))
        assertTrue(fromFile.resource is ParcelFileDescriptor)
        // The temp file holds three bytes, so a statSize of 3 shows the descriptor was opened on
        // that file.
        assertEquals(3L, (fromFile.resource as ParcelFileDescriptor).statSize)

        val content = Uri.parse("content://media/external/images/1")
        // For a content Uri, the attachment's resource is the same Uri that was passed in.
        assertEquals(content, attachment(ImageStaging.stageImageUri(null, content, null)).resource)
    }

    @Test(expected = InvalidImageUriException::class)
    fun httpUriIsRefused() {
        ImageStaging.stageImageUri(null, Uri.parse("http://example.org/a.png"), null)
    }

    @Test(expected = FileNotFoundException::class)
    fun missingFileFailsBeforeAnyRequest() {
        ImageStaging.stageImageUri(null, Uri.fromFile(File("/nonexistent/a.png")), null)
    }
}

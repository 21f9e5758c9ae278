/*
 * Stores campaign assets under filesDir/inapp/<instanceId>/<campaignId>. Every download goes
 * through fetch: a file that is already present is returned at once; otherwise an HTTP GET is
 * written to it; on a failure any partial file is deleted and null is returned. clean removes the
 * folder of any campaign that is not in the kept set.
 */
package inapp.cache

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import model.SdkInstance
import java.io.File
import java.net.HttpURLConnection
import java.net.URL

/**
 * Downloads a campaign's images and HTML assets into the campaign's own folder, where a file
 * already downloaded is reused.
 */
internal class HtmlAssetsCacheCleaner(private val context: Context, private val sdkInstance: SdkInstance) {

    private val tag = "InApp_9.1.1_HtmlAssetsCacheCleaner"

    /**
     * An empty campaignId gives the instance folder itself, which clean lists.
     */
    fun campaignDir(campaignId: String) =
        File(context.filesDir, "inapp/${sdkInstance.instanceMeta.instanceId}/$campaignId")

    /**
     * Downloads each asset (relative path to URL) and returns how many are on disk.
     */
    fun downloadAssets(campaignId: String, assets: Map<*, *>): Int =
        assets.count { (path, url) -> fetch(url.toString(), File(campaignDir(campaignId), path.toString())) != null }

    /**
     * Returns null when the download fails or the file cannot be decoded.
     */
    fun downloadBitmap(context: Context, urlString: String, campaignId: String): Bitmap? =
        download(urlString, campaignId)?.let { BitmapFactory.decodeFile(it.absolutePath) }

    /**
     * For example, a URL whose hashCode is 255 is stored as image_ff, so repeating a URL reuses
     * its file.
     */
    fun download(url: String, campaignId: String): File? =
        fetch(url, File(campaignDir(campaignId), "image_" + Integer.toHexString(url.hashCode())))

    /** Deletes the asset folders of the campaigns not in [campaignIds]. */
    fun clean(campaignIds: Set<String>) {
        // listFiles returns null when the folder does not exist, and then nothing is deleted.
        campaignDir("").listFiles()?.filter { it.name !in campaignIds }?.forEach {
            sdkInstance.logger.log { "$tag clean() : deleting ${it.name}" }
            it.deleteRecursively()
        }
    }

    private fun fetch(url: String, file: File): File? {
        // An existing file is reused without checking its content.
        if (file.exists()) return file
        try {
            sdkInstance.logger.log { "$tag fetch() : $url" }
            file.parentFile?.mkdirs()
            val connection = URL(url).openConnection() as HttpURLConnection
            try {
                // Any status other than 200 gives null, and the finally block still disconnects.
                if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                    sdkInstance.logger.log(1) { "$tag fetch() : $url failed with ${connection.responseCode}" }
                    return null
                }
                connection.inputStream.use { input -> file.outputStream().use { input.copyTo(it) } }
            } finally {
                connection.disconnect()
            }
            return file
        } catch (t: Throwable) {
            sdkInstance.logger.log(1, t) { "$tag fetch() : $url" }
            // Removing a partly written file keeps the exists check from reusing it on the next
            // call.
            file.delete()
            return null
        }
    }
}

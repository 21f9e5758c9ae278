/*
 * Maps a campaign directory and a file name to a file under an instance-specific root in the app's
 * files directory. Through that mapping it saves, finds, checks and deletes the files of each
 * campaign.
 */
package cache

import android.content.Context
import java.io.File
import java.io.InputStream
import model.SdkInstance

/** The instance's push images on disk, one directory per campaign. */
class ImageCache(context: Context, sdkInstance: SdkInstance) {
    private val root = File(context.filesDir, "push_images_" + sdkInstance.instanceMeta.instanceId)

    fun fileExists(directory: String, name: String) = getFile(directory, name).exists()

    fun getFile(directory: String, name: String) = File(File(root, directory), name)

    fun saveFile(directory: String, name: String, inputStream: InputStream): File =
        getFile(directory, name).also { file ->
            file.parentFile?.mkdirs()
            // The parent directories are created first, and both streams are closed after the
            // copy, even if it fails.
            inputStream.use { input -> file.outputStream().use { input.copyTo(it) } }
        }

    /**
     * list() returns null when the directory is missing, and that case counts as having no images.
     */
    fun hasImages(campaignId: String) = File(root, campaignId).list()?.isNotEmpty() == true

    fun deleteImages(campaignId: String) = File(root, campaignId).deleteRecursively()
}

/*
 * Attaches a big-picture style to a notification builder, preferring an animated image and falling
 * back to a static one. buildNotificationWithBigPicture tries applyAnimatedImageStyle first and
 * calls applyImageStyle only when that yields null; each helper returns null for any unmet
 * condition instead of throwing. The animated path passes API-level, device and format checks,
 * then gets a file from downloadAnimatedImage, which reuses an ImageCache copy before downloading,
 * and exposes it through a FileProvider URI. The static path downloads a bitmap, scales it on
 * older releases and adds accessibility text where supported.
 */
package pushbase.notification

import android.content.Context
import android.graphics.drawable.Icon
import android.net.Uri
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.content.FileProvider
import cache.ImageCache
import java.io.File
import java.io.InputStream
import java.net.URL
import model.TextContent
import payload.NotificationPayload
import model.SdkInstance
import utils.downloadImageBitmap
import utils.getFileProviderAuthority
import utils.hashString

internal class BigPictureNotificationBuilder(
    private val context: Context,
    private val sdkInstance: SdkInstance,
){
    private val tag = "PushBase_9.1.1_BigPictureNotificationBuilder"

    /**
     * Returns true only when a style was set on the builder; on false the builder's style is left
     * unchanged, so the caller can pick another style.
     */
    fun buildNotificationWithBigPicture(
        builder: NotificationCompat.Builder,
        notificationPayload: NotificationPayload,
        textContent: TextContent
    ): Boolean {
        sdkInstance.logger.log { "$tag buildNotificationWithBigPicture: Attempting to add big picture style." }

        // The static image is fetched only when the animated attempt returns null, so a successful
        // animated image skips the static download.
        val bigPictureStyle = applyAnimatedImageStyle(notificationPayload) ?: applyImageStyle(notificationPayload)

        if (bigPictureStyle == null) {
            sdkInstance.logger.log(3) { "$tag buildNotificationWithBigPicture: No valid image style found." }
            return false
        }
        bigPictureStyle.setBigContentTitle(textContent.title)

        // From API 24 the summary line always shows the message; below that a non-blank payload
        // summary wins, e.g. summary "" with message "Sale" gives "Sale" on every release.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            bigPictureStyle.setSummaryText(textContent.message)
        } else if (textContent.summary.isNotBlank()) {
            bigPictureStyle.setSummaryText(textContent.summary)
        } else {
            bigPictureStyle.setSummaryText(textContent.message)
        }

        builder.setStyle(bigPictureStyle)
        return true
    }

    private fun applyAnimatedImageStyle(notificationPayload: NotificationPayload): IconBigPictureStyle? {
        val animatedImageUrl = notificationPayload.animatedImageUrl
        if (animatedImageUrl.isNullOrBlank()) {
            sdkInstance.logger.log { "$tag applyAnimatedImageStyle(): Animated Image URL is null or blank." }
            return null
        }

        // Animated big pictures are attempted only on API 34 and above; older releases go straight
        // to the static image.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            sdkInstance.logger.log { "$tag applyAnimatedImageStyle(): Animated Image not supported on current Android version." }
            return null
        }

        if (isOemBlackListedForGif(sdkInstance)) {
            sdkInstance.logger.log { "$tag applyAnimatedImageStyle(): Animated Image not supported on current OEM" }
            return null
        }

        if (!isValidAnimatedImageFormat(animatedImageUrl)) {
            sdkInstance.logger.log { "$tag applyAnimatedImageStyle(): Animated Image URL is not in a supported format , $animatedImageUrl" }
            return null
        }

        // Files are cached in a directory named by the campaign ID, so repeat deliveries of the
        // same campaign reuse the earlier download.
        val imageCache = ImageCache(context, sdkInstance)
        val animatedImageFile = downloadAnimatedImage(animatedImageUrl, notificationPayload.campaignId, imageCache)

        if (animatedImageFile == null) {
            sdkInstance.logger.log { "$tag applyAnimatedImageStyle():  Cannot fetch animated image url" }
            return null
        }

        val authority = context.getFileProviderAuthority()
        val animatedImageFileURI: Uri = FileProvider.getUriForFile(context, authority, animatedImageFile)
        sdkInstance.logger.log { "$tag applyAnimatedImageStyle(): Applied Big Picture with Animated Image : ${notificationPayload.animatedImageUrl}" }
        return IconBigPictureStyle()
            .bigPicture(Icon.createWithFilePath(animatedImageFileURI.toString()))
            .setContentDescription(notificationPayload.animatedImageAccessibilityData?.contentDescription)
    }

    /**
     * Names the file by the URL hash plus an extension: URLs ending in .gif keep gif, and every
     * other URL is saved as webp. Returns the cached file when present, otherwise streams the URL
     * into the cache; any Throwable, such as a network or I/O failure, is logged and yields null.
     */
    private fun downloadAnimatedImage(animationUrl: String, directory: String, imageCache: ImageCache): File? =
        try {
            val extension = if (animationUrl.endsWith(".gif")) "gif" else "webp"
            val fileName = "${animationUrl.hashString()}.$extension"

            if (imageCache.fileExists(directory, fileName)) {
                imageCache.getFile(directory, fileName)
            } else {
                val inputStream: InputStream = URL(animationUrl).openStream()
                imageCache.saveFile(directory, fileName, inputStream)
            }
        } catch (t: Throwable) {
            sdkInstance.logger.log(1, t) { "$tag  getAnimatedImageFile() : ${t.message}" }
            null
        }

    private fun applyImageStyle(notificationPayload: NotificationPayload): IconBigPictureStyle? {
        if (notificationPayload.imageUrl.isNullOrBlank()) {
            sdkInstance.logger.log { "$tag applyImageStyleIfExists(): Image Url is null or blank" }
            return null
        }
        // Scaling happens before the null check, so on API 30 and below the scaled bitmap is used,
        // and a null from either the download or the scaling ends the static path.
        var bitmap = notificationPayload.imageUrl.downloadImageBitmap()
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.R) {
            bitmap = scaleLandscapeBitmap(context, bitmap)
        }

        if (bitmap == null) {
            sdkInstance.logger.log { "buildImageNotification(): Bitmap is null, cannot build Big Picture style" }
            return null
        }

        sdkInstance.logger.log { "buildImageNotification(): Applied Big Picture with Image : ${notificationPayload.imageUrl}" }

        val imageStyle =
            IconBigPictureStyle()
                .bigPicture(bitmap)
        // The content description is set only on API 31 and above; older releases get the style
        // without it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            imageStyle.setContentDescription(notificationPayload.imageAccessibilityData?.contentDescription)
        }

        return imageStyle
    }
}

package inapp.display

import android.content.Context
import android.graphics.Bitmap
import android.widget.ImageView
import app.core.mapper.ContextUtils
import campaign.payload.Border
import com.bumptech.glide.Glide
import com.bumptech.glide.RequestBuilder
import com.bumptech.glide.load.Transformation
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import model.SdkInstance
import java.io.File

/**
 * Puts the in-app images and GIFs into their views through Glide, with the border's rounded corners.
 */
internal object ImageLoader {

    private const val TAG = "InApp_9.1.1_ImageLoader"

    fun isGlideAvailable(): Boolean = try {
        Class.forName("com.bumptech.glide.Glide")
        true
    } catch (t: Throwable) {
        false
    }

    fun loadBitmap(
        context: Context, sdkInstance: SdkInstance, imageView: ImageView, bitmap: Bitmap,
        border: Border?, density: Float, isSquareBitmap: Boolean
    ) = load(sdkInstance, imageView, border, density, isSquareBitmap) {
        Glide.with(context.applicationContext).asBitmap().load(bitmap)
    }

    fun loadGif(
        context: Context, sdkInstance: SdkInstance, imageView: ImageView, file: File,
        border: Border?, density: Float, isSquareBitmap: Boolean = false
    ) = load(sdkInstance, imageView, border, density, isSquareBitmap) {
        Glide.with(context.applicationContext).asGif().load(file)
    }

    private fun load(
        sdkInstance: SdkInstance, imageView: ImageView, border: Border?, density: Float,
        isSquareBitmap: Boolean, request: () -> RequestBuilder<*>
    ) {
        // Glide puts the result into the view on the main thread only.
        ContextUtils.runOnMainThread {
            try {
                val transformations = mutableListOf<Transformation<Bitmap>>()
                if (isSquareBitmap) transformations.add(CenterCrop())
                if (border != null && border.radius != 0.0) {
                    transformations.add(RoundedCorners((border.radius * density).toInt()))
                }
                val builder = request()
                (if (transformations.isEmpty()) builder else builder.transform(*transformations.toTypedArray()))
                    .into(imageView)
            } catch (t: Throwable) {
                sdkInstance.logger.log(1, t) { "$TAG load() : " }
            }
        }
    }
}

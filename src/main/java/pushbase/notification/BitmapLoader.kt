/*
 * Downloads notification images by URL, with an optional in-memory LRU cache that every loader and
 * SDK instance shares.
 */
package pushbase.notification

import android.graphics.Bitmap
import android.util.LruCache
import model.SdkInstance
import utils.downloadImageBitmap

enum class CacheStrategy { MEMORY, NONE }

/** Downloads bitmaps; with [CacheStrategy.MEMORY] a URL is fetched once per process. */
internal class BitmapLoader(private val sdkInstance: SdkInstance) {

    fun loadBitmap(url: String, cacheStrategy: CacheStrategy): Bitmap? {
        if (cacheStrategy == CacheStrategy.MEMORY) cache.get(url)?.let { return it }
        sdkInstance.logger.log { "PushBase_BitmapLoader loadBitmap() : $url" }
        // A failed download returns null and caches nothing, so the next call tries again.
        val bitmap = url.downloadImageBitmap() ?: return null
        if (cacheStrategy == CacheStrategy.MEMORY) cache.put(url, bitmap)
        return bitmap
    }

    private companion object {
        /**
         * Holds at most 20 bitmaps, counted per entry since sizeOf is not overridden; the least
         * recently used goes first.
         */
        val cache = LruCache<String, Bitmap>(20)
    }
}

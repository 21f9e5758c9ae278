/*
 * Keeps its own copies of title, summary, picture and description beside the compat fields, so
 * apply can rebuild the style on the platform builder. Below API 31 apply defers to the compat
 * parent, which knows only the bitmap from bigPicture(Bitmap); an Icon from bigPicture(Icon) and
 * the content description are unused there.
 */
package pushbase.notification

import android.app.Notification
import android.graphics.Bitmap
import android.graphics.drawable.Icon
import android.os.Build
import androidx.core.app.NotificationBuilderWithBuilderAccessor
import androidx.core.app.NotificationCompat

/**
 * BigPictureStyle with the picture as an Icon and a content description (API 31), which the
 * androidx.core of this build (1.5.0) lacks; from API 31 it applies the platform style with them.
 */
internal class IconBigPictureStyle : NotificationCompat.BigPictureStyle() {
    private var title: CharSequence? = null
    private var summary: CharSequence? = null
    private var picture: Icon? = null
    private var description: CharSequence? = null

    override fun setBigContentTitle(title: CharSequence?): IconBigPictureStyle {
        this.title = title
        super.setBigContentTitle(title)
        return this
    }

    override fun setSummaryText(cs: CharSequence?): IconBigPictureStyle {
        summary = cs
        super.setSummaryText(cs)
        return this
    }

    override fun bigPicture(b: Bitmap?): IconBigPictureStyle {
        // A bitmap is also wrapped as an Icon, so both bigPicture overloads feed the same field
        // and the later call wins.
        picture = b?.let { Icon.createWithBitmap(it) }
        super.bigPicture(b)
        return this
    }

    /**
     * Recorded only here; the compat parent never sees this Icon.
     */
    fun bigPicture(icon: Icon): IconBigPictureStyle {
        picture = icon
        return this
    }

    fun setContentDescription(contentDescription: CharSequence?): IconBigPictureStyle {
        description = contentDescription
        return this
    }

    override fun apply(builder: NotificationBuilderWithBuilderAccessor) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return super.apply(builder)
        // The platform style attaches itself to the builder in its constructor, so the chained
        // result needs no further use.
        Notification.BigPictureStyle(builder.builder).setBigContentTitle(title).setSummaryText(summary)
            .bigPicture(picture).setContentDescription(description)
    }
}

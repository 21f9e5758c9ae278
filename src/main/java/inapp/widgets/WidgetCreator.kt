/*
 * Builds the Android view for one widget of a native in-app. create picks a builder by view type.
 * Images and ratings go to their widget classes, the close button becomes a fixed-size image, and
 * every other type becomes a text view, button or editable field styled from its TextStyle. Each
 * view then gets the id widget.id + 30000 and focus navigation, and every widget except ratings
 * gets click actions bound to the in-app view. Editable fields are also passed to setTouchView.
 */
package inapp.widgets

import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.text.HtmlCompat
import app.config.Size
import campaign.payload.InAppWidget
import campaign.payload.WidgetBuilderMeta
import inapp.view.addNextFocusToTheView
import inapp.view.createStateListDrawable
import inapp.view.generateBitmapFromRes
import inapp.view.getFontColorStateList
import inapp.view.setLayoutMargins
import inapp.view.setLinearLayoutGravity
import inapp.view.setupClickActions
import inapp.view.updateTextSizeOnFocusChange
import layout.Orientation
import layout.ViewType
import style.TextStyle
import utils.InAppUtils
import widget.ImageWidget
import widget.RatingWidget

/**
 * Builds the view of each widget type of a native in-app; a widget's view id is its id + 30000.
 */
internal class WidgetCreator(private val widgetBuilderMeta: WidgetBuilderMeta) {

    private val tag = "InApp_9.1.1_WidgetCreator"
    private val sdkInstance = widgetBuilderMeta.sdkInstance

    fun create(
        widget: InAppWidget,
        parentOrientation: Orientation,
        primaryContainer: RelativeLayout,
        toExclude: Size,
        inAppView: View,
        setTouchView: (View) -> Unit
    ): View {
        sdkInstance.logger.log { "$tag create() : ${widget.viewType} ${widget.id}" }
        // Star ratings and custom-icon ratings both count as ratings, both for choosing the
        // builder and for skipping click actions.
        val isRating = widget.viewType == ViewType.RATING || widget.viewType == ViewType.CUSTOM_RATING
        val view = when {
            widget.viewType == ViewType.IMAGE ->
                ImageWidget(widgetBuilderMeta, primaryContainer).create(widget, parentOrientation, toExclude)
            isRating -> RatingWidget(widgetBuilderMeta, widget.viewType, inAppView).create(widget, parentOrientation, toExclude)
            widget.viewType == ViewType.CLOSE_BUTTON -> createCloseButton(widget)
            else -> createTextView(widget, parentOrientation, toExclude).also { if (it is EditText) setTouchView(it) }
        }
        // Widget 5 becomes view 30005. The id is set after the builder has run, so it overrides
        // any id the builder set.
        view.id = widget.id + 30000
        addNextFocusToTheView(sdkInstance, view, widget.nextFocusNavigation)
        // Rating widgets run their actions when the rating changes, not on a click.
        if (!isRating) setupClickActions(sdkInstance, view, widget.actions, inAppView, widgetBuilderMeta.campaign)
        return view
    }

    private fun createCloseButton(widget: InAppWidget): View {
        // 32 dp times the screen density, truncated to whole pixels: at density 2.75 the button is
        // 88 px square.
        val size = (CLOSE_BUTTON_DP * widgetBuilderMeta.density).toInt()
        return ImageView(widgetBuilderMeta.context).apply {
            setImageBitmap(generateBitmapFromRes(sdkInstance, context, android.R.drawable.ic_menu_close_clear_cancel))
            // A component without accessibility data leaves the description null.
            contentDescription = widget.component.accessibilityData?.description
            layoutParams = RelativeLayout.LayoutParams(size, size)
        }
    }

    private fun createTextView(widget: InAppWidget, parentOrientation: Orientation, toExclude: Size): View {
        // Every widget that reaches this point must carry a TextStyle, or the cast throws
        // ClassCastException.
        val style = widget.component.style as TextStyle
        val context = widgetBuilderMeta.context
        val displaySize = widgetBuilderMeta.displayInfo.deviceDimensions
        // FEEDBACK_TEXT becomes an editable field and BUTTON a button; every other type becomes a
        // plain TextView.
        val view = when (widget.viewType) {
            ViewType.BUTTON -> Button(context)
            ViewType.FEEDBACK_TEXT -> EditText(context)
            else -> TextView(context)
        }
        // Content is parsed as compact HTML, so its tags become spans; null content shows as empty
        // text.
        view.text = HtmlCompat.fromHtml(widget.component.content.orEmpty(), HtmlCompat.FROM_HTML_MODE_COMPACT)
        // The textSize setter reads the font size as scaled pixels (sp).
        view.textSize = style.font.size
        view.setTextColor(getFontColorStateList(sdkInstance, style))
        view.background = createStateListDrawable(sdkInstance, widgetBuilderMeta.density, style)
        view.contentDescription = widget.component.accessibilityData?.description
        val padding = InAppUtils.containerPadding(style.padding, displaySize)
        view.setPadding(padding.left, padding.top, padding.right, padding.bottom)
        val width = InAppUtils.calculateDimensions(displaySize, style).width
        // A styled width is reduced by the width of toExclude, so 600 px minus 40 px gives 560 px;
        // a computed width of 0 or less wraps the content.
        val layoutParams = LinearLayout.LayoutParams(
            if (width > 0) width - toExclude.width else ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        setLinearLayoutGravity(layoutParams, parentOrientation, style)
        setLayoutMargins(layoutParams, style, displaySize)
        view.layoutParams = layoutParams
        view.setOnFocusChangeListener { v, hasFocus -> updateTextSizeOnFocusChange(sdkInstance, v, widget, hasFocus) }
        return view
    }

    private companion object {
        const val CLOSE_BUTTON_DP = 32
    }
}

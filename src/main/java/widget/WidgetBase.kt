package widget

import android.view.View
import app.config.Size
import campaign.payload.InAppWidget
import campaign.payload.WidgetBuilderMeta
import layout.Orientation

/**
 * Base of the widget builders: builds the view of one widget of a native in-app.
 */
internal abstract class WidgetBase(protected val widgetBuilderMeta: WidgetBuilderMeta) {

    abstract fun create(widget: InAppWidget, parentOrientation: Orientation, toExclude: Size): View
}

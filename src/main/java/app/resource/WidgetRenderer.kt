package app.resource

import android.content.Context
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.updateAll

/**
 * Re-renders every placed instance of a Glance widget.
 */
object WidgetRenderer {
    suspend fun render(widget: GlanceAppWidget, context: Context) = widget.updateAll(context)
}

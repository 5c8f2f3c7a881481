/*
 * Reads the saved days count from private shared preferences whenever Glance requests content,
 * then renders it through JuntosRectangularContent.
 */
package lockscreen

import android.content.Context
import androidx.glance.GlanceId
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.provideContent

// Lock-screen widget showing the stored days count.
class LockScreenJuntosWidget : GlanceAppWidget() {
    override suspend fun provideGlance(context: Context, id: GlanceId) {
        // Uses the same preferences file and key as the other lock-screen widgets, so all of them
        // show one shared value.
        val prefs = context.getSharedPreferences("heat_couple_widget", Context.MODE_PRIVATE)
        val days = prefs.getInt("heat_couple_widget_days", 0)
        provideContent { JuntosRectangularContent(context = context, diasJuntos = days) }
    }
}

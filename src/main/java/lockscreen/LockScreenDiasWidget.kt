/*
 * Reads the saved days count from private shared preferences each time Glance requests content,
 * then renders it through DiasCircularContent.
 */
package lockscreen

import android.content.Context
import androidx.glance.GlanceId
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.provideContent

// Lock-screen widget showing the stored days count.
class LockScreenDiasWidget : GlanceAppWidget() {
    override suspend fun provideGlance(context: Context, id: GlanceId) {
        val prefs = context.getSharedPreferences("heat_couple_widget", Context.MODE_PRIVATE)
        // A missing key gives 0, so the widget shows zero until something writes the count.
        val days = prefs.getInt("heat_couple_widget_days", 0)
        provideContent { DiasCircularContent(context = context, diasJuntos = days) }
    }
}

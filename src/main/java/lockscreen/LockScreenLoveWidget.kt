/*
 * Reads the saved days count from private shared preferences whenever Glance requests content,
 * then renders it through LoveCircularContent.
 */
package lockscreen

import android.content.Context
import androidx.glance.GlanceId
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.provideContent

// Lock-screen widget showing the stored days count.
class LockScreenLoveWidget : GlanceAppWidget() {
    override suspend fun provideGlance(context: Context, id: GlanceId) {
        val prefs = context.getSharedPreferences("heat_couple_widget", Context.MODE_PRIVATE)
        // The value is read once per provideGlance call and captured by the content lambda, so it
        // changes only when Glance calls again.
        val days = prefs.getInt("heat_couple_widget_days", 0)
        provideContent { LoveCircularContent(context = context, count = days) }
    }
}

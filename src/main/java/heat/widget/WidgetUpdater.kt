/*
 * Helpers for the couple widgets: a rate-limit check read from SharedPreferences, bitmap loading
 * and circular cropping, and refresh triggers. The update methods send an explicit
 * ACTION_APPWIDGET_UPDATE broadcast to each provider, but only when that provider has placed
 * instances, passing their ids. refreshData instead asks the three Glance lock-screen widgets to
 * recompose. updateAllWidgets covers the missing-you and photo providers and then calls
 * updateFireWidget.
 */
package heat.widget

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Shader
import androidx.glance.appwidget.updateAll
import com.lorvavex.heatcouple.CoupleWidgetFireProvider
import com.lorvavex.heatcouple.CoupleWidgetMissingYouProvider
import com.lorvavex.heatcouple.CoupleWidgetPhotoProvider
import java.io.File
import lockscreen.LockScreenDiasWidget
import lockscreen.LockScreenJuntosWidget
import lockscreen.LockScreenLoveWidget

object WidgetUpdater {

    fun isRateLimited(prefs: SharedPreferences): Boolean {
        // Limited only while the stored end time is in the future and the limited user id is
        // non-empty and equals the current widget user id. With no stored values, until is 0, so
        // the check returns false at once.
        val until = prefs.getLong("heat_couple_saudade_rate_limited_until", 0L)
        if (until <= System.currentTimeMillis()) return false
        val limitedUserId = prefs.getString("heat_couple_saudade_rate_limited_user", null)
        if (limitedUserId.isNullOrEmpty()) return false
        return limitedUserId == prefs.getString("heat_couple_widget_user_id", null)
    }

    fun loadBitmap(file: File): Bitmap? {
        if (!file.exists()) return null
        // Returns null when the file is absent or cannot be decoded.
        return BitmapFactory.decodeFile(file.absolutePath)
    }

    fun circleCrop(bitmap: Bitmap, sizePx: Int, borderPx: Int, borderColor: Int): Bitmap {
        val output = Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(output)
        val radius = sizePx / 2f
        val innerRadius = radius - borderPx

        val shader = BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
        val cropSize = sizePx - borderPx * 2f
        // The shorter side is scaled to fill the inner square, giving a center crop;
        // coerceAtLeast(1) avoids dividing by zero for an empty bitmap. Example: 200x100 image,
        // sizePx 100, borderPx 5 gives cropSize 90, scale 0.9, scaled size 180x90, translation x 5
        // + (90 - 180) / 2 = -40 and y 5.
        val scale = cropSize / bitmap.width.coerceAtMost(bitmap.height).coerceAtLeast(1)
        val matrix = Matrix().apply {
            setScale(scale, scale)
            postTranslate(
                borderPx + (cropSize - bitmap.width * scale) / 2,
                borderPx + (cropSize - bitmap.height * scale) / 2,
            )
        }
        shader.setLocalMatrix(matrix)

        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { this.shader = shader }
        // The clamped shader paints the photo only inside the inner circle, leaving the corners
        // transparent.
        canvas.drawCircle(radius, radius, innerRadius, paint)

        val border = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = borderColor
            style = Paint.Style.STROKE
            strokeWidth = borderPx.toFloat()
        }
        // The stroke is centered on innerRadius, so it spans from innerRadius - borderPx/2 to
        // innerRadius + borderPx/2 and overlaps the photo edge.
        canvas.drawCircle(radius, radius, innerRadius, border)
        return output
    }

    fun updateAllWidgets(context: Context) {
        val appContext = context.applicationContext
        val manager = AppWidgetManager.getInstance(appContext)
        val missingIds = manager.getAppWidgetIds(
            ComponentName(appContext, CoupleWidgetMissingYouProvider::class.java),
        )
        val photoIds = manager.getAppWidgetIds(
            ComponentName(appContext, CoupleWidgetPhotoProvider::class.java),
        )
        // No broadcast is sent to a provider with no placed widgets.
        if (missingIds.isNotEmpty()) {
            appContext.sendBroadcast(
                Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).apply {
                    component = ComponentName(appContext, CoupleWidgetMissingYouProvider::class.java)
                    putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, missingIds)
                },
            )
        }
        if (photoIds.isNotEmpty()) {
            appContext.sendBroadcast(
                Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).apply {
                    component = ComponentName(appContext, CoupleWidgetPhotoProvider::class.java)
                    putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, photoIds)
                },
            )
        }
        // The fire widget is refreshed last, and only if it has instances.
        updateFireWidget(appContext)
    }

    fun updateFireWidget(context: Context) {
        val appContext = context.applicationContext
        val component = ComponentName(appContext, CoupleWidgetFireProvider::class.java)
        val ids = AppWidgetManager.getInstance(appContext).getAppWidgetIds(component)
        if (ids.isEmpty()) return
        appContext.sendBroadcast(
            Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).apply {
                this.component = component
                putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids)
            },
        )
    }

    /**
     * Must run in a coroutine; the three lock-screen widgets are updated one after another, so a
     * failure in one stops the later ones.
     */
    suspend fun refreshData(context: Context) {
        val appContext = context.applicationContext
        LockScreenDiasWidget().updateAll(appContext)
        LockScreenLoveWidget().updateAll(appContext)
        LockScreenJuntosWidget().updateAll(appContext)
    }

    /**
     * Same broadcast as the missing-you branch of updateAllWidgets, without touching the other
     * providers.
     */
    fun updateMissingYouWidget(context: Context) {
        val appContext = context.applicationContext
        val manager = AppWidgetManager.getInstance(appContext)
        val ids = manager.getAppWidgetIds(
            ComponentName(appContext, CoupleWidgetMissingYouProvider::class.java),
        )
        if (ids.isNotEmpty()) {
            appContext.sendBroadcast(
                Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).apply {
                    component = ComponentName(appContext, CoupleWidgetMissingYouProvider::class.java)
                    putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids)
                },
            )
        }
    }
}

/*
 * Drives the couple-widget method channel as the Dart side would, then checks what the widgets,
 * preferences, files, alarms and work queue hold afterwards. Each test places a widget of one
 * provider through DartSide and calls channel methods by name. Replies are compared as Reply
 * values, so a success is Reply(null) and a refusal carries only its error code. The widgets
 * redraw after the call has returned, so view assertions come after DartSide.waitUntil.
 */
package com.lorvavex.heatcouple

import android.app.AlarmManager
import android.appwidget.AppWidgetManager
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.util.Base64
import android.view.View
import android.widget.ImageView
import heat.widget.WidgetIds
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.ByteArrayOutputStream
import java.io.File

@RunWith(RobolectricTestRunner::class)
class CoupleWidgetChannelTest {
    /**
     * JUnit builds a new instance for each test method, so each test starts its own activity and
     * channel.
     */
    private val dart = DartSide()

    /**
     * Encodes a blank 400x300 PNG as Base64, the form that setWidgetPhoto takes in imageData.
     */
    private fun png(): String {
        val out = ByteArrayOutputStream()
        Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out)
        return Base64.encodeToString(out.toByteArray(), Base64.DEFAULT)
    }

    /**
     * Clicks the view and gives the data URI of the activity that the click started, or null when
     * none started.
     */
    private fun opens(view: View): String? {
        view.performClick()
        return shadowOf(dart.activity.application).nextStartedActivity?.dataString
    }

    /**
     * 150 is clamped to 100, while 42.9 shows as 42, its whole part.
     */
    @Test fun updateWidgetDataStoresTypeAndClampedPercentages() {
        val widgetId = dart.place(CoupleWidgetMissingYouProvider::class.java)
        assertEquals(Reply(null), dart.widget("updateWidgetData", mapOf(
            "widgetType" to "saudade",
            "saudade" to mapOf("myPercent" to 150, "partnerPercent" to 42.9),
        )))
        // One more main-looper step lets the provider's redraw land before the texts are read.
        DartSide.waitUntil { true }
        assertEquals("saudade", dart.prefs.getString("heat_couple_widget_type", null))
        assertEquals("100%", dart.text(widgetId, widget.R.id.widget_my_percent))
        assertEquals("42%", dart.text(widgetId, widget.R.id.widget_partner_percent))
    }

    /**
     * These are refused as INVALID_ARGS: updateWidgetData with no arguments, an empty imageData,
     * and credentials without baseUrl. Text that is not Base64 passes the argument check but fails
     * as WRITE_FAILED. An unknown method gets notImplemented.
     */
    @Test fun badArgumentsAndUnknownMethodsAreRefused() {
        assertEquals("INVALID_ARGS", dart.widget("updateWidgetData").error)
        assertEquals("INVALID_ARGS", dart.widget("setWidgetPhoto", mapOf("imageData" to "")).error)
        assertEquals("INVALID_ARGS", dart.widget("syncWidgetCredentials", mapOf("accessToken" to "t", "userId" to "ana")).error)
        assertEquals("WRITE_FAILED", dart.widget("setWidgetPhoto", mapOf("imageData" to "@@ not base64 @@")).error)
        assertTrue(dart.widget("launchRocket").notImplemented)
    }

    @Test fun photoWidgetShowsThePlaceholderThenTheSavedPhoto() {
        val widgetId = dart.place(CoupleWidgetPhotoProvider::class.java)
        dart.widget("updateWidgetData", mapOf("widgetType" to "foto"))
        // The provider sets the tap after the visibility: the update is whole once the tap is there.
        val placeholder = { dart.view(widgetId).findViewById<View>(WidgetIds.placeholderView) }
        DartSide.waitUntil { dart.shown(widgetId, WidgetIds.placeholderView) && placeholder().hasOnClickListeners() }
        assertFalse(dart.shown(widgetId, WidgetIds.photoView))
        // Before any photo is saved, tapping the placeholder already opens the app at the photo
        // link.
        assertEquals("heatgame://widget/photo", opens(placeholder()))

        // Decoded at the power-of-two scale that still covers the widget: 400x300 for 100x75 dp.
        dart.widgets.updateAppWidgetOptions(widgetId, Bundle().apply {
            // Only the maximum size is set. The 400x300 PNG is halved twice, 400 to 200 to 100,
            // because halving a third time to 50x37 would no longer cover 100x75.
            putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, 100)
            putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 75)
        })
        // Success here comes before the redraw, which is awaited below.
        assertEquals(Reply(null), dart.widget("setWidgetPhoto", mapOf("imageData" to png())))
        // The provider draws on its own thread, and sets the tap after the bitmap.
        val photo = { dart.view(widgetId).findViewById<ImageView>(WidgetIds.photoView) }
        // The test waits for both the width of 100 and the click listener, because the listener is
        // set last and marks the update as whole.
        DartSide.waitUntil { (photo().drawable as? BitmapDrawable)?.bitmap?.width == 100 && photo().hasOnClickListeners() }
        assertEquals(100, (photo().drawable as BitmapDrawable).bitmap.width)
        // Once the photo shows, the placeholder is hidden, and the stored widget type is still
        // foto.
        assertFalse(dart.shown(widgetId, WidgetIds.placeholderView))
        assertEquals("foto", dart.prefs.getString("heat_couple_widget_type", null))
        assertEquals("heatgame://widget/photo", opens(photo()))
    }

    /**
     * First it sets up each kind of widget state: credentials, a saved photo, lock-screen data, an
     * avatar folder and a fire widget.
     */
    @Test fun clearWidgetCredentialsWipesEverything() {
        dart.widget("syncWidgetCredentials", mapOf("accessToken" to "t", "userId" to "ana", "baseUrl" to "http://127.0.0.1:9"))
        dart.widget("setWidgetPhoto", mapOf("imageData" to png()))
        dart.widget("updateWidgetData", mapOf("lockScreen" to mapOf("days" to 3)))
        File(dart.context.filesDir, "widget_avatars").mkdirs()
        dart.place(CoupleWidgetFireProvider::class.java)
        // The second card starts far ahead, so drawing the first card schedules an alarm for it.
        // That alarm is what clearing must cancel.
        dart.widget("updateFireWidget", mapOf("fire" to "{\"schedule\":[{\"startsAt\":\"2000-01-01T00:00:00Z\",\"art\":\"lit_1\"},{\"startsAt\":\"2099-01-01T00:00:00Z\",\"art\":\"lit_1\"}]}"))
        val alarms = shadowOf(dart.context.getSystemService(AlarmManager::class.java))
        assertTrue(alarms.peekNextScheduledAlarm() != null)

        // Clearing must empty the whole preferences file, delete the photo and the avatar folder,
        // and drop the fire alarm.
        assertEquals(Reply(null), dart.widget("clearWidgetCredentials"))
        assertTrue(dart.prefs.all.isEmpty())
        assertFalse(File(dart.context.filesDir, "widget_photo.png").exists())
        assertFalse(File(dart.context.filesDir, "widget_avatars").exists())
        assertNull(alarms.peekNextScheduledAlarm())
        // The lock-screen daily work still exists as exactly one entry, but as CANCELLED.
        assertEquals(androidx.work.WorkInfo.State.CANCELLED, dart.work("lock_screen_daily_update").single().state)
    }
}

/*
 * Calls the widget_add_guide channel as the Dart side and checks the effects under Robolectric:
 * the started home intent, widget pinning through the AppWidgetManager shadow, and the
 * picture-in-picture methods, which answer as unavailable. The pin test also handles the same
 * channel name on the Dart end, so calls the app makes back are recorded.
 */
package com.lorvavex.heatcouple

import android.content.Intent
import io.flutter.plugin.common.MethodChannel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WidgetAddGuideTest {
    private val dart = DartSide()

    private fun call(method: String, arguments: Any? = null) =
        dart.call("com.heatgame.app/widget_add_guide", method, arguments).value

    @Test fun goHomeStartsTheHomeScreen() {
        assertEquals(null, call("goHome"))
        assertTrue(shadowOf(dart.activity.application).nextStartedActivity.hasCategory(Intent.CATEGORY_HOME))
    }

    @Test fun pinnedWidgetIsToldToTheDartSide() {
        val told = mutableListOf<String>()
        // Registered on the end the app sends to, so each method the app calls back on this
        // channel is appended to told.
        MethodChannel(dart.messenger, "com.heatgame.app/widget_add_guide").setMethodCallHandler { call, result ->
            told += call.method
            result.success(null)
        }
        assertEquals(false, call("isPinSupported"))
        assertEquals(false, call("requestPin", mapOf("widgetId" to "fogo")))

        shadowOf(dart.widgets).setRequestPinAppWidgetSupported(true)
        assertEquals(true, call("isPinSupported"))
        // With pinning supported, lua is still refused while saudade is accepted, so the answer
        // depends on the widget id.
        assertEquals(false, call("requestPin", mapOf("widgetId" to "lua")))
        assertEquals(true, call("requestPin", mapOf("widgetId" to "saudade")))
        DartSide.waitUntil { told.isNotEmpty() }
        assertEquals(listOf("pinned"), told)
        // The accepted pin is expected to leave exactly one CoupleWidgetMissingYouProvider widget.
        assertEquals(1, dart.widgets.getAppWidgetIds(android.content.ComponentName(dart.context, CoupleWidgetMissingYouProvider::class.java)).size)
    }

    @Test fun pictureInPictureIsNotOffered() {
        assertEquals(false, call("isPipSupported"))
        assertEquals(false, call("armPip"))
        assertEquals(null, call("disarmPip"))
    }
}

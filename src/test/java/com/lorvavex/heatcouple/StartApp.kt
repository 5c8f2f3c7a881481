package com.lorvavex.heatcouple

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The README's example: starts the app in its host, Robolectric, and plays the Dart side, with one
 * call to each channel that MainActivity registers. Run: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test fun start() {
        val dart = DartSide()
        println("started ${dart.activity.javaClass.simpleName}")
        listOf(
            Triple("com.heatgame.app/couple_widget", "updateWidgetData", mapOf("widgetType" to "saudade")),
            Triple("com.heatgame.app/onboarding_reminder", "isActive", null),
            Triple("com.heatgame.app/widget_add_guide", "isPipSupported", null),
            Triple("paywallo_flutter", "platformVersion", null),
        ).forEach { (channel, method, arguments) ->
            println("$channel $method -> ${dart.call(channel, method, arguments)}")
        }
    }
}

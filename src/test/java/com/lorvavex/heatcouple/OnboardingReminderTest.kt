/*
 * Drives the onboarding_reminder channel as the Dart side would and checks what reaches
 * Robolectric's NotificationManager. Each test builds its own DartSide. The reminder map is the
 * full argument set, and the refusal test varies it by dropping a key, by pre-creating the channel
 * muted, or by turning notifications off.
 */
package com.lorvavex.heatcouple

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class OnboardingReminderTest {
    private val dart = DartSide()
    private val notifications = dart.context.getSystemService(NotificationManager::class.java)
    private val reminder = mapOf(
        "title" to "Falta pouco",
        "body" to "Termine o cadastro",
        "deepLink" to "heatgame://onboarding",
        "channelName" to "Lembretes",
        "lifetimeMs" to 99_999_999L,
    )

    private fun call(method: String, arguments: Any? = null) =
        dart.call("com.heatgame.app/onboarding_reminder", method, arguments).value

    @Test fun showIsActiveAndEnd() {
        assertEquals(true, call("show", reminder))
        assertEquals(true, call("isActive"))
        val shown = notifications.activeNotifications.single().notification
        assertEquals("Falta pouco", shown.extras.getString(Notification.EXTRA_TITLE))
        // The requested lifetime of 99,999,999 ms is expected back as a timeout of 28,800,000 ms.
        assertEquals(28_800_000L, shown.timeoutAfter)
        assertEquals("Lembretes", notifications.getNotificationChannel("onboarding_reminder").name)

        assertEquals(null, call("end"))
        assertEquals(false, call("isActive"))
    }

    @Test fun showIsRefusedWithoutAnArgumentOrWhenNotificationsAreOff() {
        assertEquals(false, call("show", reminder - "deepLink"))

        // A channel with this id created beforehand at IMPORTANCE_NONE is expected to stop the
        // show, even with a full argument map.
        notifications.createNotificationChannel(NotificationChannel("onboarding_reminder", "Lembretes", NotificationManager.IMPORTANCE_NONE))
        assertEquals(false, call("show", reminder))

        // The channel is deleted again, so this refusal can only come from notifications being off
        // for the whole app.
        shadowOf(notifications).setNotificationsEnabled(false)
        notifications.deleteNotificationChannel("onboarding_reminder")
        assertEquals(false, call("show", reminder))
        assertEquals(false, call("isActive"))
    }
}

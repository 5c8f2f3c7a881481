/*
 * Tests the fire live-update notification. Pushes are sent as broadcasts to FireLiveUpdateReceiver
 * with a category, an event and a sent time. The test then reads the one active notification that
 * carries the receiver's tag. A start push shows it, an end push removes it and records the cancel
 * time, and a push sent before the last opposite change is ignored. The pure rules behind it are
 * checked through FireLiveUpdateLogic.
 */
package com.lorvavex.heatcouple

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FireLiveUpdateTest {
    private val dart = DartSide()
    private val notifications = dart.context.getSystemService(NotificationManager::class.java)
    private val now = System.currentTimeMillis()

    /**
     * Builds a push message. The category and event pick live-update handling, google.sent_time
     * orders the pushes, and each extra pair becomes a string extra.
     */
    private fun push(event: String, sentAt: Long, vararg data: Pair<String, String>) {
        val intent = Intent(dart.context, FireLiveUpdateReceiver::class.java)
            .putExtra("category", "fire_live_update")
            .putExtra("event", event)
            .putExtra("google.sent_time", sentAt)
        data.forEach { (key, value) -> intent.putExtra(key, value) }
        dart.context.sendBroadcast(intent)
        DartSide.waitUntil { true }
    }

    /**
     * endsAt is in seconds, ten minutes from now.
     */
    private fun start(sentAt: Long) = push("start", sentAt, "endsAt" to "${now / 1000 + 600}")

    private fun liveUpdate() = notifications.activeNotifications.singleOrNull { it.tag == FireLiveUpdateReceiver.TAG }

    /**
     * The time of the last recorded cancel, or 0 when none is stored.
     */
    private fun lastCancel() =
        dart.context.getSharedPreferences("fire_live_update", Context.MODE_PRIVATE).getLong("last_cancel_ms", 0)

    @Test fun startPushShowsTheLiveUpdateAndEndPushRemovesIt() {
        // A notification with id 7 is posted in the fire_alerts channel, and the start push is
        // expected to remove it.
        notifications.createNotificationChannel(NotificationChannel("fire_alerts", "Alerts", NotificationManager.IMPORTANCE_HIGH))
        notifications.notify(7, Notification.Builder(dart.context, "fire_alerts").setSmallIcon(R.drawable.ic_fire).build())

        // The name is trimmed and the streak becomes a day count. when is endsAt in milliseconds:
        // now / 1000 * 1000 + 600,000.
        push("start", now - 1_000, "endsAt" to "${now / 1000 + 600}", "userName" to " Ana ", "currentStreak" to "5")
        val shown = liveUpdate()!!.notification
        assertEquals("Ana acendeu o fogo", shown.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("5 dias seguidos", shown.extras.getString(Notification.EXTRA_TEXT))
        assertEquals(now / 1000 * 1000 + 600_000, shown.`when`)
        assertTrue(notifications.activeNotifications.none { it.id == 7 })

        push("end", now)
        assertNull(liveUpdate())
        // The end push stores its own sent time as the last cancel.
        assertEquals(now, lastCancel())
    }

    @Test fun stalePushesChangeNothing() {
        start(now - 5_000)
        // This end push is older than the start, so the notification stays.
        push("end", now - 6_000)
        assertTrue(liveUpdate() != null)

        push("end", now - 1_000)
        // The end at now - 1,000 set the last cancel, so a start sent at now - 2,000 is older and
        // is ignored.
        start(now - 2_000)
        assertNull(liveUpdate())
        // A push without a sent time is never stale.
        start(0)
        assertTrue(liveUpdate() != null)
    }

    @Test fun cancelFireLiveUpdateOnTheChannelCancelsAndRecords() {
        start(now - 1_000)
        dart.widget("cancelFireLiveUpdate")
        assertNull(liveUpdate())
        // A cancel over the channel has no push time, so it records the current clock, which is at
        // least now.
        assertTrue(lastCancel() >= now)
    }

    @Test fun showStateRules() {
        val data = mutableMapOf("category" to "fire_live_update", "event" to "start", "endsAt" to "100")
        // endsAt 100 seconds means an end at 100,000 ms, and a state exists only before that
        // instant.
        fun state(nowMs: Long) = FireLiveUpdateLogic.toShowState(data::get, nowMs, null, 0, 0)
        assertEquals(FireShowState.Show(100_000, null, null), state(99_999))
        assertNull(state(100_000))
        // At 86,400,001 ms before the end, more than a day out, there is no state either.
        assertNull(state(100_000 - 86_400_001))
        data["currentStreak"] = "0"
        data["userName"] = "  "
        // A zero streak and a blank name count as absent.
        assertEquals(FireShowState.Show(100_000, null, null), state(99_999))
        data["category"] = "other"
        // Any other category gives no state.
        assertNull(state(99_999))

        // With matching channels, the FCM-Notification tag counts as a reminder and the tag mine
        // does not.
        assertTrue(FireLiveUpdateLogic.isReminderNotification("fire_alerts", "FCM-Notification:1", "fire_alerts"))
        assertTrue(!FireLiveUpdateLogic.isReminderNotification("fire_alerts", "mine", "fire_alerts"))
    }
}

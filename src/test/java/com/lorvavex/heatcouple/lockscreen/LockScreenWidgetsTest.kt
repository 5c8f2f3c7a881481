/*
 * Checks the three lock-screen Glance widgets end to end. DartSide places one widget of each
 * receiver. The Dart side then sends updateWidgetData or clearWidgetCredentials on the widget
 * channel, and the tests read the composed texts back by widget id. The daily WorkManager job
 * lock_screen_daily_update is checked as enqueued, run on demand through the test driver, or
 * cancelled. Glance sessions are cancelled between steps so that a later update composes anew
 * rather than reusing a live session.
 */
package com.lorvavex.heatcouple.lockscreen

import android.view.View
import android.view.ViewGroup
import androidx.glance.session.SessionWorker
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.lorvavex.heatcouple.DartSide
import com.lorvavex.heatcouple.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LockScreenWidgetsTest {
    private val dart = DartSide()
    private val receivers = listOf(
        LockScreenDiasWidgetReceiver::class.java,
        LockScreenLoveWidgetReceiver::class.java,
        LockScreenJuntosWidgetReceiver::class.java,
    )
    // Glance keeps its sessions by widget id for the whole run: each test places new ones.
    private val ids = receivers.map { dart.place(it) }

    private fun shownTexts() = ids.map { id -> dart.widgetTexts(id) }

    @Test fun updateWidgetDataShowsTheDayCountOnEachWidget() {
        dart.widget("updateWidgetData", mapOf("lockScreen" to mapOf("days" to 1234)))
        // Composition happens asynchronously, hence the wait. The count 1234 is expected to be
        // shown with a grouping comma, as 1,234.
        DartSide.waitUntil { shownTexts().all { "1,234" in it } }
        assertTrue(shownTexts().all { "1,234" in it && "dias" in it })
        // Index 1 is the Love receiver's widget, whose texts are expected in the order title,
        // count, unit.
        assertEquals(listOf("Amor", "1,234", "dias"), shownTexts()[1])
        assertEquals(WorkInfo.State.ENQUEUED, dart.work("lock_screen_daily_update").single().state)

        clickable(dart.view(ids[0]))!!.performClick()
        assertEquals(MainActivity::class.java.name, shadowOf(dart.activity.application).nextStartedActivity.component!!.className)
    }

    /**
     * Depth-first search for the first view with a click listener: the view itself first, then
     * each child in order. Gives null when none has one.
     */
    private fun clickable(view: View): View? = if (view.hasOnClickListeners()) view
        else (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { clickable(group.getChildAt(it)) } }

    /**
     * Ends the widgets' Glance sessions, as their idle time-out does on a phone, so that the next
     * update composes anew.
     */
    private fun endSessions() {
        WorkManager.getInstance(dart.context).cancelAllWorkByTag(SessionWorker::class.java.name).result.get()
        DartSide.waitUntil { true }
    }

    private fun runDailyWorker() {
        endSessions()
        val work = dart.work("lock_screen_daily_update").single()
        // Marks the initial delay as met so the test driver runs the periodic work now instead of
        // waiting for its schedule.
        dart.driver.setInitialDelayMet(work.id)
        // Over once the next run is enqueued: while the worker runs, its next schedule reads
        // Long.MAX_VALUE, which already differs from the first one.
        DartSide.waitUntil { dart.work("lock_screen_daily_update").single().let { it.state == WorkInfo.State.ENQUEUED && it.nextScheduleTimeMillis != work.nextScheduleTimeMillis } }
    }

    @Test fun dailyWorkerRecountsFromTheStartDate() {
        // The start date is 10 × 86,400,000 + 43,200,000 ms back, which is ten and a half days.
        // The recount is therefore expected to give 10 whole days, replacing the 3 that was sent.
        val since = System.currentTimeMillis() - 10 * 86_400_000L - 43_200_000L
        dart.widget("updateWidgetData", mapOf("lockScreen" to mapOf("days" to 3, "togetherSinceMs" to since)))
        DartSide.waitUntil { shownTexts().all { "3" in it } }
        runDailyWorker()
        DartSide.waitUntil { shownTexts().all { "10" in it } }
        assertEquals(10, dart.prefs.getInt("heat_couple_widget_days", 0))
        assertTrue(shownTexts().all { "10" in it })
    }

    @Test fun dailyWorkerKeepsTheCountWithoutAStartDate() {
        dart.widget("updateWidgetData", mapOf("lockScreen" to mapOf("days" to 7)))
        runDailyWorker()
        assertEquals(7, dart.prefs.getInt("heat_couple_widget_days", 0))
    }

    @Test fun clearingCredentialsCancelsTheWorkerAndShowsZero() {
        dart.widget("updateWidgetData", mapOf("lockScreen" to mapOf("days" to 7)))
        DartSide.waitUntil { shownTexts().all { "7" in it } }
        // Sessions end before clearing so that the cleared state composes anew and shows 0.
        endSessions()
        dart.widget("clearWidgetCredentials")
        DartSide.waitUntil { shownTexts().all { "0" in it } }
        assertTrue(shownTexts().all { "0" in it })
        assertEquals(WorkInfo.State.CANCELLED, dart.work("lock_screen_daily_update").single().state)
    }
}

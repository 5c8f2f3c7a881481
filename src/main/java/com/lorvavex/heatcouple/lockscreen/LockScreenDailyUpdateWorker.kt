/*
 * Refreshes the three lock screen Glance widgets once a day. The worker first recomputes the
 * stored day count from a saved start timestamp, then requests a redraw of each widget.
 * scheduleDailyUpdate enqueues it as named periodic work due at the next local midnight and every
 * 24 hours after; cancelDailyUpdate removes work under that same name.
 */
package com.lorvavex.heatcouple.lockscreen

import android.content.Context
import androidx.glance.appwidget.updateAll
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ListenableWorker.Result
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import java.util.Calendar
import java.util.concurrent.TimeUnit
import lockscreen.LockScreenDiasWidget
import lockscreen.LockScreenJuntosWidget
import lockscreen.LockScreenLoveWidget

/**
 * Worker to update LockScreen Glance widgets daily at midnight
 */
class LockScreenDailyUpdateWorker(
    private val appContext: Context,
    workerParams: WorkerParameters
) : CoroutineWorker(appContext, workerParams) {

    override suspend fun doWork(): Result {
        // Recalcula os dias juntos a partir da data de início salva.
        val prefs = appContext.getSharedPreferences("heat_couple_widget", Context.MODE_PRIVATE)
        val togetherSinceMs = prefs.getLong("heat_couple_widget_together_since_ms", 0L)
        // Zero means no start date was saved; the old count then stays as it is, but the widgets
        // are still updated.
        if (togetherSinceMs > 0L) {
            // Integer division floors elapsed time to whole 24-hour periods; for example, 36 hours
            // elapsed gives 1.
            val days = ((System.currentTimeMillis() - togetherSinceMs) / 86_400_000L).toInt()
            prefs.edit().putInt("heat_couple_widget_days", days).apply()
        }

        // Update the LockScreen widgets
        LockScreenDiasWidget().updateAll(appContext)
        LockScreenLoveWidget().updateAll(appContext)
        LockScreenJuntosWidget().updateAll(appContext)

        return Result.success()
    }

    companion object {
        /**
         * Schedule daily updates at midnight
         */
        fun scheduleDailyUpdate(context: Context) {
            val now = Calendar.getInstance()
            // Adding a day before zeroing the time fields gives the next local midnight, so the
            // target is in the future even just after midnight.
            val midnight = Calendar.getInstance().apply {
                add(Calendar.DAY_OF_YEAR, 1)
                set(Calendar.HOUR_OF_DAY, 0)
                set(Calendar.MINUTE, 0)
                set(Calendar.SECOND, 0)
                set(Calendar.MILLISECOND, 0)
            }

            // For example, at 22:30 this is 5,400,000 ms.
            val initialDelay = midnight.timeInMillis - now.timeInMillis

            val request = PeriodicWorkRequestBuilder<LockScreenDailyUpdateWorker>(
                repeatInterval = 24,
                repeatIntervalTimeUnit = TimeUnit.HOURS
            )
                .setInitialDelay(initialDelay, TimeUnit.MILLISECONDS)
                .build()

            // UPDATE keeps a single job under this name and updates its request on a repeat call
            // instead of adding a second one.
            WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                "lock_screen_daily_update",
                ExistingPeriodicWorkPolicy.UPDATE,
                request
            )
        }

        /**
         * Cancel daily updates
         */
        fun cancelDailyUpdate(context: Context) {
            WorkManager.getInstance(context).cancelUniqueWork("lock_screen_daily_update")
        }
    }
}

/*
 * Redraws the missing-you widget from WorkManager, and when the hide_effect input is true it first
 * resets the stored saudade effect time to 0.
 */
package com.lorvavex.heatcouple

import android.content.Context

import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

import heat.widget.WidgetUpdater

class HeartsEffectWorker(
    context: Context,
    params: WorkerParameters,
) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result {
        val hide = inputData.getBoolean("hide_effect", false)
        val appContext = applicationContext
        // The reset happens before the redraw, and apply() changes the in-memory preferences at
        // once, so reads in this process see 0 right away.
        if (hide) {
            appContext
                .getSharedPreferences("heat_couple_widget", Context.MODE_PRIVATE)
                .edit()
                .putLong("heat_couple_saudade_effect_at", 0L)
                .apply()
        }
        WidgetUpdater.updateMissingYouWidget(appContext)
        return Result.success()
    }

    companion object
}

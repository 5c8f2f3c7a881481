/*
 * Lets WorkManager trigger a redraw of the missing-you widget.
 */
package com.lorvavex.heatcouple

import android.content.Context

import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

import heat.widget.WidgetUpdater

/**
 * 위젯을 다시 그리는 것 외에 별도 로직이 없는 워커다.
 */
class MissingYouCooldownWorker(
    context: Context,
    params: WorkerParameters,
) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result {
        WidgetUpdater.updateMissingYouWidget(applicationContext)
        // Success is returned whatever the redraw does, so WorkManager never retries this job.
        return Result.success()
    }

    companion object
}

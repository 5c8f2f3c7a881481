package com.lorvavex.heatcouple

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.workDataOf
import heat.widget.WidgetUpdater
import java.util.concurrent.TimeUnit

/// One-tap "Missing You" receiver for the widget's send button: enqueues a
/// SendMissingYouWorker (network required, exponential backoff, KEEP policy on
/// one per-account unique work name) for the stored account. When no auth token
/// is stored the app is opened instead; when sending is rate limited the widgets
/// are only refreshed.
class SendMissingYouReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        val appContext = context.applicationContext
        if (intent?.action != ACTION_SEND_MISSING_YOU) return

        val preferences = appContext.getSharedPreferences("heat_couple_widget", Context.MODE_PRIVATE)
        val token = preferences.getString("heat_couple_widget_auth_token", null)
        // Stays empty when no user id is stored, and the work is still enqueued under that empty
        // id.
        val accountId = preferences.getString("heat_couple_widget_user_id", null).orEmpty()

        // Without a token the send cannot be authorised, so the user is sent into the app instead.
        if (token.isNullOrEmpty()) {
            fallBackToApp(appContext)
            return
        }
        // A rate-limited tap only redraws the widgets, with no request queued.
        if (WidgetUpdater.isRateLimited(preferences)) {
            WidgetUpdater.updateAllWidgets(appContext)
            return
        }

        val workManager = WorkManager.getInstance(appContext)
        val request = OneTimeWorkRequestBuilder<SendMissingYouWorker>()
            .setInputData(workDataOf("account_id" to accountId))
            .setConstraints(
                Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .build(),
            )
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 10_000L, TimeUnit.MILLISECONDS)
            .build()
        // KEEP drops a repeat tap while this account's send is still pending or running.
        workManager.enqueueUniqueWork(
            SendMissingYouWorker.uniqueWorkName(accountId),
            ExistingWorkPolicy.KEEP,
            request,
        )
    }

    private fun fallBackToApp(context: Context) {
        // Refreshed before launching, so the widgets update even if startActivity throws.
        WidgetUpdater.updateAllWidgets(context)
        try {
            val launchIntent = Intent(Intent.ACTION_VIEW, Uri.parse("heatgame://widget/send-saudade")).apply {
                // setPackage keeps the deep link inside this app; NEW_TASK is required when
                // starting from a receiver context.
                setPackage(context.packageName)
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            }
            context.startActivity(launchIntent)
        } catch (e: Exception) {
            // The app could not be opened; the widgets were already refreshed.
        }
    }

    companion object {
        const val ACTION_SEND_MISSING_YOU = "com.lorvavex.heatcouple.SEND_SAUDADE"
        private const val TAG = "SendMissingYou"
    }
}

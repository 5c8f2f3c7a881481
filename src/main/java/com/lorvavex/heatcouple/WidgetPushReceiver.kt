/*
 * Turns a widget reload push into a network-bound MissingYouStatusRefreshWorker run for the stored
 * user. Payloads with other actions, and devices with no stored user, are ignored. The work is
 * queued under one fixed unique name with REPLACE, so a burst of pushes leaves only the latest
 * request pending.
 */
package com.lorvavex.heatcouple

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.workDataOf

/**
 * Agenda a atualização do status do widget ao receber um push de recarga.
 * Payload: action (ou type) = "reload_saudade_widget" | "reload_fire_widget"
 */
class WidgetPushReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent?) {
        if (intent == null) return
        if (!isWidgetReloadPayload(intent)) return

        val ctx = context.applicationContext
        val prefs = ctx.getSharedPreferences("heat_couple_widget", Context.MODE_PRIVATE)
        val userId = prefs.getString("heat_couple_widget_user_id", null)
        // With no stored user there is no account to refresh, so nothing is queued.
        if (userId.isNullOrEmpty()) return

        // The user id read here is passed as "account_id". The CONNECTED constraint holds the run
        // until a network is available.
        val workRequest = OneTimeWorkRequestBuilder<MissingYouStatusRefreshWorker>()
            .setInputData(workDataOf("account_id" to userId))
            .setConstraints(
                Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .build()
            )
            .build()

        WorkManager.getInstance(ctx).enqueueUniqueWork(
            WORK_NAME,
            ExistingWorkPolicy.REPLACE,
            workRequest
        )
    }

    private fun isWidgetReloadPayload(intent: Intent): Boolean {
        // "type" is read only when "action" is absent. For example, action "x" with type
        // "reload_fire_widget" is rejected.
        val action = intent.getStringExtra("action") ?: intent.getStringExtra("type")
        return action in RELOAD_ACTIONS
    }

    companion object {
        private val RELOAD_ACTIONS = setOf("reload_saudade_widget", "reload_fire_widget")

        const val WORK_NAME = "missing_you_status_refresh"
    }
}

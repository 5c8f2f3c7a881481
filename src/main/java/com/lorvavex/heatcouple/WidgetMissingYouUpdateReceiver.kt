/*
 * Handles the update-effect broadcast by redrawing all widgets. When the hide extra is true, it
 * first zeroes the "heat_couple_saudade_effect_at" timestamp that SendMissingYouWorker writes,
 * which ends the effect. Null intents and any other action are ignored.
 */
package com.lorvavex.heatcouple

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import heat.widget.WidgetUpdater

class WidgetMissingYouUpdateReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent?) {
        if (intent == null || intent.action != ACTION_UPDATE_MISSING_YOU_EFFECT) return

        val ctx = context.applicationContext
        val hideEffect = intent.getBooleanExtra(EXTRA_HIDE_EFFECT, false)

        if (hideEffect) {
            ctx.getSharedPreferences("heat_couple_widget", Context.MODE_PRIVATE)
                .edit()
                .putLong("heat_couple_saudade_effect_at", 0L)
                .apply()
        }

        WidgetUpdater.updateAllWidgets(ctx)
    }

    companion object {
        const val ACTION_UPDATE_MISSING_YOU_EFFECT = "com.lorvavex.heatcouple.UPDATE_SAUDADE_EFFECT"
        const val EXTRA_HIDE_EFFECT = "hide_effect"
    }
}

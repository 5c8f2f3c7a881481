/*
 * Sets and clears one wake-up alarm whose PendingIntent sends an explicit widget update broadcast
 * to the fire widget provider. scheduleAlarm and cancelAlarm both build that PendingIntent through
 * createUpdatePendingIntent with request code 9350, so a new schedule replaces the earlier alarm
 * and cancel finds it. The exact alarm is used only when the system allows it; otherwise an
 * inexact alarm that can still fire in idle is set.
 */
package heat.widget

import android.app.AlarmManager
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Build
import com.lorvavex.heatcouple.CoupleWidgetFireProvider

/**
 * Schedula um alarm (exato quando permitido) que dispara o update do widget
 * no horário dado.
 *
 * Usa PendingIntent.getBroadcast com APPWIDGET_UPDATE explícito para
 * o CoupleWidgetFireProvider.
 */
object WidgetAlarmScheduler {

    fun scheduleAlarm(context: Context, timeMs: Long) {
        // The application context is used so the PendingIntent does not hold on to a short-lived
        // context.
        val appContext = context.applicationContext
        val alarmManager =
            appContext.getSystemService(AlarmManager::class.java) ?: return
        val pendingIntent = createUpdatePendingIntent(appContext)

        try {
            // From Android S, exact alarms need permission; without it the inexact idle-allowed
            // alarm is used and the method returns.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
                !alarmManager.canScheduleExactAlarms()
            ) {
                @Suppress("DEPRECATION")
                alarmManager.setAndAllowWhileIdle(
                    AlarmManager.RTC_WAKEUP,
                    timeMs,
                    pendingIntent
                )
                return
            }

            alarmManager.setExactAndAllowWhileIdle(
                AlarmManager.RTC_WAKEUP,
                timeMs,
                pendingIntent
            )
        } catch (_: SecurityException) {
            // If setting the exact alarm still throws SecurityException, the same time falls back
            // to the inexact alarm.
            @Suppress("DEPRECATION")
            alarmManager.setAndAllowWhileIdle(
                AlarmManager.RTC_WAKEUP,
                timeMs,
                pendingIntent
            )
        }
    }

    fun cancelAlarm(context: Context) {
        val appContext = context.applicationContext
        val alarmManager =
            appContext.getSystemService(AlarmManager::class.java) ?: return
        // cancel matches on an equal PendingIntent, so it needs the same request code and intent
        // as scheduleAlarm.
        alarmManager.cancel(createUpdatePendingIntent(appContext))
    }

    fun createUpdatePendingIntent(context: Context): PendingIntent {
        val component = ComponentName(context, CoupleWidgetFireProvider::class.java)
        // The widget ids are read when the intent is built, so the broadcast targets the instances
        // placed at scheduling time; FLAG_UPDATE_CURRENT refreshes those extras on an existing
        // PendingIntent.
        val intent = Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).apply {
            this.component = component
            putExtra(
                AppWidgetManager.EXTRA_APPWIDGET_IDS,
                AppWidgetManager.getInstance(context).getAppWidgetIds(component)
            )
        }
        return PendingIntent.getBroadcast(
            context,
            9350,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }
}

package com.lorvavex.heatcouple

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle

/**
 * Shows and cancels the ongoing fire live-update notification.
 *
 * The decision logic lives in [FireLiveUpdateLogic]; this class does the
 * NotificationManager work.
 */
class FireLiveUpdateReceiver : BroadcastReceiver() {
    override fun onReceive(
        context: Context,
        intent: Intent?,
    ) {
        if (intent == null) return
        val appContext = context.applicationContext
        val extras: (String) -> String? = { key -> intent.getStringExtra(key) }
        val now = System.currentTimeMillis()
        val rawSentTime = intent.getLongExtra(EXTRA_SENT_TIME, 0L)
        // A missing or zero sent time becomes null rather than 0 for the decision logic.
        val effectiveSentTime = rawSentTime.takeIf { it > 0L }
        val prefs = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // A null state means the push is ignored and the notification is left untouched.
        val showState =
            FireLiveUpdateLogic.toShowState(
                data = extras,
                nowMs = now,
                eventWallclockMs = effectiveSentTime,
                lastCancelMs = prefs.getLong(KEY_LAST_CANCEL, 0L),
                lastStartMs = prefs.getLong(KEY_LAST_START, 0L),
            ) ?: return

        when (showState) {
            FireShowState.Ended -> {
                // Only an end-of-fire push records the cancel time; the notification is cancelled either way.
                if (FireLiveUpdateLogic.isFireLiveUpdateEnd(extras)) {
                    recordCancelTime(appContext, FireLiveUpdateLogic.valueOrDefault(effectiveSentTime, now))
                }
                cancelNotification(appContext)
            }
            is FireShowState.Show -> {
                show(appContext, showState, effectiveSentTime)
            }
        }
    }

    /**
     * Returns without posting when notifications are off or the channel is blocked. The last-start
     * time is stored only after notify(), and only when the push carried a sent time.
     */
    private fun show(
        ctx: Context,
        update: FireShowState.Show,
        sentTime: Long?,
    ) {
        val nm = ctx.getSystemService(NotificationManager::class.java) ?: return
        if (!nm.areNotificationsEnabled()) return
        // Must run before isChannelBlocked, because an unknown channel reads as null. Re-creating
        // the channel does not override importance the user changed.
        ensureChannel(ctx, nm)
        // User may have individually disabled this channel in system Settings even when notifications
        // are enabled. Bail out before notify() in that case.
        if (isChannelBlocked(nm)) return
        // The live update replaces any fire reminder still in the tray.
        cancelReminder(nm)
        nm.notify(TAG, ID, build(ctx, update))
        if (sentTime != null) {
            ctx
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .edit()
                .putLong(KEY_LAST_START, sentTime)
                .apply()
        }
    }

    /**
     * Remove the fire reminder that may still be in the tray: every active notification
     * that [FireLiveUpdateLogic.isReminderNotification] matches against "fire_alerts" is cancelled.
     */
    private fun cancelReminder(nm: NotificationManager) {
        // Notification.channelId exists only from API 26.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        try {
            val targets =
                nm.activeNotifications
                    .filter { active ->
                        FireLiveUpdateLogic.isReminderNotification(
                            channelId = active.notification.channelId,
                            tag = active.tag,
                            reminderChannelId = REMINDER_CHANNEL_ID,
                        )
                    }
            for (sbn in targets) {
                // Each match is cancelled by its own tag and id, so notifications under other tags
                // are untouched.
                nm.cancel(sbn.tag, sbn.id)
            }
        } catch (e: RuntimeException) {
            // Best effort: if this fails the reminder just stays.
        }
    }

    private fun ensureChannel(
        ctx: Context,
        nm: NotificationManager,
    ) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        nm.createNotificationChannel(
            NotificationChannel(
                CHANNEL_ID,
                ctx.getString(R.string.fire_live_channel_name),
                NotificationManager.IMPORTANCE_HIGH,
            ),
        )
    }

    /**
     * True when the user disabled notifications for the fire live-update channel in system Settings.
     * Pre-O devices have no per-channel state, so this always returns false there.
     */
    private fun isChannelBlocked(nm: NotificationManager): Boolean {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return false
        // A missing channel yields null and counts as not blocked.
        return nm.getNotificationChannel(CHANNEL_ID)?.importance == NotificationManager.IMPORTANCE_NONE
    }

    private fun build(
        ctx: Context,
        update: FireShowState.Show,
    ): Notification {
        val builder =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Notification.Builder(ctx, CHANNEL_ID)
            } else {
                // Before O there is no channel importance, so priority carries the heads-up level.
                @Suppress("DEPRECATION")
                Notification.Builder(ctx).setPriority(Notification.PRIORITY_HIGH)
            }
        val title =
            if (update.userName != null) {
                ctx.getString(R.string.fire_live_title_named, update.userName)
            } else {
                ctx.getString(R.string.fire_live_title)
            }
        builder
            .setSmallIcon(R.drawable.ic_fire)
            .setColor(ctx.getColor(R.color.fire_accent))
            .setContentTitle(title)
            .apply {
                update.currentStreak?.let { streak ->
                    setContentText(ctx.getString(R.string.fire_live_streak, streak))
                }
            }.setWhen(update.endsAtMs)
            .setShowWhen(true)
            .setUsesChronometer(true)
            .setChronometerCountDown(true)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setAutoCancel(true)
            // Show the full notification on the lock screen.
            .setVisibility(Notification.VISIBILITY_PUBLIC)
            .setContentIntent(openHome(ctx))
            .addExtras(
                Bundle().apply {
                    putBoolean(EXTRA_REQUEST_PROMOTED_ONGOING, true)
                },
            )
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Removes the notification at the end time. An end 10 minutes ahead gives 600000 ms.
            builder.setTimeoutAfter(update.endsAtMs - System.currentTimeMillis())
        }
        return builder.build()
    }

    private fun openHome(ctx: Context): PendingIntent {
        val deepLinkIntent =
            Intent(Intent.ACTION_VIEW, Uri.parse(HOME_DEEP_LINK)).apply {
                // Limiting the deep link to this package stops other apps from resolving it.
                `package` = ctx.packageName
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            }
        val flags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        return PendingIntent.getActivity(ctx, REQUEST_CODE_OPEN_HOME, deepLinkIntent, flags)
    }

    companion object {
        /**
         * notify() and every cancel() must use this same TAG and ID pair to reach the same
         * notification.
         */
        const val ID = 9352
        const val CHANNEL_ID = "fire_live_update"
        const val TAG = "fire_live_update"

        // Timestamps of the last recorded cancel and the last shown update, fed to the decision logic.
        private const val PREFS_NAME = "fire_live_update"
        private const val KEY_LAST_CANCEL = "last_cancel_ms"
        private const val KEY_LAST_START = "last_start_ms"

        // Extra that requests promotion of the ongoing notification (Live Update).
        private const val EXTRA_REQUEST_PROMOTED_ONGOING = "android.requestPromotedOngoing"

        // Sent time of the incoming push message.
        private const val EXTRA_SENT_TIME = "google.sent_time"

        private const val REQUEST_CODE_OPEN_HOME = 9353
        private const val HOME_DEEP_LINK = "heatgame://main"

        // Channel of the fire reminders cancelled when the live update is shown.
        private const val REMINDER_CHANNEL_ID = "fire_alerts"

        /**
         * Cancel primitive — only cancels the TAG notification. It does NOT record cancel-time
         * (callers like [cancelAndRecord] do).
         */
        private fun cancelNotification(context: Context) {
            context.getSystemService(NotificationManager::class.java)?.cancel(TAG, ID)
        }

        /**
         * Records cancel-time + cancels the notification in a single call.
         */
        fun cancelAndRecord(ctx: Context) {
            // The cancel time is stored before cancelling, so the record exists even if cancelling
            // fails.
            recordCancelTime(ctx, System.currentTimeMillis())
            cancelNotification(ctx)
        }

        /** Monotonic updates only — older timestamps never overwrite a newer cancel record. */
        private fun recordCancelTime(
            context: Context,
            timeMs: Long,
        ) {
            val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            // An equal or older time is ignored. With 2000 stored, a call with 1500 keeps 2000.
            if (timeMs <= prefs.getLong(KEY_LAST_CANCEL, 0L)) return
            prefs.edit().putLong(KEY_LAST_CANCEL, timeMs).apply()
        }
    }
}

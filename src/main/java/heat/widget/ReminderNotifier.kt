/*
 * Shows, detects and cancels a single ongoing reminder notification, always posted under the tag
 * "onboarding_reminder" with id 9360, so each call to showReminder replaces the previous one.
 * showReminder is the entry point: it checks that notifications are allowed, (re)creates the
 * channel, then builds and posts the notification. The tapped notification opens the given deep
 * link inside this app through a PendingIntent. isReminderShowing and cancelReminder rely on the
 * same tag and id pair, so changing one of them means changing all three places.
 */
package heat.widget

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle

object ReminderNotifier {

    /**
     * Below Android O there are no channels, so nothing can be blocked there. A channel that does
     * not exist yields null, which never equals IMPORTANCE_NONE, so it counts as not blocked.
     */
    fun isChannelBlocked(manager: NotificationManager): Boolean {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return false
        val channel = manager.getNotificationChannel("onboarding_reminder")
        return channel?.importance == NotificationManager.IMPORTANCE_NONE
    }

    fun ensureChannel(manager: NotificationManager, channelName: String) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        // Recria o canal a cada chamada para aplicar o nome recebido.
        val channel = NotificationChannel(
            "onboarding_reminder",
            channelName,
            NotificationManager.IMPORTANCE_LOW,
        )
        manager.createNotificationChannel(channel)
    }

    fun isReminderShowing(ctx: Context): Boolean {
        val manager = ctx.getSystemService(NotificationManager::class.java) ?: return false
        // Reading activeNotifications can throw from the system service; any RuntimeException is
        // reported as "not showing" rather than passed to the caller.
        return try {
            manager.activeNotifications.any {
                it.tag == "onboarding_reminder" &&
                    it.id == 9360
            }
        } catch (_: RuntimeException) {
            false
        }
    }

    fun createContentIntent(context: Context, deepLink: String): PendingIntent {
        // setPackage limits resolution to this app's own activities, so the deep link cannot open
        // another app. Request code 9361 and the intent identify the PendingIntent;
        // FLAG_UPDATE_CURRENT refreshes a matching one and FLAG_IMMUTABLE stops receivers from
        // changing it.
        val uri = Uri.parse(deepLink)
        val intent = Intent(Intent.ACTION_VIEW, uri).apply {
            setPackage(context.packageName)
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        }
        return PendingIntent.getActivity(
            context,
            9361,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
    }

    fun buildNotification(
        context: Context,
        title: String,
        body: String,
        deepLink: String,
        timeoutMs: Long,
    ): Notification {
        // The channel id is only passed on O and above; older versions use the deprecated
        // constructor with no channel.
        val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Notification.Builder(context, "onboarding_reminder")
        } else {
            @Suppress("DEPRECATION")
            Notification.Builder(context)
        }

        // setOngoing keeps the user from swiping it away, and setOnlyAlertOnce keeps a repost with
        // the same tag and id from alerting again.
        builder
            .setSmallIcon(R.drawable.notification_icon)
            .setColor(context.getColor(R.color.notification_accent))
            .setContentTitle(title)
            .setContentText(body)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setVisibility(Notification.VISIBILITY_PUBLIC)
            .setContentIntent(createContentIntent(context, deepLink))
            .addExtras(
                Bundle().apply {
                    putBoolean("android.requestPromotedOngoing", true)
                },
            )

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The timeout is clamped to 1..28800000 ms, e.g. 0 becomes 1 and 999999999 becomes
            // 28800000.
            builder.setTimeoutAfter(
                timeoutMs.coerceIn(1L, 28800000L),
            )
        }

        return builder.build()
    }

    fun showReminder(
        ctx: Context,
        title: String,
        body: String,
        deepLink: String,
        channelName: String,
        timeoutMs: Long?,
    ): Boolean {
        // Returns false without posting when the service is missing, the app's notifications are
        // off, or the user set the channel to none.
        val manager = ctx.getSystemService(NotificationManager::class.java) ?: return false
        if (!manager.areNotificationsEnabled()) return false
        // The channel is ensured before the blocked check so the check reads the channel that was
        // just created or updated.
        ensureChannel(manager, channelName)
        if (isChannelBlocked(manager)) return false

        manager.notify(
            "onboarding_reminder",
            9360,
            buildNotification(
                ctx,
                title,
                body,
                deepLink,
                timeoutMs ?: 28800000L,
            ),
        )
        return true
    }

    /**
     * Does nothing when the notification service is unavailable.
     */
    fun cancelReminder(ctx: Context) {
        ctx.getSystemService(NotificationManager::class.java)?.cancel(
            "onboarding_reminder",
            9360,
        )
    }
}

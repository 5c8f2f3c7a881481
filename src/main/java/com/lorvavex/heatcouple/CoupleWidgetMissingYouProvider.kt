/*
 * Renders the couple "missing you" widget from the heat_couple_widget preferences and avatar
 * images in filesDir/widget_avatars. updateWidget shows percentages and circle-cropped avatars
 * once any data exists; otherwise it shows a coming-soon view that opens the app. After a send, a
 * stored timestamp selects one frame of a 2.4 s effect, based on the time elapsed at render. The
 * send button broadcasts to SendMissingYouReceiver when a token exists and the session is valid,
 * and deep-links into the app otherwise.
 */
package com.lorvavex.heatcouple

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import android.view.View
import android.widget.RemoteViews
import widget.R
import heat.widget.WidgetUpdater
import java.io.File

class CoupleWidgetMissingYouProvider : AppWidgetProvider() {
    companion object {
        private const val TAG = "CoupleWidgetMissingYou"

        /** Janela total de animação após enviar uma saudade. */
        private const val EFFECT_DURATION_MS = 2_400L
        /**
         * 8 frames over 2_400 ms gives 300 ms per frame; FRAME_INTERVAL_MS must stay
         * EFFECT_DURATION_MS / FRAME_COUNT for the last frame to be reached.
         */
        private const val FRAME_COUNT = 8
        private const val FRAME_INTERVAL_MS = 300 // 2400 / 8 frames
    }

    private fun updateWidget(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int,
    ) {
        val appContext = context.applicationContext
        val prefs = appContext.getSharedPreferences("heat_couple_widget", Context.MODE_PRIVATE)
        val myPercent = prefs.getInt("heat_couple_saudade_my_percent", 0)
        val partnerPercent = prefs.getInt("heat_couple_saudade_partner_percent", 0)
        // A value of 0 means no send has been recorded and disables the effect.
        val effectAt = prefs.getLong("heat_couple_saudade_effect_at", 0L)

        val avatarsDir = File(appContext.filesDir, "widget_avatars")
        // Either a positive percentage or an existing avatar file counts as data; both percentages
        // at 0 with neither file present shows the coming-soon view.
        val hasAvatars = myPercent > 0 || partnerPercent > 0 ||
            File(avatarsDir, "my.png").exists() || File(avatarsDir, "partner.png").exists()

        val views = RemoteViews(appContext.packageName, R.layout.widget_missing_you)
        // The loading view is hidden on every render.
        views.setViewVisibility(R.id.widget_loading, View.GONE)

        // Animação one-shot após envio
        val elapsed = System.currentTimeMillis() - effectAt
        // Each render shows one frame chosen at that moment: 1_000 ms after the send gives frame 3
        // (1000 / 300), and 2_399 ms gives frame 7.
        if (effectAt > 0L && elapsed < EFFECT_DURATION_MS) {
            views.setViewVisibility(R.id.widget_send_effect, View.VISIBLE)
            // coerceIn clamps to 0..7; a negative elapsed, from an effect time later than the
            // current clock, lands on frame 0.
            val frame = (elapsed / FRAME_INTERVAL_MS).toInt().coerceIn(0, FRAME_COUNT - 1)
            views.setInt(R.id.widget_send_effect_frames, "setDisplayedChild", frame)
        } else {
            views.setViewVisibility(R.id.widget_send_effect, View.GONE)
        }

        if (hasAvatars) {
            views.setViewVisibility(R.id.widget_content, View.VISIBLE)
            views.setViewVisibility(R.id.widget_coming_soon, View.GONE)

            views.setTextViewText(R.id.widget_my_percent, "$myPercent%")
            views.setTextViewText(R.id.widget_partner_percent, "$partnerPercent%")

            // Avatar bitmaps — decoded from internal storage
            val density = appContext.resources.displayMetrics.density
            // The 64 dp avatar and 2 dp ring converted to px, e.g. 192 px and 6 px at density 3.0.
            val avatarSizePx = (64 * density).toInt()
            val ringStrokePx = (2 * density).toInt()
            val ringColor = appContext.getColor(R.color.widget_portal_border)

            // When loadBitmap returns null, that avatar view keeps whatever the layout defines.
            WidgetUpdater.loadBitmap(File(avatarsDir, "my.png"))?.let {
                views.setImageViewBitmap(
                    R.id.widget_my_avatar,
                    WidgetUpdater.circleCrop(it, avatarSizePx, ringStrokePx, ringColor),
                )
            }
            WidgetUpdater.loadBitmap(File(avatarsDir, "partner.png"))?.let {
                views.setImageViewBitmap(
                    R.id.widget_partner_avatar,
                    WidgetUpdater.circleCrop(it, avatarSizePx, ringStrokePx, ringColor),
                )
            }

            // State-aware button label + intent
            val isRateLimited = WidgetUpdater.isRateLimited(prefs)
            val isSessionExpired = prefs.getBoolean("heat_couple_widget_session_expired", false)
            val authToken = prefs.getString("heat_couple_widget_auth_token", null)

            views.setTextViewText(
                R.id.widget_send_button,
                appContext.getString(
                    if (isRateLimited) R.string.widget_btn_waiting
                    else R.string.widget_btn_send,
                ),
            )

            val sendFlags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE

            // With no token or an expired session, the tap opens the app through the send-saudade
            // deep link instead of broadcasting a send.
            val sendPendingIntent =
                if (isSessionExpired || authToken.isNullOrEmpty()) {
                    val deepLinkIntent =
                        Intent(Intent.ACTION_VIEW).apply {
                            data = Uri.parse("heatgame://widget/send-saudade")
                            setPackage(appContext.packageName)
                            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        }
                    PendingIntent.getActivity(context, 0, deepLinkIntent, sendFlags)
                } else {
                    val sendIntent =
                        Intent(context, SendMissingYouReceiver::class.java).apply {
                            action = SendMissingYouReceiver.ACTION_SEND_MISSING_YOU
                        }
                    // Both branches use request code 0, but an activity PendingIntent and a
                    // broadcast PendingIntent are distinct, so they do not overwrite each other.
                    PendingIntent.getBroadcast(context, 0, sendIntent, sendFlags)
                }
            views.setOnClickPendingIntent(R.id.widget_send_button, sendPendingIntent)
        } else {
            views.setViewVisibility(R.id.widget_content, View.GONE)
            views.setViewVisibility(R.id.widget_coming_soon, View.VISIBLE)

            val launchIntent =
                appContext.packageManager.getLaunchIntentForPackage(appContext.packageName)
            // Without a launch intent, the coming-soon view gets no tap action.
            if (launchIntent != null) {
                val pendingIntent =
                    PendingIntent.getActivity(
                        context,
                        0,
                        launchIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
                    )
                views.setOnClickPendingIntent(R.id.widget_coming_soon, pendingIntent)
            }
        }

        // Pushes the full view tree, replacing whatever this widget showed before.
        appWidgetManager.updateAppWidget(appWidgetId, views)
    }

    override fun onUpdate(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetIds: IntArray,
    ) {
        // A failure for one id is logged and the loop continues with the remaining ids.
        for (appWidgetId in appWidgetIds) {
            try {
                updateWidget(context, appWidgetManager, appWidgetId)
            } catch (e: Exception) {
                Log.w(TAG, "Widget $appWidgetId not updated", e)
            }
        }
    }
}

/*
 * Renders a home-screen photo widget from a PNG in the app's files directory, with all decoding
 * done on a background thread. onUpdate keeps the broadcast alive with goAsync, copies the widget
 * ids and passes them to a shared single-thread executor. For each id, updateWidget gets a pixel
 * size from targetSizePx, downsamples the file with decodeForWidget, and pushes RemoteViews that
 * show either the photo or a placeholder. Both the photo and the placeholder open the same deep
 * link when tapped. The pending result is finished once, either after the loop or when the task
 * cannot be submitted.
 */
package com.lorvavex.heatcouple

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Log
import android.view.View
import android.widget.RemoteViews

import heat.widget.WidgetIds
import heat.widget.WidgetLayouts

import java.io.File
import java.util.concurrent.Executors

class CoupleWidgetPhotoProvider : AppWidgetProvider() {
    /**
     * The first pass reads only the image size, then picks the largest power-of-two sample that
     * keeps both sides at or above the request; for a 4000x3000 image and a 900x700 target, a
     * sample of 8 would give 500x375, so the result is 4 (1000x750).
     */
    private fun decodeForWidget(file: File, reqW: Int, reqH: Int): Bitmap? {
        val bounds =
            BitmapFactory.Options().apply {
                inJustDecodeBounds = true
            }
        BitmapFactory.decodeFile(file.absolutePath, bounds)
        // A file that is not a decodable image leaves the bounds non-positive, so it yields null
        // just like an out-of-memory decode.
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null

        var sample = 1
        // A zero or negative target keeps the sample at 1, which decodes at full resolution.
        if (reqW > 0 && reqH > 0) {
            while (bounds.outWidth / (sample * 2) >= reqW &&
                bounds.outHeight / (sample * 2) >= reqH
            ) {
                sample *= 2
            }
        }

        val opts = BitmapFactory.Options().apply { inSampleSize = sample }
        return try {
            BitmapFactory.decodeFile(file.absolutePath, opts)
        } catch (e: OutOfMemoryError) {
            null
        }
    }

    /**
     * The widget's maximum size is stored in dp and multiplied by the display density, so 250dp at
     * density 3.0 becomes 750px; if either side is zero or missing, the provider's minimum size is
     * used instead.
     */
    private fun targetSizePx(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int,
    ): Pair<Int, Int> {
        val options = appWidgetManager.getAppWidgetOptions(appWidgetId)
        val density = context.resources.displayMetrics.density
        var widthPx = ((options?.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, 0) ?: 0) * density).toInt()
        var heightPx = ((options?.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 0) ?: 0) * density).toInt()
        if (widthPx <= 0 || heightPx <= 0) {
            val provider = appWidgetManager.getAppWidgetInfo(appWidgetId)
            widthPx = provider?.minWidth ?: 0
            heightPx = provider?.minHeight ?: 0
        }
        return widthPx to heightPx
    }

    private fun updateWidget(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int,
    ) {
        val ctx = context.applicationContext
        val file = File(ctx.filesDir, "widget_photo.png")
        // Decode close to the widget's actual size so the photo stays sharp.
        val (targetWidth, targetHeight) = targetSizePx(ctx, appWidgetManager, appWidgetId)
        val bitmap = if (file.exists()) decodeForWidget(file, targetWidth, targetHeight) else null
        val views = RemoteViews(ctx.packageName, WidgetLayouts.photoWidget)
        // The hidden view stays gone in every case, and the placeholder is hidden here and shown
        // again only in the no-bitmap branch.
        views.setViewVisibility(WidgetIds.hiddenView, View.GONE)
        views.setViewVisibility(WidgetIds.placeholderView, View.GONE)

        // Request code 0 with FLAG_UPDATE_CURRENT gives every widget instance the same
        // PendingIntent.
        val openPendingIntent =
            PendingIntent.getActivity(
                context,
                0,
                Intent(Intent.ACTION_VIEW).apply {
                    data = Uri.parse("heatgame://widget/photo")
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
                },
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )

        if (bitmap != null) {
            views.setViewVisibility(WidgetIds.photoView, View.VISIBLE)
            views.setViewVisibility(WidgetIds.placeholderView, View.GONE)
            views.setImageViewBitmap(WidgetIds.photoView, bitmap)
            views.setOnClickPendingIntent(WidgetIds.photoView, openPendingIntent)
        } else {
            views.setViewVisibility(WidgetIds.photoView, View.GONE)
            views.setViewVisibility(WidgetIds.placeholderView, View.VISIBLE)
            views.setOnClickPendingIntent(WidgetIds.placeholderView, openPendingIntent)
        }

        appWidgetManager.updateAppWidget(appWidgetId, views)
    }

    override fun onUpdate(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetIds: IntArray,
    ) {
        val pendingResult = goAsync()
        val context = context.applicationContext
        // The copy is read on the executor thread after onUpdate has returned.
        val appWidgetIds = appWidgetIds.copyOf()
        try {
            executor.execute {
                try {
                    for (appWidgetId in appWidgetIds) {
                        try {
                            updateWidget(context, appWidgetManager, appWidgetId)
                        } catch (e: Exception) {
                            // Skip the failing widget and keep updating the others.
                            Log.w(TAG, "Widget $appWidgetId not updated", e)
                        }
                    }
                } finally {
                    pendingResult.finish()
                }
            }
        } catch (e: Exception) {
            // If submission throws, the result is finished here so the broadcast is not left open.
            pendingResult.finish()
        }
    }

    companion object {
        private const val TAG = "CoupleWidgetPhoto"
        /**
         * One executor shared by the class runs updates one at a time across all onUpdate calls,
         * so large decodes never overlap.
         */
        private val executor = Executors.newSingleThreadExecutor()
    }
}

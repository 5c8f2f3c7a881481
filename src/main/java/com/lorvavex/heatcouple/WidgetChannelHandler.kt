/*
 * Handles widget calls from the Flutter method channel by storing values in the
 * "heat_couple_widget" preferences or in app files, then asking WidgetUpdater to redraw. Quick
 * preference writes run on the calling thread. Photo decoding, credential saves, clearing, avatar
 * downloads and data refresh run on one single-thread executor, so they execute one at a time in
 * submission order. Work on that executor replies to Flutter and redraws widgets by posting back
 * to the main looper through mainHandler.
 */
package com.lorvavex.heatcouple

import android.content.Context
import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper
import android.util.Base64

import androidx.core.content.edit

import com.lorvavex.heatcouple.lockscreen.LockScreenDailyUpdateWorker

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

import kotlinx.coroutines.runBlocking

import heat.widget.WidgetAlarmScheduler
import heat.widget.WidgetUpdater

/**
 * Canal do widget: sincroniza dados (lockscreen, saudade, fogo), dispara atualizações de widget
 * e persiste foto/credenciais em SharedPreferences.
 */
class WidgetChannelHandler(
    private val context: Context
) : MethodChannel.MethodCallHandler {

    /**
     * clearCredentials wipes this whole file, which also drops the widget type, lock-screen,
     * saudade and fire values.
     */
    private val prefs: SharedPreferences =
        context.getSharedPreferences(
            "heat_couple_widget",
            Context.MODE_PRIVATE
        )

    private val filesDir: File = context.filesDir
    /**
     * Holds my.png and partner.png, which are written by downloadToFile and deleted as a whole on
     * clear.
     */
    private val avatarsDir: File = File(filesDir, "widget_avatars")
    private val photoFile: File = File(filesDir, "widget_photo.png")
    /**
     * Replies and redraws from executor tasks are posted here so that they run on the main thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * With one thread, the avatar downloads queued inside applyWidgetData finish before the
     * refresh queued right after it begins.
     */
    private val executor: ExecutorService = Executors.newSingleThreadExecutor()

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "updateWidgetData" -> {
                // A null or non-map argument is answered with INVALID_ARGS and changes nothing.
                val args = call.arguments as? Map<String, Any?>
                if (args == null) {
                    result.error("INVALID_ARGS", "Expected map", null)
                    return
                }
                // Widgets are redrawn at once from stored data, and the reply does not wait for
                // the background refresh.
                applyWidgetData(args)
                WidgetUpdater.updateAllWidgets(context)
                executor.execute { refreshWidgetInBackground() }
                result.success(null)
            }
            "setWidgetPhoto" -> {
                val args = call.arguments as? Map<String, Any?>
                val base64 = args?.get("imageData") as? String
                // The input is checked before the thread hop, and the reply then comes later from
                // setPhotoFromBase64.
                if (base64.isNullOrEmpty()) {
                    result.error("INVALID_ARGS", "Expected imageData (base64)", null)
                    return
                }
                executor.execute {
                    setPhotoFromBase64(base64, result)
                }
            }
            "syncWidgetCredentials" -> {
                val args = call.arguments as? Map<String, Any?>
                val accessToken = args?.get("accessToken") as? String
                val userId = args?.get("userId") as? String
                val baseUrl = args?.get("baseUrl") as? String
                // All three values must be strings, but empty strings pass this check.
                if (accessToken == null || userId == null || baseUrl == null) {
                    result.error("INVALID_ARGS", "Expected accessToken, userId, baseUrl", null)
                    return
                }
                executor.execute {
                    saveCredentials(accessToken, userId, baseUrl, result)
                }
            }
            "clearWidgetCredentials" -> {
                executor.execute {
                    clearCredentials(result)
                }
            }
            "updateFireWidget" -> {
                val args = call.arguments as? Map<String, Any?>
                val fireJson = args?.get("fire") as? String
                // A missing or empty "fire" value removes the stored JSON and also cancels the
                // widget alarm. In either case the fire widget is redrawn.
                prefs.edit(commit = false) {
                    if (fireJson.isNullOrEmpty()) {
                        remove("heat_couple_fire_json")
                    } else {
                        putString("heat_couple_fire_json", fireJson)
                    }
                }
                if (fireJson.isNullOrEmpty()) {
                    WidgetAlarmScheduler.cancelAlarm(context)
                }
                WidgetUpdater.updateFireWidget(context)
                result.success(null)
            }
            "cancelFireLiveUpdate" -> {
                FireLiveUpdateReceiver.cancelAndRecord(context)
                result.success(null)
            }
            else -> result.notImplemented()
        }
    }

    /**
     * Each section runs only when its key holds the expected type, and absent keys leave earlier
     * stored values untouched.
     */
    private fun applyWidgetData(args: Map<String, Any?>) {
        (args["widgetType"] as? String)?.takeIf { it.isNotEmpty() }?.let {
            prefs.edit { putString("heat_couple_widget_type", it) }
        }

        (args["lockScreen"] as? Map<String, Any?>)?.let { ls ->
            prefs.edit(commit = false) {
                (ls["title"] as? String)?.let { putString("heat_couple_widget_title", it) }
                (ls["subtitle"] as? String)?.let { putString("heat_couple_widget_subtitle", it) }
                (ls["days"] as? Number)?.let { putInt("heat_couple_widget_days", it.toInt()) }
                (ls["emoji"] as? String)?.let { putString("heat_couple_widget_emoji", it) }
                (ls["togetherSinceMs"] as? Number)?.let { putLong("heat_couple_widget_together_since_ms", it.toLong()) }
            }
            // Scheduling is repeated on every call that carries a lockScreen map.
            LockScreenDailyUpdateWorker.scheduleDailyUpdate(context)
        }

        (args["saudade"] as? Map<String, Any?>)?.let { s ->
            val myPercent = (s["myPercent"] as? Number)?.toInt()?.coerceIn(0, 100) ?: 0
            // Values are clamped and a missing value becomes 0, so 150 is stored as 100 and -5 as
            // 0.
            val partnerPercent = (s["partnerPercent"] as? Number)?.toInt()?.coerceIn(0, 100) ?: 0
            prefs.edit(commit = false) {
                putInt("heat_couple_saudade_my_percent", myPercent)
                putInt("heat_couple_saudade_partner_percent", partnerPercent)
            }
            avatarsDir.mkdirs()
            val myUrl = s["myAvatarUrl"] as? String
            val partnerUrl = s["partnerAvatarUrl"] as? String
            // Only URLs starting with "http" are downloaded, which includes https. Other URLs keep
            // whatever file is already there.
            if (!myUrl.isNullOrEmpty() && myUrl.startsWith("http")) {
                executor.execute { downloadMyAvatar(myUrl) }
            }
            if (!partnerUrl.isNullOrEmpty() && partnerUrl.startsWith("http")) {
                executor.execute { downloadPartnerAvatar(partnerUrl) }
            }
        }
    }

    private fun downloadMyAvatar(url: String) {
        downloadToFile(url, File(avatarsDir, "my.png"))
        // The redraw is posted even when the download failed.
        mainHandler.post {
            WidgetUpdater.updateAllWidgets(context)
        }
    }

    private fun downloadPartnerAvatar(url: String) {
        downloadToFile(url, File(avatarsDir, "partner.png"))
        mainHandler.post {
            WidgetUpdater.updateAllWidgets(context)
        }
    }

    private fun downloadToFile(urlString: String, dest: File) {
        var urlConnection: HttpURLConnection? = null
        // Written beside dest and moved over it only once complete, so a failed copy leaves the
        // previous avatar whole.
        val part = File(dest.path + ".part")
        try {
            // A server slower than 5 s to connect or to send throws, and the catch keeps the old
            // file.
            val connection = URL(urlString).openConnection() as HttpURLConnection
            connection.connectTimeout = 5000
            connection.readTimeout = 5000
            urlConnection = connection
            connection.inputStream.use { input ->
                part.outputStream().use { output -> input.copyTo(output) }
            }
            part.renameTo(dest)
        } catch (e: Exception) {
            // Falha no download é ignorada; o widget mantém o avatar anterior.
        } finally {
            urlConnection?.disconnect()
            // After a successful rename there is no part file left, so this only removes a partial
            // copy.
            part.delete()
        }
    }

    private fun saveCredentials(accessToken: String, userId: String, baseUrl: String, result: MethodChannel.Result) {
        // Saving new credentials also drops the stored session-expired flag.
        prefs.edit {
            putString("heat_couple_widget_auth_token", accessToken)
                .putString("heat_couple_widget_user_id", userId)
                .putString("heat_couple_widget_api_base_url", baseUrl)
                .remove("heat_couple_widget_session_expired")
        }
        // The reply is sent only after the redraw, on the main thread.
        mainHandler.post {
            WidgetUpdater.updateAllWidgets(context)
            result.success(null)
        }
    }

    /**
     * The steps run in order: wipe preferences and files, cancel scheduled work and the live
     * update, refresh data, then redraw. Any exception is answered with CLEAR_FAILED, and steps
     * already done stay done.
     */
    private fun clearCredentials(result: MethodChannel.Result) {
        try {
            prefs.edit { clear() }
            avatarsDir.deleteRecursively()
            photoFile.delete()
            LockScreenDailyUpdateWorker.cancelDailyUpdate(context)
            WidgetAlarmScheduler.cancelAlarm(context)
            FireLiveUpdateReceiver.cancelAndRecord(context)
            // Blocking here holds the executor thread, so tasks queued later wait until the
            // refresh ends.
            runBlocking { WidgetUpdater.refreshData(context) }
            mainHandler.post {
                WidgetUpdater.updateAllWidgets(context)
                result.success(null)
            }
        } catch (e: Exception) {
            mainHandler.post {
                result.error("CLEAR_FAILED", e.message, null)
            }
        }
    }

    private fun refreshWidgetInBackground() {
        // runBlocking keeps this executor task alive until refreshData returns.
        runBlocking { WidgetUpdater.refreshData(context) }
    }

    private fun setPhotoFromBase64(base64: String, result: MethodChannel.Result) {
        try {
            // Any failure while decoding or writing is reported to Flutter as WRITE_FAILED.
            decodeAndSavePhoto(base64)
            mainHandler.post {
                WidgetUpdater.updateAllWidgets(context)
                result.success(null)
            }
        } catch (e: Exception) {
            mainHandler.post {
                result.error("WRITE_FAILED", e.message, null)
            }
        }
    }

    private fun decodeAndSavePhoto(base64: String) {
        val bytes = Base64.decode(base64, Base64.DEFAULT)
            ?: throw IllegalArgumentException("Invalid base64")
        photoFile.parentFile?.mkdirs()
        photoFile.writeBytes(bytes)
        // The type becomes "foto" only after the bytes are written, so a failed write keeps the
        // previous type.
        prefs.edit { putString("heat_couple_widget_type", "foto") }
    }
}

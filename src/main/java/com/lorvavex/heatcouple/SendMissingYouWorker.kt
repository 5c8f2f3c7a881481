/*
 * Posts a "missing you" request to the stored API for the stored user and turns the answer into
 * widget state in the "heat_couple_widget" preferences. doWork reads the token, user id and base
 * URL, then gives up quietly when any is missing, when the work was queued for another account, or
 * while a rate limit is active. A 2xx answer stores the percent split and effect time, then queues
 * the hearts animation; 401/403 flags an expired session; 429 stores a cooldown deadline and
 * queues MissingYouCooldownWorker. Network errors are retried by WorkManager for a few runs before
 * the worker fails.
 */
package com.lorvavex.heatcouple

import android.content.Context
import android.content.SharedPreferences
import androidx.work.CoroutineWorker
import androidx.work.ExistingWorkPolicy
import androidx.work.ListenableWorker.Result
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import heat.widget.WidgetUpdater
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import org.json.JSONObject

/**
 * Envia "sinto saudades" via API e atualiza o widget com o efeito visual.
 */
class SendMissingYouWorker(
    context: Context,
    params: WorkerParameters
) : CoroutineWorker(context, params) {

    /**
     * True only when the "account_id" input equals the stored user id. Missing or empty input
     * never matches, so such work is dropped. doWork calls it before the request and again after
     * the response arrives.
     */
    private fun matchesStoredUser(prefs: SharedPreferences): Boolean {
        val intentUserId = inputData.getString("account_id")
        if (intentUserId.isNullOrEmpty()) return false
        return intentUserId == prefs.getString("heat_couple_widget_user_id", null)
    }

    override suspend fun doWork(): Result {
        val ctx = applicationContext
        val prefs = ctx.getSharedPreferences("heat_couple_widget", Context.MODE_PRIVATE)

        val token = prefs.getString("heat_couple_widget_auth_token", null)
        val userId = prefs.getString("heat_couple_widget_user_id", null)
        val baseUrl = prefs.getString("heat_couple_widget_api_base_url", null)

        // Returns success rather than failure so WorkManager does not retry, but still redraws the
        // widgets from whatever the preferences now hold.
        if (token.isNullOrEmpty() || userId.isNullOrEmpty() || baseUrl.isNullOrEmpty()) {
            WidgetUpdater.updateAllWidgets(ctx)
            return Result.success()
        }

        // Ignora pedidos feitos para uma conta diferente da atual
        if (!matchesStoredUser(prefs)) return Result.success()

        // No request is sent while WidgetUpdater reports a rate limit from these preferences; the
        // widgets are only redrawn.
        if (WidgetUpdater.isRateLimited(prefs)) {
            WidgetUpdater.updateAllWidgets(ctx)
            return Result.success()
        }

        try {
            // The trailing slash is stripped so a base ending in "/" does not produce "//widgets".
            // The user id is URL-encoded because it goes into the query string.
            val urlString = baseUrl.removeSuffix("/") + "/widgets/send-saudade?userId=" + URLEncoder.encode(userId, "UTF-8")
            val url = URL(urlString)
            val conn = (url.openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                setRequestProperty("Authorization", "Bearer $token")
                setRequestProperty("Accept", "application/json")
                setRequestProperty("X-App-Version", "1.19.0")
                // The POST carries no body; the user id travels only in the query string.
                doOutput = false
                connectTimeout = 15000
                readTimeout = 15000
            }

            try {
                // Reading responseCode sends the request, so connection failures surface here as
                // IOException and reach the outer catch.
                val code = conn.responseCode
                // Evita gravar contador após troca de conta durante a requisição
                if (!matchesStoredUser(prefs)) {
                    // Reads and discards the error body; the finally block still disconnects.
                    conn.errorStream?.use { it.readBytes() }
                    return Result.success()
                }
                when {
                    code in 200..299 -> {
                        // If there is no input stream, nothing is stored and the widgets are not
                        // redrawn, yet the worker still reports success.
                        conn.inputStream?.bufferedReader()?.use { reader ->
                            val json = JSONObject(reader.readText())
                            val count = json.optInt("mySaudadeCount", 0)
                            val partnerCount = json.optInt("partnerSaudadeCount", 0)
                            val total = count + partnerCount
                            // Integer division rounds down, and the partner gets the remainder.
                            // For counts 3 and 1 the total is 4, giving 75 and 25. For 1 and 2 it
                            // gives 33 and 67. With both counts at 0 the split is 50/50.
                            val myPercent = if (total == 0) 50 else (count * 100 / total).coerceIn(0, 100)
                            val partnerPercent = if (total == 0) 50 else (100 - myPercent).coerceIn(0, 100)
                            // A success clears the expired-session flag and any stored rate limit,
                            // so the widget leaves those states.
                            prefs.edit()
                                .putInt("heat_couple_saudade_my_percent", myPercent)
                                .putInt("heat_couple_saudade_partner_percent", partnerPercent)
                                .putLong("heat_couple_saudade_effect_at", System.currentTimeMillis())
                                .remove("heat_couple_widget_session_expired")
                                .remove("heat_couple_saudade_rate_limited_until")
                                .remove("heat_couple_saudade_rate_limited_user")
                                .apply()
                            WidgetUpdater.updateAllWidgets(ctx)
                            // Runs after the preferences are written, so each animation frame can
                            // read the new effect timestamp.
                            scheduleHeartsEffect(ctx)
                        }
                    }
                    // An auth failure also clears any rate limit, so the widget shows the expired
                    // session instead.
                    code == 401 || code == 403 -> {
                        prefs.edit()
                            .putBoolean("heat_couple_widget_session_expired", true)
                            .remove("heat_couple_saudade_rate_limited_until")
                            .remove("heat_couple_saudade_rate_limited_user")
                            .apply()
                        WidgetUpdater.updateAllWidgets(ctx)
                        conn.errorStream?.use { it.readBytes() }
                    }
                    code == 429 -> {
                        // Falls back to 60 seconds when the header is missing or not an integer.
                        // The value is clamped to 1..300, so 900 becomes 300 and 0 becomes 1.
                        val retryAfterSec = conn.getHeaderFieldInt("Retry-After", 60).coerceIn(1, 300)
                        val untilMs = System.currentTimeMillis() + retryAfterSec * 1000L
                        prefs.edit()
                            .putLong("heat_couple_saudade_rate_limited_until", untilMs)
                            .putString("heat_couple_saudade_rate_limited_user", userId)
                            .apply()
                        conn.errorStream?.use { it.readBytes() }
                        WidgetUpdater.updateAllWidgets(ctx)
                        // REPLACE keeps a single pending cooldown; a later 429 restarts it with
                        // the new delay.
                        WorkManager.getInstance(ctx).enqueueUniqueWork(
                            "missing_you_cooldown",
                            ExistingWorkPolicy.REPLACE,
                            OneTimeWorkRequestBuilder<MissingYouCooldownWorker>()
                                .setInitialDelay(retryAfterSec.toLong(), TimeUnit.SECONDS)
                                .build()
                        )
                    }
                    else -> conn.errorStream?.use { it.readBytes() }
                }
            } finally {
                conn.disconnect()
            }
        } catch (e: IOException) {
            // Retries while runAttemptCount is 0, 1 or 2. On a later run it redraws the widgets
            // and fails for good.
            if (runAttemptCount < 3) return Result.retry()
            WidgetUpdater.updateAllWidgets(ctx)
            return Result.failure()
        } catch (e: Exception) {
            // Falhas que não são de rede (ex.: resposta inválida) terminam sem nova tentativa
        }
        return Result.success()
    }

    /**
     * Cancels any frames still queued under "hearts_anim" so repeated sends do not stack
     * animations. It then queues seven HeartsEffectWorker runs 400 ms apart, from 0 to 2400 ms,
     * and a final run at 2800 ms with hide_effect set. These are separate requests ordered only by
     * their delays.
     */
    fun scheduleHeartsEffect(ctx: Context) {
        val wm = WorkManager.getInstance(ctx)
        wm.cancelAllWorkByTag("hearts_anim")

        listOf(0L, 400L, 800L, 1200L, 1600L, 2000L, 2400L).forEach { delayMs ->
            wm.enqueue(
                OneTimeWorkRequestBuilder<HeartsEffectWorker>()
                    .setInitialDelay(delayMs, TimeUnit.MILLISECONDS)
                    .addTag("hearts_anim")
                    .build()
            )
        }

        wm.enqueue(
            OneTimeWorkRequestBuilder<HeartsEffectWorker>()
                .setInitialDelay(2800, TimeUnit.MILLISECONDS)
                .setInputData(workDataOf("hide_effect" to true))
                .addTag("hearts_anim")
                .build()
        )
    }

    companion object {
        /**
         * Appends the user id to a fixed prefix, e.g. "missing_you_send_" + "42" gives
         * "missing_you_send_42".
         */
        fun uniqueWorkName(userId: String) = "missing_you_send_$userId"
    }
}

/*
 * Reads the stored auth token, user id and base URL from the widget preferences, fetches the
 * widget status for that user, turns the two counts into percentages, stores them with the fire
 * schedule JSON, and then redraws the widgets. isSameAccount compares the work's input account_id
 * with the stored user id. It is checked before the request, after the response and just before
 * writing, so a switched account never gets another account's numbers. Missing settings, stopped
 * work, non-2xx replies and parse errors all end in success so WorkManager won't rerun; only
 * IOException leads to retry.
 */
package com.lorvavex.heatcouple

import android.content.Context
import android.content.SharedPreferences
import androidx.work.CoroutineWorker
import androidx.work.ListenableWorker.Result
import androidx.work.WorkerParameters
import heat.widget.WidgetUpdater
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlin.math.roundToInt
import org.json.JSONObject

/// Refreshes the Missing You widget data from the widget status endpoint.
/// Only the account the work was scheduled for is refreshed; on a non-success
/// response the cached percentages are left untouched. Network errors are
/// retried up to three attempts.
class MissingYouStatusRefreshWorker(
    context: Context,
    params: WorkerParameters,
) : CoroutineWorker(context, params) {

    override suspend fun doWork(): Result {
        val preferences = applicationContext.getSharedPreferences("heat_couple_widget", Context.MODE_PRIVATE)
        val token = preferences.getString("heat_couple_widget_auth_token", null)
        val accountId = preferences.getString("heat_couple_widget_user_id", null)
        val apiBaseUrl = preferences.getString("heat_couple_widget_api_base_url", null)

        if (token.isNullOrEmpty() || accountId.isNullOrEmpty() || apiBaseUrl.isNullOrEmpty()) {
            return Result.success()
        }
        if (!isSameAccount(preferences)) {
            return Result.success()
        }

        return try {
            // Trailing slash is removed so the path never doubles it, and the user id is
            // URL-encoded for the query.
            val urlString = apiBaseUrl.removeSuffix("/") +
                "/widgets/status" +
                "?userId=" + URLEncoder.encode(accountId, "UTF-8")
            val url = URL(urlString)
            val connection = url.openConnection() as HttpURLConnection
            connection.requestMethod = "GET"
            connection.setRequestProperty("Authorization", "Bearer $token")
            connection.setRequestProperty("Accept", "application/json")
            connection.setRequestProperty("X-App-Version", "1.19.0")
            connection.connectTimeout = 15_000
            connection.readTimeout = 15_000

            try {
                val status = connection.responseCode
                // The request may take up to 15 seconds to connect and 15 to read, so the account
                // can change or the work can be stopped meanwhile.
                if (!isSameAccount(preferences) || isStopped) {
                    // Reads and closes the error body, if any, before giving up.
                    connection.errorStream?.use { it.readBytes() }
                    return Result.success()
                }
                if (status !in 200..299) {
                    connection.errorStream?.use { it.readBytes() }
                    return Result.success()
                }

                // A null input stream ends quietly with the cached values kept.
                val responseText = connection.inputStream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }
                    ?: return Result.success()
                val json = JSONObject(responseText)
                val mySaudadeCount = json.optInt("mySaudadeCount", 0)
                val partnerSaudadeCount = json.optInt("partnerSaudadeCount", 0)
                val total = mySaudadeCount + partnerSaudadeCount
                // Example: counts 1 and 2 give 33.3, rounded to 33, so the partner gets 67 and the
                // two always sum to 100; a zero total gives 50 each.
                val myPercent = if (total == 0) 50 else ((mySaudadeCount * 100.0) / total).roundToInt().coerceIn(0, 100)
                val partnerPercent = if (total == 0) 50 else (100 - myPercent).coerceIn(0, 100)

                // Re-check right before writing in case the account changed or the work was stopped.
                if (isStopped || !isSameAccount(preferences)) {
                    return Result.success()
                }
                val fireJson = FireSchedule.fireScheduleJson(json)
                preferences.edit()
                    .putInt("heat_couple_saudade_my_percent", myPercent)
                    .putInt("heat_couple_saudade_partner_percent", partnerPercent)
                    .apply {
                        // A null schedule removes any stale stored schedule rather than keeping
                        // it.
                        if (fireJson == null) remove("heat_couple_fire_json")
                        else putString("heat_couple_fire_json", fireJson)
                    }
                    .apply()
                // Runs only after the edit is queued, so redraws read the new percentages from the
                // same preferences.
                WidgetUpdater.updateAllWidgets(applicationContext)
                Result.success()
            } finally {
                connection.disconnect()
            }
        } catch (e: IOException) {
            // runAttemptCount starts at 0, so attempts 0, 1 and 2 retry and the fourth failure
            // gives up.
            if (runAttemptCount < 3) Result.retry() else Result.failure()
        } catch (e: Exception) {
            // Any other error, such as malformed JSON, is treated as done, leaving the cache as it
            // was.
            Result.success()
        }
    }

    /**
     * False when the work was enqueued without an account id, so such work never writes.
     */
    fun isSameAccount(preferences: SharedPreferences): Boolean {
        val scheduledAccountId = inputData.getString("account_id")
        return !scheduledAccountId.isNullOrEmpty() &&
            scheduledAccountId == preferences.getString("heat_couple_widget_user_id", null)
    }

    companion object
}

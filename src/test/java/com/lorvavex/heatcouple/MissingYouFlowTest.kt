/*
 * Runs the missing-you widget end to end against a local BackendStub. Credentials come in over the
 * channel, and a tap on the send button enqueues unique send work per user. That work posts to the
 * backend and redraws the widget with percentages taken from the send counts. The tests also cover
 * the reload push, an auth rejection that marks the session expired, rate limits and their
 * cooldown, work for absent or other accounts, network retries and the hearts effect.
 */
package com.lorvavex.heatcouple

import android.content.Intent
import android.view.View
import android.widget.ImageView
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.workDataOf
import backend.BackendStub
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import widget.R
import java.io.File
import java.net.HttpURLConnection
import java.net.URL

@RunWith(RobolectricTestRunner::class)
class MissingYouFlowTest {
    /**
     * Reads its users from the properties file under stubs/backend and is stopped after each test.
     */
    private val backend = BackendStub(File("stubs/backend/users.properties"), 0)
    private val dart = DartSide()
    private val widgetId = dart.place(CoupleWidgetMissingYouProvider::class.java)

    @After fun stop() = backend.stop()

    /**
     * A user's token defaults to token-<user>, the same form that sendAs uses.
     */
    private fun signIn(user: String, token: String = "token-$user", baseUrl: String = backend.baseUrl()) =
        dart.widget("syncWidgetCredentials", mapOf("accessToken" to token, "userId" to user, "baseUrl" to baseUrl))

    /** A send by [user] from the partner's phone. */
    private fun sendAs(user: String) = (URL("${backend.baseUrl()}/widgets/send-saudade?userId=$user").openConnection() as HttpURLConnection).run {
        // Sends directly over HTTP as the partner, without the widget, and gives the status code.
        requestMethod = "POST"
        setRequestProperty("Authorization", "Bearer token-$user")
        // Reading responseCode carries out the request.
        responseCode
    }

    private fun showPercentages(my: Int, partner: Int) =
        dart.widget("updateWidgetData", mapOf("saudade" to mapOf("myPercent" to my, "partnerPercent" to partner)))

    private fun button() = dart.view(widgetId).findViewById<View>(R.id.widget_send_button)

    /** Taps the send button and lets the send work run; gives its final state. */
    private fun tapAndSend(user: String = "ana"): WorkInfo {
        // The tap is handled later, so the loop waits for the unique send work to appear.
        button().performClick()
        DartSide.waitUntil { dart.work("missing_you_send_$user").isNotEmpty() }
        val work = dart.work("missing_you_send_$user").single()
        // Under the test driver, work waits on its constraints until they are declared met.
        dart.driver.setAllConstraintsMet(work.id)
        // Stops at a finished state or at a retry, which shows as ENQUEUED after at least one
        // attempt.
        DartSide.waitUntil { dart.work("missing_you_send_$user").single().let { it.state.isFinished || it.runAttemptCount > 0 && it.state == WorkInfo.State.ENQUEUED } }
        return dart.work("missing_you_send_$user").single()
    }

    private fun runHeartsEffect() {
        // The send effect is eight delayed frames tagged hearts_anim, and each delay is released
        // at once.
        val frames = WorkManager.getInstance(dart.context).getWorkInfosByTag("hearts_anim").get()
        assertEquals(8, frames.size)
        frames.forEach { dart.driver.setInitialDelayMet(it.id) }
        DartSide.waitUntil { WorkManager.getInstance(dart.context).getWorkInfosByTag("hearts_anim").get().all { it.state.isFinished } }
    }

    @Test fun tapSendsAndShowsThePercentagesFromTheCounts() {
        // The partner sends once before the user signs in. After the user's send each side has
        // one, shown as 50% each.
        sendAs("bia")
        signIn("ana")
        dart.widget("updateWidgetData", mapOf("saudade" to mapOf(
            "myPercent" to 10, "partnerPercent" to 90,
            "myAvatarUrl" to backend.baseUrl() + "/avatars/ana.png",
            "partnerAvatarUrl" to backend.baseUrl() + "/avatars/bia.png")))
        // Waits until the partner avatar is set, because avatars come from the backend URLs.
        DartSide.waitUntil { dart.view(widgetId).findViewById<ImageView>(R.id.widget_partner_avatar).drawable != null }
        assertEquals("10%", dart.text(widgetId, R.id.widget_my_percent))
        assertNotNull(dart.view(widgetId).findViewById<ImageView>(R.id.widget_my_avatar).drawable)
        assertEquals("Enviar saudade", dart.text(widgetId, R.id.widget_send_button))

        // The counts from the backend replace the 10 and 90 sent over the channel.
        assertEquals(WorkInfo.State.SUCCEEDED, tapAndSend().state)

        // ana 1, bia 1 at the stand-in.
        assertEquals("50%", dart.text(widgetId, R.id.widget_my_percent))
        assertEquals("50%", dart.text(widgetId, R.id.widget_partner_percent))
        // The effect shows after a successful send. It is hidden once all frames finish, and the
        // effect time is then reset to 0.
        assertTrue(dart.shown(widgetId, R.id.widget_send_effect))
        runHeartsEffect()
        assertFalse(dart.shown(widgetId, R.id.widget_send_effect))
        assertEquals(0L, dart.prefs.getLong("heat_couple_saudade_effect_at", -1))
    }

    @Test fun reloadPushRefreshesThePercentagesAndTheFire() {
        // Both users send before the signed-in user is known, so each count is one and the
        // partner's share is 50%.
        sendAs("ana")
        sendAs("bia")
        signIn("bia")
        // A reload push enqueues the push receiver's unique work, which fetches the counts and the
        // fire schedule.
        dart.context.sendBroadcast(Intent(dart.context, WidgetPushReceiver::class.java).putExtra("type", "reload_saudade_widget"))
        DartSide.waitUntil { dart.work(WidgetPushReceiver.WORK_NAME).isNotEmpty() }
        dart.driver.setAllConstraintsMet(dart.work(WidgetPushReceiver.WORK_NAME).single().id)
        DartSide.waitUntil { dart.work(WidgetPushReceiver.WORK_NAME).single().state.isFinished }

        assertEquals("50%", dart.text(widgetId, R.id.widget_partner_percent))
        val fire = FireSchedule.parseSchedule(dart.prefs.getString("heat_couple_fire_json", null))!!
        // The fire schedule that came with the reload is stored as JSON and holds a single card.
        assertEquals("O fogo corre risco", fire.entries.single().title)
    }

    @Test fun authRejectionExpiresTheSessionAndTheButtonThenOpensTheApp() {
        // The backend rejects this token, so the send work marks the session expired.
        signIn("ana", token = "stale")
        showPercentages(30, 70)
        tapAndSend()

        assertTrue(dart.prefs.getBoolean("heat_couple_widget_session_expired", false))
        // After expiry a tap opens the app at the send link instead of sending.
        button().performClick()
        assertEquals("heatgame://widget/send-saudade", shadowOf(dart.activity.application).nextStartedActivity.dataString)
    }

    /** Signed in as ana at a stand-in whose send window is [seconds], sends twice in a row. */
    private fun sendTwiceWithin(seconds: Int) {
        // Copies the backend's user file with only send.window.seconds changed, then starts a
        // second backend on it.
        val data = File.createTempFile("users", ".properties")
        data.writeText(File("stubs/backend/users.properties").readText().replace("send.window.seconds=10", "send.window.seconds=$seconds"))
        val strict = BackendStub(data, 0)
        try {
            signIn("ana", baseUrl = strict.baseUrl())
            showPercentages(30, 70)
            tapAndSend()
            tapAndSend()
        } finally {
            strict.stop()
        }
    }

    @Test fun rateLimitShowsTheWaitUntilTheCooldownRedraws() {
        // With a 3 s window the second send is refused, and the button shows a wait.
        sendTwiceWithin(3)
        assertEquals("Aguarde…", dart.text(widgetId, R.id.widget_send_button))

        // Sleeps until just past the stored limit, then releases the cooldown work's delay so the
        // button redraws.
        Thread.sleep(dart.prefs.getLong("heat_couple_saudade_rate_limited_until", 0) - System.currentTimeMillis() + 100)
        dart.driver.setInitialDelayMet(dart.work("missing_you_cooldown").single().id)
        DartSide.waitUntil { dart.text(widgetId, R.id.widget_send_button) == "Enviar saudade" }
        assertEquals("Enviar saudade", dart.text(widgetId, R.id.widget_send_button))
    }

    @Test fun retryAfterIsClampedToFiveMinutes() {
        // An hour-long window would mean a 3,600 s wait, but the stored limit ends at most five
        // minutes out. The range allows for time already spent.
        sendTwiceWithin(3600)
        val waitMs = dart.prefs.getLong("heat_couple_saudade_rate_limited_until", 0) - System.currentTimeMillis()
        assertTrue(waitMs in 295_000..300_000)
    }

    @Test fun workThatCannotSendEndsWithoutARequest() {
        // No credentials yet, then another account's work.
        val manager = WorkManager.getInstance(dart.context)
        // Work for an account before any credentials exist.
        val first = OneTimeWorkRequestBuilder<SendMissingYouWorker>().setInputData(workDataOf("account_id" to "ana")).build()
        manager.enqueue(first).result.get()
        DartSide.waitUntil { manager.getWorkInfoById(first.id).get().state.isFinished }
        signIn("ana")
        // Work for an account other than the signed-in one.
        val other = OneTimeWorkRequestBuilder<SendMissingYouWorker>().setInputData(workDataOf("account_id" to "bia")).build()
        manager.enqueue(other).result.get()
        DartSide.waitUntil { manager.getWorkInfoById(other.id).get().state.isFinished }

        // Both end as SUCCEEDED without sending, not as failures.
        assertEquals(WorkInfo.State.SUCCEEDED, manager.getWorkInfoById(first.id).get().state)
        assertEquals(WorkInfo.State.SUCCEEDED, manager.getWorkInfoById(other.id).get().state)
        // Had either sent for ana, the stand-in would hold this send back with 429.
        assertEquals(200, sendAs("ana"))
    }

    @Test fun networkErrorIsRetried() {
        // Stopped at once, so its URL refuses connections.
        val gone = BackendStub(File("stubs/backend/users.properties"), 0).apply { stop() }
        signIn("ana", baseUrl = gone.baseUrl())
        showPercentages(30, 70)
        val work = tapAndSend()
        // A network error leaves the work ENQUEUED after one attempt, waiting to retry.
        assertEquals(WorkInfo.State.ENQUEUED, work.state)
        assertEquals(1, work.runAttemptCount)
    }

    @Test fun hideEffectBroadcastHidesTheEffect() {
        showPercentages(30, 70)
        // A recent effect time is stored so that there is an effect to hide.
        dart.prefs.edit().putLong("heat_couple_saudade_effect_at", System.currentTimeMillis()).commit()
        // The explicit broadcast with the hide extra redraws the widget with the effect gone.
        dart.context.sendBroadcast(
            Intent(dart.context, WidgetMissingYouUpdateReceiver::class.java)
                .setAction(WidgetMissingYouUpdateReceiver.ACTION_UPDATE_MISSING_YOU_EFFECT)
                .putExtra(WidgetMissingYouUpdateReceiver.EXTRA_HIDE_EFFECT, true),
        )
        DartSide.waitUntil { !dart.shown(widgetId, R.id.widget_send_effect) }
        assertFalse(dart.shown(widgetId, R.id.widget_send_effect))
    }
}

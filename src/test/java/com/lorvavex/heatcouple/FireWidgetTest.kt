/*
 * Tests the fire widget. A schedule of timed cards is sent over the channel as JSON under fire.
 * CoupleWidgetFireProvider shows the latest card whose start has passed, picks a layout by width,
 * fills the week pills and sets an alarm for the next card's start. Art names map to medium or
 * small drawables, and some names are drawn with another art. Schedule parsing and CardStyle are
 * also checked directly.
 */
package com.lorvavex.heatcouple

import android.app.AlarmManager
import android.appwidget.AppWidgetManager
import android.os.Bundle
import android.os.SystemClock
import android.view.View
import android.widget.Chronometer
import android.widget.ImageView
import heat.widget.CardStyle
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import widget.R
import java.time.Instant

@RunWith(RobolectricTestRunner::class)
class FireWidgetTest {
    private val dart = DartSide()
    private val widgetId = dart.place(CoupleWidgetFireProvider::class.java)
    private val now = System.currentTimeMillis()
    private val alarms = shadowOf(dart.context.getSystemService(AlarmManager::class.java))

    /**
     * Builds one schedule card. startsAt is an ISO-8601 instant, and extra adds optional fields
     * such as count, small, medium, week or countdownTo.
     */
    private fun card(startsAtMs: Long, art: String, title: String, extra: Map<String, Any> = emptyMap()) =
        JSONObject(mapOf("startsAt" to Instant.ofEpochMilli(startsAtMs).toString(), "art" to art, "title" to title) + extra)

    /**
     * With no cards the fire argument is null.
     */
    private fun send(vararg cards: JSONObject) =
        dart.widget("updateFireWidget", mapOf("fire" to if (cards.isEmpty()) null else JSONObject().put("schedule", JSONArray(cards.toList())).toString()))

    /**
     * Gives the drawable resource that the art image was created from.
     */
    private fun artOf(id: Int) = shadowOf(dart.view(id).findViewById<ImageView>(R.id.fire_art).drawable).createdFromResId

    /**
     * Finds a week pill view by its built name, such as fire_week_day1_flame.
     */
    private fun pill(day: Int, part: String) = dart.view(widgetId).findViewById<View>(
        dart.context.resources.getIdentifier("fire_week_day${day}_$part", "id", dart.context.packageName),
    )

    @Test fun scheduleFromTheChannelShowsTheCurrentCardAndSetsTheNextAlarm() {
        // The second day is lit and today, the third is unlit and also today. 2026-12-16 is a
        // Wednesday, the label checked below.
        val week = JSONArray()
            .put(JSONObject(mapOf("date" to "2026-12-14", "lit" to true)))
            .put(JSONObject(mapOf("date" to "2026-12-15", "lit" to true, "today" to true)))
            .put(JSONObject(mapOf("date" to "2026-12-16", "today" to true)))
        // The card an hour ahead comes first, so the widget must order by start time. It shows the
        // past card and sets the alarm at the future card's start.
        send(
            card(now + 3_600_000, "risk_a", "Depois"),
            card(now - 3_600_000, "lit_3", "Fogo aceso", mapOf("medium" to "Mantenha {contagem} aceso", "week" to week)),
        )

        assertEquals("Fogo aceso", dart.text(widgetId, R.id.fire_medium_title))
        // With no count, the {contagem} token becomes nothing and leaves both spaces around it.
        assertEquals("Mantenha  aceso", dart.text(widgetId, R.id.fire_medium_text))
        assertFalse(dart.shown(widgetId, R.id.fire_medium_countdown_row))
        // lit_3 is drawn with the medium lit_1 drawable.
        assertEquals(R.drawable.fire_art_lit_1_md, artOf(widgetId))
        // Two lit days, then today unlit with its day name; the other slots keep their width.
        assertEquals(View.VISIBLE, pill(1, "flame").visibility)
        assertEquals(View.GONE, pill(2, "label").visibility)
        assertEquals(R.drawable.fire_week_today, shadowOf((pill(2, "flame") as ImageView).drawable).createdFromResId)
        assertEquals(View.VISIBLE, pill(3, "label").visibility)
        assertEquals("Wed", dart.text(widgetId, pill(3, "label").id))
        // A fourth slot with no day is INVISIBLE rather than GONE, so it keeps its width.
        assertEquals(View.INVISIBLE, pill(4, "root").visibility)
        assertEquals(now + 3_600_000, alarms.peekNextScheduledAlarm()!!.triggerAtMs)
    }

    @Test fun narrowWidgetUsesTheSmallLayoutWithCountOrUrgentTitle() {
        // A minimum width of 180 dp selects the small layout.
        dart.widgets.updateAppWidgetOptions(widgetId, Bundle().apply { putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 180) })
        send(card(now - 1_000, "lit_1", "Fogo", mapOf("count" to 12, "small" to "Só {contagem}", "countdownTo" to Instant.ofEpochMilli(now + 90_000).toString())))
        // With a count present, the small title shows the count itself.
        assertEquals("12", dart.text(widgetId, R.id.fire_small_title))
        assertEquals(R.drawable.fire_art_lit_1_sm, artOf(widgetId))
        val countdown = dart.view(widgetId).findViewById<Chronometer>(R.id.fire_small_countdown)
        assertEquals(View.VISIBLE, countdown.visibility)
        // In the countdown's format the token becomes %s, where the chronometer puts the time
        // left.
        assertEquals("Só %s", countdown.format)
        // The base is the countdownTo instant on the elapsed-realtime clock, with up to 10 s of
        // slack for the time since now was read.
        assertTrue(countdown.base - SystemClock.elapsedRealtime() in 80_000..90_000)

        send(card(now - 1_000, "last_chance", "Última chance", mapOf("count" to 12, "small" to "Agora")))
        // For last_chance the title stays the card's own, the small text shows as given, and the
        // art is risk_a.
        assertEquals("Última chance", dart.text(widgetId, R.id.fire_small_title))
        assertEquals("Agora", dart.text(widgetId, R.id.fire_small_text))
        assertEquals(R.drawable.fire_art_risk_a_sm, artOf(widgetId))
    }

    @Test fun mediumTextSplitsAroundTheCountdown() {
        // medium starts with the token and there is a countdown. So the title gives way to a title
        // countdown row, and the text after the token becomes its suffix. out_9 is drawn as out_6.
        send(card(now - 1_000, "out_9", "Apagou", mapOf("medium" to "{contagem} para reacender", "countdownTo" to Instant.ofEpochMilli(now + 60_000).toString())))
        assertFalse(dart.shown(widgetId, R.id.fire_medium_title))
        assertTrue(dart.shown(widgetId, R.id.fire_medium_title_countdown))
        assertFalse(dart.shown(widgetId, R.id.fire_medium_text))
        assertEquals(" para reacender", dart.text(widgetId, R.id.fire_medium_countdown_suffix))
        assertEquals(R.drawable.fire_art_out_6_md, artOf(widgetId))
    }

    @Test fun emptyPayloadShowsTheEmptyStateAndCancelsTheAlarm() {
        send(card(now - 1_000, "lit_1", "Fogo"), card(now + 60_000, "lit_1", "Depois"))
        // No cards after a schedule: the empty state replaces the content, and the pending alarm
        // is cancelled.
        send()
        assertTrue(dart.shown(widgetId, R.id.fire_empty))
        assertFalse(dart.shown(widgetId, R.id.fire_content))
        // The empty state shows the out_6 art.
        assertEquals(R.drawable.fire_art_out_6_md, artOf(widgetId))
        assertNull(alarms.peekNextScheduledAlarm())
    }

    @Test fun lastCardRequestsOneRefreshAndRetriesInAnHour() {
        // A stored user id lets the widget ask for a status refresh.
        dart.prefs.edit().putString("heat_couple_widget_user_id", "ana").commit()
        // One card in the past and none after it, so this is the schedule's last card.
        send(card(now - 1_000, "lit_1", "Fogo"))
        assertEquals(1, dart.work("missing_you_status_refresh").size)
        // With no next card, the alarm is set about an hour out, with a minute of slack.
        assertTrue(alarms.peekNextScheduledAlarm()!!.triggerAtMs - now in 3_600_000..3_660_000)

        // A second redraw within the throttle asks for nothing new.
        val requestedAt = dart.prefs.getLong("heat_couple_fire_refresh_requested_at", 0)
        // The same schedule again leaves the request time unchanged, so no second refresh was
        // asked for.
        send(card(now - 1_000, "lit_1", "Fogo"))
        assertEquals(requestedAt, dart.prefs.getLong("heat_couple_fire_refresh_requested_at", 0))
    }

    @Test fun scheduleParsingSortsDropsBadEventsAndClampsTheIndex() {
        // Good cards are mixed with an entry lacking startsAt and with a non-object, and both bad
        // ones are dropped.
        val json = JSONObject().put("schedule", JSONArray()
            .put(card(2_000, "b", "second"))
            .put(JSONObject(mapOf("art" to "no start")))
            .put(card(1_000, "a", "first"))
            .put(card(2_000, "c", "same start, later in the JSON"))
            .put("not an object")).toString()
        val schedule = FireSchedule.parseSchedule(json)!!
        // Cards are sorted by start time, and equal starts keep their JSON order.
        assertEquals(listOf("first", "second", "same start, later in the JSON"), schedule.entries.map { it.title })
        // A time before the first start is clamped to index 0.
        assertEquals(0, schedule.findIndexAtOrBefore(500))
        // Two cards start at 2,000, and the later one in order, index 2, is chosen.
        assertEquals(2, schedule.findIndexAtOrBefore(2_000))
        assertEquals(2_000L, schedule.nextStartTime(1_500))
        // After the last start there is no next time.
        assertNull(schedule.nextStartTime(5_000))
        assertNull(FireSchedule.parseSchedule("{\"schedule\":[]}"))
        assertNull(FireSchedule.parseSchedule("not json"))
        // An empty schedule nested under fire also gives null.
        assertNull(FireSchedule.fireScheduleJson(JSONObject("{\"fire\":{\"schedule\":[]}}")))
    }

    @Test fun cardStyleFollowsTheArt() {
        // The values depend on the art name. out_6 has padding 16 but out_5 has 24, and out_3 is
        // urgent while out_6 is not.
        assertEquals(16f, CardStyle("out_6").cardPadding)
        assertEquals(24f, CardStyle("out_5").cardPadding)
        assertEquals(16f, CardStyle("risk_c").bottomPadding)
        assertEquals(4f, CardStyle("risk_g").accentWidth)
        assertTrue(CardStyle("out_3").urgent)
        assertFalse(CardStyle("out_6").urgent)
        assertEquals(16f, CardStyle("last_chance").iconPadding)
    }
}

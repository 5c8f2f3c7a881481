package com.lorvavex.heatcouple

import java.time.Instant
import java.time.LocalDate
import java.time.format.TextStyle
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject
import heat.widget.FireCard
import heat.widget.FireWeekDay

/**
 * Agenda (forecast) do widget de fogo, lida do JSON persistido e ordenada pelo
 * início de cada card.
 */
class FireSchedule private constructor(val entries: List<FireCard>) {

    /**
     * Índice da última entrada de [entries] que começa até [nowMs]. Clamp em
     * `coerceAtLeast(0)`: antes da primeira fronteira devolve a primeira entrada.
     */
    fun findIndexAtOrBefore(nowMs: Long): Int {
        // Stays -1 when no entry starts at or before nowMs, and the clamp below turns that into 0.
        var idx = -1
        var i = entries.lastIndex
        // Scanning from the end only finds the latest start because entries are sorted ascending
        // by startsAtMs; parseSchedule sorts them before construction.
        while (i >= 0) {
            if (entries[i].startsAtMs <= nowMs) {
                idx = i
                break
            }
            i--
        }
        // Never out of range: parseSchedule never builds a FireSchedule with no entries, so 0 is
        // always a valid index.
        return idx.coerceAtLeast(0)
    }

    /** Início da entrada seguinte à corrente, ou null se a entrada corrente já
     * é a última. */
    fun nextStartTime(nowMs: Long): Long? =
        entries.getOrNull(findIndexAtOrBefore(nowMs) + 1)?.startsAtMs

    companion object {
        /**
         * Devolve o objeto `fire` de [statusJson] inteiro como JSON. Null se não
         * houver agenda (`schedule` ausente ou vazio).
         */
        fun fireScheduleJson(statusJson: JSONObject): String? {
            val fire = statusJson.optJSONObject("fire") ?: return null
            val schedule = fire.optJSONArray("schedule") ?: return null
            if (schedule.length() == 0) return null
            // Returns the whole fire object, not just the array; parseSchedule reads the
            // "schedule" key back from this string.
            return fire.toString()
        }

        fun parseSchedule(payloadJson: String?): FireSchedule? {
            // Null or empty payload gives null without parsing.
            if (payloadJson.isNullOrEmpty()) return null
            return try {
                val schedule = JSONObject(payloadJson).optJSONArray("schedule") ?: return null
                val parsed = ArrayList<FireCard>()
                for (i in 0 until schedule.length()) {
                    // A malformed event (missing startsAt or art, unparsable instant, non-object
                    // item) is dropped alone; the rest still load.
                    val event = runCatching { parseEvent(schedule.getJSONObject(i)) }.getOrNull()
                    if (event != null) parsed.add(event)
                }
                // sortedBy is stable, so events with the same start keep their JSON order, and
                // findIndexAtOrBefore picks the later one.
                val sorted = parsed.sortedBy { it.startsAtMs }
                if (sorted.isEmpty()) null else FireSchedule(sorted)
            } catch (e: Exception) {
                // Invalid top-level JSON also yields null.
                null
            }
        }

        fun parseEvent(o: JSONObject): FireCard {
            // startsAt and art are required and throw if absent; countdownTo is null when missing,
            // JSON null or empty.
            return FireCard(
                startsAtMs = Instant.parse(o.getString("startsAt")).toEpochMilli(),
                art = o.getString("art"),
                count = o.optInt("count", 0),
                title = o.optString("title"),
                medium = o.optString("medium"),
                small = o.optString("small"),
                alert = o.optBoolean("alert", false),
                countdownToMs = if (o.isNull("countdownTo") || o.optString("countdownTo").isEmpty()) null
                else Instant.parse(o.optString("countdownTo")).toEpochMilli(),
                week = parseWeekDays(o.optJSONArray("week")),
            )
        }

        fun parseWeekDays(week: JSONArray?): List<FireWeekDay> {
            if (week == null) return emptyList()
            val out = ArrayList<FireWeekDay>(week.length())
            for (i in 0 until week.length()) {
                // A non-object item throws here, which discards the whole enclosing event.
                val d = week.getJSONObject(i)
                out.add(FireWeekDay(date = d.getString("date"), lit = d.optBoolean("lit", false), today = d.optBoolean("today", false)))
            }
            return out
        }

        /** Nome curto do dia ("Seg") a partir da data ISO, no locale dado (padrão: o do aparelho); "" se a data for inválida. */
        fun shortDayName(isoDate: String, locale: Locale = Locale.getDefault()): String = try {
            // Strips any period from the abbreviation and uppercases the first letter in the given
            // locale.
            LocalDate.parse(isoDate).dayOfWeek
                .getDisplayName(TextStyle.SHORT, locale)
                .replace(".", "")
                .replaceFirstChar { it.titlecase(locale) }
        } catch (e: Exception) {
            ""
        }
    }
}

/*
 * Renders the couple "fire" home-screen widget from a schedule stored as JSON in the
 * heat_couple_widget preferences, and keeps it current with alarms. onUpdate parses the schedule
 * once and builds RemoteViews for each widget id through views(). views() picks the small or
 * medium layout from the widget's reported minimum width, takes the schedule entry for the current
 * time and hands it to bindSmall or bindMedium. Countdowns are drawn by running Chronometer views,
 * so they tick between widget updates. After rendering, onUpdate cancels the alarm, sets it to the
 * schedule's next start, or requests a background refresh and retries in an hour.
 */
package com.lorvavex.heatcouple

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Bundle
import android.os.SystemClock
import android.util.Log
import android.util.TypedValue
import android.view.View
import android.widget.RemoteViews
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import heat.widget.CardStyle
import heat.widget.FireCard
import heat.widget.FireWeekDay
import widget.R
import heat.widget.WidgetAlarmScheduler

class CoupleWidgetFireProvider : AppWidgetProvider() {

    companion object {
        private const val TAG = "CoupleWidgetFire"
        /**
         * Preference key for the wall-clock millis of the last enqueued refresh; requestRefresh
         * reads it to throttle and writes it before enqueuing.
         */
        private const val KEY_REFRESH_REQUESTED_AT = "heat_couple_fire_refresh_requested_at"
        /**
         * Art name used when there is no card; it is the same name artResource falls back to for
         * unknown art.
         */
        private const val PLACEHOLDER_ART = "out_6"
        /**
         * 15 minutes (900_000 ms) between refresh requests; the retry alarm below is one hour
         * (3_600_000 ms) ahead.
         */
        private const val REFRESH_THROTTLE_MS = 15 * 60_000L
        private const val RETRY_AFTER_FAILURE_MS = 60 * 60_000L

        // Largura mínima (dp) em que o card renderiza no layout "md"; abaixo
        // disso usa o layout "sm" mais compacto.
        private const val MEDIUM_MIN_WIDTH_DP = 250

        // Recuos laterais do conteúdo do card (medium e small).
        private const val SIDE_DP = 24f
        private const val SMALL_SIDE_DP = 16f

        /**
         * Deep link opened by tapping the widget; openHome restricts it to this app's package.
         */
        private const val HOME_DEEP_LINK = "heatgame://main"
        /**
         * A fixed request code makes every render reuse the same PendingIntent, with
         * FLAG_UPDATE_CURRENT replacing its contents.
         */
        private const val REQUEST_CODE_OPEN_HOME = 9351

        /**
         * Week slots in display order; bindWeek pairs slot i with week[i], so at most seven days
         * are shown and any extra days are ignored.
         */
        private val PILLS = listOf(
            Pill(R.id.fire_week_day1_root, R.id.fire_week_day1_flame, R.id.fire_week_day1_check, R.id.fire_week_day1_label),
            Pill(R.id.fire_week_day2_root, R.id.fire_week_day2_flame, R.id.fire_week_day2_check, R.id.fire_week_day2_label),
            Pill(R.id.fire_week_day3_root, R.id.fire_week_day3_flame, R.id.fire_week_day3_check, R.id.fire_week_day3_label),
            Pill(R.id.fire_week_day4_root, R.id.fire_week_day4_flame, R.id.fire_week_day4_check, R.id.fire_week_day4_label),
            Pill(R.id.fire_week_day5_root, R.id.fire_week_day5_flame, R.id.fire_week_day5_check, R.id.fire_week_day5_label),
            Pill(R.id.fire_week_day6_root, R.id.fire_week_day6_flame, R.id.fire_week_day6_check, R.id.fire_week_day6_label),
            Pill(R.id.fire_week_day7_root, R.id.fire_week_day7_flame, R.id.fire_week_day7_check, R.id.fire_week_day7_label),
        )
    }

    /**
     * View ids for one week pill: its container, the lit flame image, the check mark and the day
     * label.
     */
    private data class Pill(
        val root: Int,
        val flame: Int,
        val check: Int,
        val label: Int,
    )

    /** Resolve o drawable da arte pelo nome + tamanho ("md"/"sm"); cai num genérico se faltar. */
    private fun artResource(app: Context, art: String, size: String): Int {
        val res = app.resources
        val pkg = app.packageName
        /**
         * getIdentifier returns 0 when no drawable has that name; for example, art "lit_3" at size
         * "sm" first looks up fire_art_lit_3_sm.
         */
        val exact = res.getIdentifier("fire_art_${art}_$size", "drawable", pkg)
        if (exact != 0) return exact
        /**
         * Fallback by prefix: "lit_3" maps to lit_1, "risk_b" or "last_chance" to risk_a, anything
         * else to out_6; the result can still be 0 if that family drawable is missing for the
         * size.
         */
        val family = when {
            art.startsWith("lit_") -> "lit_1"
            art.startsWith("risk_") || art == "last_chance" -> "risk_a"
            else -> "out_6"
        }
        return res.getIdentifier("fire_art_${family}_$size", "drawable", pkg)
    }

    /**
     * Medium layout: applies side and vertical paddings, converting the style's dp values to px,
     * then binds the title, the body text and the week row.
     */
    private fun bindMedium(app: Context, views: RemoteViews, card: FireCard, metrics: CardStyle, now: Long) {
        views.setViewPadding(
            R.id.fire_content,
            app.px(SIDE_DP),
            app.px(metrics.cardPadding),
            app.px(SIDE_DP),
            app.px(metrics.cardPadding),
        )
        views.setViewPadding(R.id.fire_medium_body, 0, app.px(metrics.textPadding), 0, 0)
        views.setViewPadding(R.id.fire_week_row, 0, app.px(metrics.bottomPadding), 0, 0)
        bindMediumTitle(views, card, now)
        bindMediumText(views, card, now)
        bindWeek(app, views, card.week)
    }

    /**
     * Texto do card médio: com {contagem} no texto e um fim de contagem, o
     * texto é dividido em volta de um Chronometer regressivo; senão vira um
     * texto puro e o Chronometer some.
     */
    private fun bindMediumText(views: RemoteViews, card: FireCard, now: Long) {
        // "Faltam {contagem} hoje" splits into ["Faltam ", " hoje"], so the text before the marker
        // goes in front of the Chronometer and the rest goes after it; with no marker there is one
        // part and the plain-text branch runs.
        val parts = card.medium.split("{contagem}")
        val base = card.countdownToMs
        if (parts.size >= 2 && base != null) {
            views.setTextViewText(R.id.fire_medium_text, parts[0].trim())
            // A blank leading part, as when the text starts with the marker, hides the leading
            // view instead of leaving an empty gap.
            views.setViewVisibility(R.id.fire_medium_text, if (parts[0].isNotBlank()) View.VISIBLE else View.GONE)
            views.setViewVisibility(R.id.fire_medium_countdown_row, View.VISIBLE)
            // The base maps the wall-clock end onto elapsedRealtime; an end 90_000 ms ahead shows
            // 1:30 counting down, and an end in the past shows zero. The true argument starts the
            // timer.
            views.setChronometer(R.id.fire_medium_countdown, countdownBase(base, now), null, true)
            views.setChronometerCountDown(R.id.fire_medium_countdown, true)
            // With more than one marker, everything after the first is joined into the suffix and
            // the later markers are dropped.
            views.setTextViewText(R.id.fire_medium_countdown_suffix, parts.drop(1).joinToString(""))
        } else {
            // Joining the parts removes every marker, so no raw {contagem} is shown when the card
            // has no countdown end.
            views.setTextViewText(R.id.fire_medium_text, parts.joinToString(""))
            views.setViewVisibility(R.id.fire_medium_countdown_row, View.GONE)
        }
    }

    /** Linha de título: texto fixo, ou Chronometer regressivo até o fim da contagem. */
    private fun bindMediumTitle(views: RemoteViews, card: FireCard, now: Long) {
        val base = card.countdownToMs
        // Exactly one of the fixed title and the countdown title is visible, depending on whether
        // the card has a countdown end.
        views.setViewVisibility(R.id.fire_medium_title, if (base == null) View.VISIBLE else View.GONE)
        views.setViewVisibility(R.id.fire_medium_title_countdown, if (base != null) View.VISIBLE else View.GONE)
        if (base == null) {
            views.setTextViewText(R.id.fire_medium_title, card.title)
            return
        }
        views.setChronometer(R.id.fire_medium_title_countdown, countdownBase(base, now), null, true)
        views.setChronometerCountDown(R.id.fire_medium_title_countdown, true)
    }

    /**
     * Layout compacto: título (ou o contador) com recuo do estilo da arte,
     * seguido do texto com a contagem.
     */
    private fun bindSmall(app: Context, views: RemoteViews, card: FireCard, metrics: CardStyle, now: Long) {
        views.setViewPadding(
            R.id.fire_content,
            app.px(SMALL_SIDE_DP),
            app.px(metrics.iconPadding),
            app.px(SMALL_SIDE_DP),
            0,
        )

        // Only the left side is indented, by the style's accentWidth.
        views.setViewPadding(R.id.fire_small_title, app.px(metrics.accentWidth), 0, 0, 0)
        // Urgent styles show the card title; otherwise the title slot shows the card's count.
        views.setTextViewText(R.id.fire_small_title, if (metrics.urgent) card.title else card.count.toString())

        bindSmallText(views, card, now)
    }

    /**
     * Texto do card compacto: com {contagem} e um fim de contagem vira um
     * Chronometer regressivo formatado; senão um texto puro sem o marcador.
     */
    private fun bindSmallText(views: RemoteViews, card: FireCard, now: Long) {
        val base = card.countdownToMs
        // Needs both a countdown end and the marker; a marker without an end is stripped in the
        // else branch.
        val useChronometer = base != null && card.small.contains("{contagem}")
        views.setViewVisibility(R.id.fire_small_text, if (useChronometer) View.GONE else View.VISIBLE)
        views.setViewVisibility(R.id.fire_small_countdown, if (useChronometer) View.VISIBLE else View.GONE)
        // The base != null check repeats part of useChronometer so the compiler can smart-cast
        // base to Long.
        if (base != null && useChronometer) {
            // O texto vira o formato do Chronometer: `%` escapado e `{contagem}` no lugar do tempo.
            val format = card.small.replace("%", "%%").replace("{contagem}", "%s")
            // The Chronometer puts its time in place of %s, e.g. "100% em {contagem}" becomes
            // "100%% em %s" and shows "100% em 12:34"; an unescaped % would be read as a format
            // specifier.
            views.setChronometer(R.id.fire_small_countdown, countdownBase(base, now), format, true)
            views.setChronometerCountDown(R.id.fire_small_countdown, true)
        } else {
            views.setTextViewText(R.id.fire_small_text, card.small.replace("{contagem}", ""))
        }
    }

    /** Pinta a faixa da semana no widget. */
    private fun bindWeek(app: Context, views: RemoteViews, week: List<FireWeekDay>) {
        // Slots past the end of week become INVISIBLE, not GONE, so the row keeps its seven-slot
        // spacing.
        PILLS.forEachIndexed { i, pill ->
            val day = week.getOrNull(i)
            if (day == null) {
                views.setViewVisibility(pill.root, View.INVISIBLE)
                return@forEachIndexed
            }
            views.setViewVisibility(pill.root, View.VISIBLE)
            // A lit day shows the flame and the check and hides the label; an unlit day shows only
            // the label over a pill background.
            views.setViewVisibility(pill.flame, if (day.lit) View.VISIBLE else View.GONE)
            views.setViewVisibility(pill.check, if (day.lit) View.VISIBLE else View.GONE)
            views.setViewVisibility(pill.label, if (day.lit) View.GONE else View.VISIBLE)

            if (day.lit) {
                views.setImageViewResource(
                    pill.flame,
                    if (day.today) R.drawable.fire_week_today else R.drawable.fire_week_lit,
                )
                // Background resource 0 clears the pill background, so only the flame image marks
                // a lit day.
                views.setInt(pill.root, "setBackgroundResource", 0)
            } else {
                views.setInt(
                    pill.root,
                    "setBackgroundResource",
                    if (day.today) R.drawable.fire_week_pill_today else R.drawable.fire_week_pill_empty,
                )
                views.setTextViewText(pill.label, FireSchedule.shortDayName(day.date))
                // Unlit days differ for today in both background and text colour.
                views.setTextColor(
                    pill.label,
                    app.getColor(
                        if (day.today) R.color.fire_week_text_today else R.color.fire_week_text_empty,
                    ),
                )
            }
        }
    }

    /** Base do Chronometer (elapsedRealtime) a partir do fim da contagem; o restante nunca fica negativo. */
    private fun countdownBase(countdownTo: Long, now: Long): Long =
        SystemClock.elapsedRealtime() + (countdownTo - now).coerceAtLeast(0)

    private fun openHome(app: Context): PendingIntent {
        // setPackage keeps the link inside this app; NEW_TASK lets the activity start from a
        // non-activity context, and CLEAR_TOP reuses an existing instance on the back stack.
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(HOME_DEEP_LINK)).apply {
            setPackage(app.packageName)
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        }
        // Since Android 12, a PendingIntent must declare FLAG_IMMUTABLE or FLAG_MUTABLE.
        return PendingIntent.getActivity(
            app,
            REQUEST_CODE_OPEN_HOME,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
    }

    /**
     * Converts dp to px with the display density, truncating; 24dp at density 2.75 gives 66px.
     */
    private fun Context.px(dp: Float): Int =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, resources.displayMetrics).toInt()

    /**
     * Enqueues a one-shot network fetch for the stored account; does nothing when no account id is
     * stored.
     */
    private fun requestRefresh(app: Context, prefs: SharedPreferences, now: Long) {
        val accountId = prefs.getString("heat_couple_widget_user_id", null)
        if (accountId.isNullOrEmpty()) return

        // Enfileira o refresh no máximo uma vez a cada REFRESH_THROTTLE_MS.
        if (now - prefs.getLong(KEY_REFRESH_REQUESTED_AT, 0L) < REFRESH_THROTTLE_MS) return
        // The stamp is written before enqueuing, so a failed or dropped request still blocks
        // another for 15 minutes; stamped at 10:00, a call at 10:10 (600_000 ms later) returns
        // early.
        prefs.edit().putLong(KEY_REFRESH_REQUESTED_AT, now).apply()

        // KEEP leaves existing pending or running work of the same unique name in place and drops
        // this request; the worker waits for a connected network.
        WorkManager.getInstance(app).enqueueUniqueWork(
            WidgetPushReceiver.WORK_NAME,
            ExistingWorkPolicy.KEEP,
            OneTimeWorkRequestBuilder<MissingYouStatusRefreshWorker>()
                .setInputData(Data.Builder().putString("account_id", accountId).build())
                .setConstraints(
                    Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build(),
                )
                .build(),
        )
    }

    private fun views(app: Context, schedule: FireSchedule?, now: Long, options: Bundle): RemoteViews {
        // The width is 0 when the host reports none, and 0 is outside 1..249, so such widgets get
        // the medium layout; 180 dp gives "sm" and 250 dp gives "md".
        val minWidth = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 0)
        val isSmall = minWidth in 1..<MEDIUM_MIN_WIDTH_DP
        val size = if (isSmall) "sm" else "md"
        val views = RemoteViews(
            app.packageName,
            if (isSmall) R.layout.couple_widget_fire_small else R.layout.couple_widget_fire,
        )

        // Null when there is no parsed schedule; otherwise the entry at the index returned by
        // findIndexAtOrBefore(now).
        val card = schedule?.entries?.get(schedule.findIndexAtOrBefore(now))

        // Art is set before the null check, so the empty state also shows the placeholder art.
        views.setImageViewResource(R.id.fire_art, artResource(app, card?.art ?: PLACEHOLDER_ART, size))
        // The tap target covers the widget background in both the empty and the filled state.
        views.setOnClickPendingIntent(android.R.id.background, openHome(app))

        // Without a card, content is hidden and the empty view is shown; no text or flame is
        // bound.
        if (card == null) {
            views.setViewVisibility(R.id.fire_content, View.GONE)
            views.setViewVisibility(R.id.fire_empty, View.VISIBLE)
            return views
        }

        views.setViewVisibility(R.id.fire_content, View.VISIBLE)
        views.setViewVisibility(R.id.fire_empty, View.GONE)
        views.setImageViewResource(
            R.id.fire_flame,
            if (card.alert) R.drawable.fire_flame_alert else R.drawable.fire_flame_main,
        )

        // Todos os offsets vêm do estilo da arte.
        val metrics = CardStyle(card.art)
        if (isSmall) {
            bindSmall(app, views, card, metrics, now)
            return views
        }
        bindMedium(app, views, card, metrics, now)
        return views
    }

    override fun onUpdate(context: Context, manager: AppWidgetManager, ids: IntArray) {
        val app = context.applicationContext
        val prefs = app.getSharedPreferences("heat_couple_widget", Context.MODE_PRIVATE)
        // The schedule and `now` are read once and shared by all ids in this call, so every
        // instance shows the same entry.
        val schedule = FireSchedule.parseSchedule(prefs.getString("heat_couple_fire_json", null))
        val now = System.currentTimeMillis()

        // Each id is rendered in its own try, so one failing widget is logged and the rest still
        // update.
        ids.forEach {
            try {
                manager.updateAppWidget(it, views(app, schedule, now, manager.getAppWidgetOptions(it)))
            } catch (e: Exception) {
                Log.w(TAG, "Widget $it not updated", e)
            }
        }

        // When parseSchedule yields null, no alarm is left pending.
        if (schedule == null) {
            WidgetAlarmScheduler.cancelAlarm(app)
            return
        }

        // A known next start takes priority; the refresh path below runs only when nextStartTime
        // returns null.
        val nextStart = schedule.nextStartTime(now)
        if (nextStart != null) {
            WidgetAlarmScheduler.scheduleAlarm(app, nextStart)
            return
        }

        // Sem próximo início na agenda: pede um refresh e agenda uma nova
        // tentativa em 1h caso o fetch falhe.
        requestRefresh(app, prefs, now)
        // The retry alarm is set even when requestRefresh returned early because of throttling or
        // a missing account.
        WidgetAlarmScheduler.scheduleAlarm(app, now + RETRY_AFTER_FAILURE_MS)
    }

    override fun onAppWidgetOptionsChanged(
        context: Context,
        manager: AppWidgetManager,
        id: Int,
        newOptions: Bundle,
    ) {
        // A resize changes OPTION_APPWIDGET_MIN_WIDTH, so rerunning onUpdate for this id can
        // switch between the small and medium layouts; it also reschedules the alarm.
        onUpdate(context, manager, intArrayOf(id))
    }

    /**
     * Called when the last instance of this widget is removed, so the pending alarm is cancelled.
     */
    override fun onDisabled(context: Context) = WidgetAlarmScheduler.cancelAlarm(context)
}

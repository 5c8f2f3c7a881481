/*
 * Decides, without Android types, how a fire live-update push changes what is shown. toShowState
 * reads the payload through a key lookup, ignores other categories, and drops start or end events
 * stamped earlier than the last recorded cancel or start. buildShow turns a start payload into a
 * Show, but only if its end time falls within the next 24 hours.
 */
package com.lorvavex.heatcouple

/**
 * Lógica pura (sem Android) do receiver de Live Update do fogo.
 */
object FireLiveUpdateLogic {

    /**
     * Only null falls back, so a zero epoch is kept.
     */
    fun valueOrDefault(epoch: Long?, fallback: Long): Long = epoch ?: fallback

    fun isFireLiveUpdateEnd(data: (String) -> String?): Boolean =
        data("category") == "fire_live_update" && data("event") == "end"

    /**
     * A null channelId never matches, while a null tag counts as a reminder.
     */
    fun isReminderNotification(channelId: String?, tag: String?, reminderChannelId: String): Boolean =
        channelId == reminderChannelId && (tag == null || tag.startsWith("FCM-Notification"))

    /**
     * The comparison is strict, so an event stamped exactly at lastCancelMs is not stale.
     */
    fun isBeforeStart(eventTimestampMs: Long?, lastCancelMs: Long): Boolean =
        eventTimestampMs != null && eventTimestampMs < lastCancelMs

    fun isBeforeEnd(eventTimestampMs: Long?, lastStartMs: Long): Boolean =
        eventTimestampMs != null && eventTimestampMs < lastStartMs

    fun toShowState(
        data: (String) -> String?,
        nowMs: Long,
        eventWallclockMs: Long?,
        lastCancelMs: Long,
        lastStartMs: Long
    ): FireShowState? {
        if (data("category") != "fire_live_update") return null
        return when (data("event")) {
            "start" -> {
                // A start stamped before lastCancelMs is stale and ignored. A missing timestamp is
                // never treated as stale.
                if (isBeforeStart(eventWallclockMs, lastCancelMs)) null
                else buildShow(data, nowMs)
            }
            "end" -> if (isBeforeEnd(eventWallclockMs, lastStartMs)) null else FireShowState.Ended
            else -> null
        }
    }

    fun buildShow(data: (String) -> String?, nowMs: Long): FireShowState? {
        val endsAtSec = data("endsAt")?.trim()?.toLongOrNull() ?: return null
        // endsAt arrives in seconds, so "1000" becomes 1_000_000 ms.
        val endsAtMs = endsAtSec * 1000
        if (endsAtMs <= nowMs) return null
        // 86_400_000 ms is 24 hours, so an end time already past or more than a day ahead yields
        // null.
        if (endsAtMs > nowMs + 86_400_000L) return null
        // A zero, negative or unparsable streak becomes null, and so does a blank userName.
        val currentStreak = data("currentStreak")?.trim()?.toIntOrNull()?.takeIf { it > 0 }
        val userName = data("userName")?.trim()?.takeIf { it.isNotEmpty() }
        return FireShowState.Show(endsAtMs, userName, currentStreak)
    }
}

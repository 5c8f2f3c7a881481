package com.lorvavex.heatcouple

/**
 * Estado de exibição do Live Update do fogo.
 */
sealed interface FireShowState {
    /**
     * End time is in epoch milliseconds. Name and streak may be absent.
     */
    data class Show(val endsAtMs: Long, val userName: String?, val currentStreak: Int?) : FireShowState
    object Ended : FireShowState
}

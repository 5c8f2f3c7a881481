/*
 * Immutable snapshot of one fire-card state and the week strip shown with it.
 */
package heat.widget

data class FireCard(
    val startsAtMs: Long,
    val art: String,
    val count: Int,
    val title: String,
    val medium: String,
    val small: String,
    val alert: Boolean,
    val countdownToMs: Long?,
    val week: List<FireWeekDay>,
)

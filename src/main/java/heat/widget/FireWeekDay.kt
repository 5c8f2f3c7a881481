/*
 * One day of the fire week strip: its date, lit and today flags.
 */
package heat.widget

data class FireWeekDay(
    val date: String,
    val lit: Boolean,
    val today: Boolean,
)

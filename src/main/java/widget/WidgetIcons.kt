package widget

/**
 * Drawable ids of the lock-screen widgets' icons.
 */
object WidgetIcons {
    const val Dias = R.drawable.ic_lock_dias
    const val Juntos = R.drawable.ic_lock_juntos
}

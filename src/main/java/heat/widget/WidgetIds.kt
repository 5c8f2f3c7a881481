package heat.widget

/**
 * View ids of the photo widget's layout.
 */
object WidgetIds {
    const val photoView = R.id.widget_photo
    const val placeholderView = R.id.widget_photo_placeholder
    const val hiddenView = R.id.widget_photo_loading
}

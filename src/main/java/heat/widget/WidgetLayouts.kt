/*
 * Holds the layout resource id used for the photo widget.
 */
package heat.widget

object WidgetLayouts {
    const val photoWidget = R.layout.couple_widget_photo
}

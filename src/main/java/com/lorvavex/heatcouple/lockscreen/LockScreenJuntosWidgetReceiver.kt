package com.lorvavex.heatcouple.lockscreen

import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.GlanceAppWidgetReceiver
import lockscreen.LockScreenJuntosWidget

/**
 * BroadcastReceiver for LockScreen Together Since Widget
 * Handles widget lifecycle and updates
 */
class LockScreenJuntosWidgetReceiver : GlanceAppWidgetReceiver() {
    /**
     * The receiver forwards update and lifecycle broadcasts to this Glance widget instance.
     */
    override val glanceAppWidget: GlanceAppWidget = LockScreenJuntosWidget()
}

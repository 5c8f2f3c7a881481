package com.lorvavex.heatcouple.lockscreen

import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.GlanceAppWidgetReceiver
import lockscreen.LockScreenLoveWidget

/**
 * BroadcastReceiver for LockScreen Love Widget
 * Handles widget lifecycle and updates
 */
class LockScreenLoveWidgetReceiver : GlanceAppWidgetReceiver() {
    /**
     * The receiver forwards update and lifecycle broadcasts to this Glance widget instance.
     */
    override val glanceAppWidget: GlanceAppWidget = LockScreenLoveWidget()
}

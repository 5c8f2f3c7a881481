package com.lorvavex.heatcouple.lockscreen

import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.GlanceAppWidgetReceiver
import lockscreen.LockScreenDiasWidget

/**
 * BroadcastReceiver for LockScreen Days Widget
 * Handles widget lifecycle and updates
 */
class LockScreenDiasWidgetReceiver : GlanceAppWidgetReceiver() {
    /**
     * The receiver forwards update and lifecycle broadcasts to this Glance widget instance.
     */
    override val glanceAppWidget: GlanceAppWidget = LockScreenDiasWidget()
}

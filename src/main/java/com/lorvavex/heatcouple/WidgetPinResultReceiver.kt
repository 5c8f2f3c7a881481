package com.lorvavex.heatcouple

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class WidgetPinResultReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // Every pin result tells the Dart side that the widget was pinned, whatever the intent carries.
        WidgetAddGuideHandler.notifyPinnedOnMainThread()
    }
}

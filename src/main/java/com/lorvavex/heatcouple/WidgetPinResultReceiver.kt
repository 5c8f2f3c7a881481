package com.lorvavex.heatcouple

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class WidgetPinResultReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // Every pin result leads to the home screen, whatever the intent carries.
        WidgetAddGuideHandler.goToHomeScreen()
    }
}

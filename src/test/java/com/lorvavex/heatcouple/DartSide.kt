package com.lorvavex.heatcouple

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProviderInfo
import android.content.ComponentName
import android.content.Context
import android.content.IntentFilter
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import io.flutter.plugin.common.MethodChannel
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** A channel's answer, as the Dart side sees it. */
data class Reply(val value: Any?, val error: String? = null, val notImplemented: Boolean = false)

/**
 * Plays the Dart side for the tests: starts MainActivity, with WorkManager's test driver under
 * it, and calls the channels that the activity registers.
 */
class DartSide {
    val context: Context = RuntimeEnvironment.getApplication()

    init {
        // Robolectric hands an explicit broadcast to every receiver whose filter matches its
        // action; Android hands it to the named component alone. Registered again with no
        // action, the manifest's receivers get only what is sent to them by name, as there.
        shadowOf(RuntimeEnvironment.getApplication()).registeredReceivers.map { it.broadcastReceiver }.distinct().forEach {
            context.unregisterReceiver(it)
            context.registerReceiver(it, IntentFilter(), Context.RECEIVER_NOT_EXPORTED)
        }
        WorkManagerTestInitHelper.initializeTestWorkManager(
            context,
            Configuration.Builder().setExecutor(SynchronousExecutor()).build(),
        )
    }

    val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    val activity: MainActivity = controller.get()
    val messenger = activity.flutterEngine.dartExecutor.dartMessenger
    val widgets: AppWidgetManager = AppWidgetManager.getInstance(context)
    val prefs = context.getSharedPreferences("heat_couple_widget", Context.MODE_PRIVATE)

    /** Sends a method call to [channel]; [onReply] gets the answer whenever the app gives it. */
    fun send(channel: String, method: String, arguments: Any? = null, onReply: (Reply) -> Unit) =
        MethodChannel(messenger, channel).invokeMethod(
            method,
            arguments,
            object : MethodChannel.Result {
                override fun success(result: Any?) = onReply(Reply(result))
                override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) = onReply(Reply(null, errorCode))
                override fun notImplemented() = onReply(Reply(null, notImplemented = true))
            },
        )

    fun call(channel: String, method: String, arguments: Any? = null): Reply {
        var reply: Reply? = null
        send(channel, method, arguments) { reply = it }
        waitUntil { reply != null }
        return reply!!
    }

    fun widget(method: String, arguments: Any? = null) = call("com.heatgame.app/couple_widget", method, arguments)

    /** Places a widget of [provider] and gives its id; ids are never reused in a run. */
    fun place(provider: Class<*>): Int {
        val id = nextId++
        shadowOf(widgets).addBoundWidget(id, AppWidgetProviderInfo().apply { this.provider = ComponentName(context, provider) })
        return id
    }

    fun view(id: Int): View = shadowOf(widgets).getViewFor(id)

    fun text(id: Int, viewId: Int) = (view(id).findViewById<TextView>(viewId)).text.toString()

    /** Every text that the widget [id] shows, or none while it has no view. */
    fun widgetTexts(id: Int): List<String> = shadowOf(widgets).getViewFor(id)?.let { texts(it) }.orEmpty()

    fun shown(id: Int, viewId: Int) = shadowOf(widgets).getViewFor(id)?.findViewById<View>(viewId)?.visibility == View.VISIBLE

    fun work(name: String): List<WorkInfo> = WorkManager.getInstance(context).getWorkInfosForUniqueWork(name).get()

    val driver get() = WorkManagerTestInitHelper.getTestDriver(context)!!

    companion object {
        private var nextId = 100

        /** Runs the main looper, in small steps, until [done], at least once, or 30 s have passed. */
        fun waitUntil(done: () -> Boolean) {
            val until = System.currentTimeMillis() + 30_000
            do {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
                Thread.sleep(10)
            } while (!done() && System.currentTimeMillis() < until)
            // What the last step handed to the main thread.
            shadowOf(Looper.getMainLooper()).idle()
        }

        /** Every text that [view] shows. */
        fun texts(view: View): List<String> = when (view) {
            is TextView -> listOf(view.text.toString())
            is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
            else -> emptyList()
        }
    }
}

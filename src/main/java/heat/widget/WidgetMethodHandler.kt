/*
 * Answers Flutter method-channel calls by passing them to ReminderNotifier: "isActive" reports
 * whether the reminder is showing, "show" posts it and replies with whether it was posted, "end"
 * cancels it, and any other method is reported as not implemented.
 */
package heat.widget

import android.content.Context
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class WidgetMethodHandler(
    private val context: Context,
) : MethodChannel.MethodCallHandler {

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "isActive" -> result.success(ReminderNotifier.isReminderShowing(context))

            "show" -> {
                val title = call.argument<String>("title")
                val body = call.argument<String>("body")
                val deepLink = call.argument<String>("deepLink")
                val channelName = call.argument<String>("channelName")
                // Read as Number because the channel codec may deliver an integer as Int or Long;
                // a missing value stays null and showReminder then uses its default lifetime.
                val timeoutMsArg = call.argument<Number>("lifetimeMs")

                // Any missing string argument replies false without posting anything.
                if (title == null || body == null || deepLink == null || channelName == null) {
                    result.success(false)
                    return
                }

                val shown = ReminderNotifier.showReminder(
                    context,
                    title,
                    body,
                    deepLink,
                    channelName,
                    timeoutMs = timeoutMsArg?.toLong(),
                )
                result.success(shown)
            }

            "end" -> {
                ReminderNotifier.cancelReminder(context)
                // "end" always replies null, whether or not a reminder was showing.
                result.success(null)
            }

            else -> result.notImplemented()
        }
    }
}

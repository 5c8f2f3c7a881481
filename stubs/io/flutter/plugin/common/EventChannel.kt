// Stand-in for the Flutter embedding's EventChannel: the Dart side starts and stops a stream with
// the method calls "listen" and "cancel" on the channel's name.
package io.flutter.plugin.common

class EventChannel(private val messenger: BinaryMessenger, private val name: String) {

    /** Where a stream's events go; the app emits none yet. */
    interface EventSink

    interface StreamHandler {
        fun onListen(arguments: Any?, sink: EventSink?)
        fun onCancel(arguments: Any?)
    }

    fun setStreamHandler(handler: StreamHandler?) {
        messenger.setMessageHandler(
            name,
            handler?.let {
                BinaryMessenger.MessageHandler { message, reply ->
                    val call = message as MethodCall
                    when (call.method) {
                        "listen" -> it.onListen(call.arguments, object : EventSink {})
                        "cancel" -> it.onCancel(call.arguments)
                        else -> return@MessageHandler reply(null)
                    }
                    reply(listOf(null))
                }
            },
        )
    }
}

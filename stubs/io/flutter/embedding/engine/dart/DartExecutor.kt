// Stand-in for the Flutter embedding's DartExecutor. No Dart runs here: the Dart side is whoever
// holds [dartMessenger] (the README's example, the tests).
package io.flutter.embedding.engine.dart

import io.flutter.plugin.common.BinaryMessenger

class DartExecutor {
    private val appHandlers = HashMap<String, BinaryMessenger.MessageHandler>()
    private val dartHandlers = HashMap<String, BinaryMessenger.MessageHandler>()

    /** The app's end: its handlers get what the Dart side sends, and what it sends reaches the Dart side. */
    val binaryMessenger: BinaryMessenger = End(appHandlers, dartHandlers)

    /** The Dart side's end. */
    val dartMessenger: BinaryMessenger = End(dartHandlers, appHandlers)

    private class End(
        private val own: MutableMap<String, BinaryMessenger.MessageHandler>,
        private val other: Map<String, BinaryMessenger.MessageHandler>,
    ) : BinaryMessenger {
        override fun setMessageHandler(channel: String, handler: BinaryMessenger.MessageHandler?) {
            if (handler == null) own.remove(channel) else own[channel] = handler
        }

        override fun send(channel: String, message: Any?, reply: ((Any?) -> Unit)?) {
            val handler = other[channel]
            if (handler == null) reply?.invoke(null) else handler.onMessage(message) { reply?.invoke(it) }
        }
    }
}

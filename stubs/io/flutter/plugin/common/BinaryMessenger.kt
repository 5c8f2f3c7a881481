// Stand-in for the Flutter embedding's BinaryMessenger (no registry serves Flutter): one end of the
// link between the app and the Dart side. Messages pass as objects; nothing is encoded.
package io.flutter.plugin.common

interface BinaryMessenger {
    /** Handles a message sent to a channel; [reply] answers the sender. */
    fun interface MessageHandler {
        fun onMessage(message: Any?, reply: (Any?) -> Unit)
    }

    fun setMessageHandler(channel: String, handler: MessageHandler?)

    /** Sends [message] to the other end's handler of [channel]; with none there, [reply] gets null. */
    fun send(channel: String, message: Any?, reply: ((Any?) -> Unit)? = null)
}

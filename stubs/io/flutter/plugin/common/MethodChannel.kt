// Stand-in for the Flutter embedding's MethodChannel: method calls by channel name over a
// BinaryMessenger. A reply is a one-item list for success, [code, message, details] for an error,
// and null for a method that is not implemented.
package io.flutter.plugin.common

class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {

    fun interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    interface Result {
        fun success(result: Any?)
        fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)
        fun notImplemented()
    }

    fun setMethodCallHandler(handler: MethodCallHandler?) {
        messenger.setMessageHandler(
            name,
            handler?.let {
                BinaryMessenger.MessageHandler { message, reply ->
                    it.onMethodCall(
                        message as MethodCall,
                        object : Result {
                            override fun success(result: Any?) = reply(listOf(result))
                            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) =
                                reply(listOf(errorCode, errorMessage, errorDetails))
                            override fun notImplemented() = reply(null)
                        },
                    )
                }
            },
        )
    }

    fun invokeMethod(method: String, arguments: Any?, callback: Result? = null) {
        messenger.send(name, MethodCall(method, arguments)) { reply ->
            val envelope = reply as List<*>?
            when {
                callback == null -> Unit
                envelope == null -> callback.notImplemented()
                envelope.size == 1 -> callback.success(envelope[0])
                else -> callback.error(envelope[0] as String, envelope[1] as String?, envelope[2])
            }
        }
    }
}

// Stand-in for the Flutter embedding's MethodCall: a method name and its arguments.
package io.flutter.plugin.common

class MethodCall(val method: String, val arguments: Any?) {
    /** The value under [key] when the arguments are a map, else null. */
    @Suppress("UNCHECKED_CAST")
    fun <T> argument(key: String): T? = (arguments as? Map<String, Any?>)?.get(key) as T?
}

// Stand-in for the Flutter embedding's PluginRegistry callbacks.
package io.flutter.plugin.common

interface PluginRegistry {
    fun interface RequestPermissionsResultListener {
        fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray): Boolean
    }
}

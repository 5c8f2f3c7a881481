// Stand-in for the Flutter embedding's ActivityPluginBinding: the activity, and the listeners of
// its permission results.
package io.flutter.embedding.engine.plugins.activity

import android.app.Activity
import io.flutter.plugin.common.PluginRegistry

class ActivityPluginBinding(val activity: Activity) {
    private val permissionListeners = ArrayList<PluginRegistry.RequestPermissionsResultListener>()

    fun addRequestPermissionsResultListener(listener: PluginRegistry.RequestPermissionsResultListener) {
        permissionListeners.add(listener)
    }

    fun removeRequestPermissionsResultListener(listener: PluginRegistry.RequestPermissionsResultListener) {
        permissionListeners.remove(listener)
    }

    /** Hands a permission result to the listeners until one takes it. */
    fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray): Boolean =
        permissionListeners.toList().any { it.onRequestPermissionsResult(requestCode, permissions, grantResults) }
}

// Stand-in for the Flutter embedding's FlutterFragmentActivity: creates the engine on create, lets
// the app configure it, attaches its plugins to this activity and hands them permission results.
package io.flutter.embedding.android

import android.app.Activity
import android.os.Bundle
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding

open class FlutterFragmentActivity : Activity() {
    lateinit var flutterEngine: FlutterEngine
        private set
    private lateinit var pluginBinding: ActivityPluginBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        flutterEngine = FlutterEngine(this)
        configureFlutterEngine(flutterEngine)
        pluginBinding = ActivityPluginBinding(this)
        flutterEngine.plugins.attachToActivity(pluginBinding)
    }

    open fun configureFlutterEngine(flutterEngine: FlutterEngine) {}

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        pluginBinding.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    override fun onDestroy() {
        flutterEngine.plugins.detachFromActivity()
        super.onDestroy()
    }
}

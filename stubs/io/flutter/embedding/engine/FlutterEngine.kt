// Stand-in for the Flutter embedding's FlutterEngine: the channel link and the plugins on it.
package io.flutter.embedding.engine

import android.content.Context
import io.flutter.embedding.engine.dart.DartExecutor
import io.flutter.embedding.engine.plugins.PluginRegistry

class FlutterEngine(context: Context) {
    val dartExecutor = DartExecutor()
    val plugins = PluginRegistry(context.applicationContext, dartExecutor.binaryMessenger)
}

/*
 * Hosts the Flutter UI and, while the engine is being configured, connects native code to Dart. It
 * adds the device-services plugin, binds two named method channels to their handlers using the
 * application context, and builds a widget-add guide handler on the same binary messenger.
 */
package com.lorvavex.heatcouple

import io.flutter.embedding.android.FlutterFragmentActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel

import heat.widget.WidgetMethodHandler
import plugin.DeviceServicesPlugin

/**
 * Flutter 엔진 설정, 플랫폼 채널 등록
 */
class MainActivity : FlutterFragmentActivity() {
    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        flutterEngine.plugins.add(DeviceServicesPlugin())

        // Channel names must match the Dart side exactly, or calls fail with a missing-plugin
        // error.
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, "com.heatgame.app/couple_widget").setMethodCallHandler(
            WidgetChannelHandler(applicationContext),
        )

        MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            "com.heatgame.app/onboarding_reminder",
        ).setMethodCallHandler(WidgetMethodHandler(applicationContext))

        // 부수 효과만을 위해 생성하며, 인스턴스는 보관하지 않는다.
        WidgetAddGuideHandler(applicationContext, flutterEngine.dartExecutor.binaryMessenger)
    }
}

package plugin

import android.Manifest
import android.content.pm.PackageManager
import com.lorvavex.heatcouple.DartSide
import com.lorvavex.heatcouple.Reply
import io.flutter.plugin.common.MethodCall
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DeviceServicesPluginTest {
    private val dart = DartSide()

    private fun call(method: String) = dart.call("paywallo_flutter", method).value

    @Test fun answersFromTheDevice() {
        assertEquals("15", call("platformVersion"))
        // No Google service is reachable here.
        assertEquals(null, call("getPushToken"))
        assertEquals(mapOf("aaid" to null), call("getAdvertisingId"))
        assertEquals(null, call("getInstallReferrer"))
        var listening: Any? = "no reply"
        dart.messenger.send("paywallo_flutter/token_refresh", MethodCall("listen", null)) { listening = it }
        assertEquals(listOf(null), listening)
    }

    @Test fun pushPermissionGoesThroughTheActivity() {
        val replies = mutableListOf<Reply>()
        io.flutter.plugin.common.MethodChannel(dart.messenger, "paywallo_flutter").invokeMethod("requestPushPermission", null,
            object : io.flutter.plugin.common.MethodChannel.Result {
                override fun success(result: Any?) { replies += Reply(result) }
                override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {}
                override fun notImplemented() {}
            })
        assertEquals(listOf<Reply>(), replies)
        // One request at a time.
        assertEquals("notDetermined", call("requestPushPermission"))
        val asked = shadowOf(dart.activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), asked.requestedPermissions.toList())

        dart.activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals(listOf(Reply("denied")), replies)

        call("requestPushPermission")
        val again = shadowOf(dart.activity).lastRequestedPermission
        shadowOf(dart.activity.application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        dart.activity.onRequestPermissionsResult(again.requestCode, again.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertEquals("granted", call("requestPushPermission"))
    }

    @Test fun pushPermissionWithoutAnActivityIsNotDetermined() {
        dart.controller.pause().stop().destroy()
        assertEquals("notDetermined", call("requestPushPermission"))
    }
}

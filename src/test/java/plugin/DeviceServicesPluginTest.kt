/*
 * Calls the paywallo_flutter channel as the Dart side and checks the answers built from the
 * Robolectric device: the platform version, the push token, the advertising id and install
 * referrer when no service is reachable, the Play Store referrer service once one is bound, and
 * the notification permission flow through the activity. The referrer test installs a store
 * package, its service intent filter and a binder, so the plugin's bind finds them. The permission
 * test shows that a request's reply waits for onRequestPermissionsResult.
 */
package plugin

import android.Manifest
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Bundle
import com.google.android.finsky.externalreferrer.IGetInstallReferrerService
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
        // The token_refresh event channel acknowledges listen with a one-item list holding null,
        // its success reply.
        assertEquals(listOf(null), listening)
    }

    @Test fun installReferrerAnswersWithTheStoreServicePayload() {
        val bind = "com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE"
        val store = ComponentName("com.android.vending", "com.google.android.finsky.externalreferrer.GetInstallReferrerService")
        shadowOf(dart.context.packageManager).apply {
            installPackage(PackageInfo().apply { packageName = store.packageName; versionCode = 80837300 })
            addServiceIfNotPresent(store)
            addIntentFilterForService(store, IntentFilter(bind))
        }
        val service = object : IGetInstallReferrerService.Stub() {
            override fun c(request: Bundle) = Bundle().apply {
                putString("install_referrer", "utm_source=${request.getString("package_name")}")
                // The binder echoes the package name it was asked about, so the expected raw
                // referrer shows the app asking with its own package name. The timestamp comes
                // back as a string.
                putLong("referrer_click_timestamp_seconds", 1_700_000_000)
            }
        }
        shadowOf(dart.activity.application).setComponentNameAndServiceForBindServiceForIntent(
            Intent(bind).setComponent(store), store, service,
        )
        assertEquals(
            mapOf("raw" to "utm_source=com.lorvavex.heatcouple", "source" to "play_store", "clickTimestampSeconds" to "1700000000"),
            call("getInstallReferrer"),
        )
    }

    @Test fun pushPermissionGoesThroughTheActivity() {
        val replies = mutableListOf<Reply>()
        dart.send("paywallo_flutter", "requestPushPermission") { replies += it }
        // No reply yet: the first request stays open until the permission result arrives.
        assertEquals(listOf<Reply>(), replies)
        // One request at a time.
        assertEquals("notDetermined", call("requestPushPermission"))
        val asked = shadowOf(dart.activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), asked.requestedPermissions.toList())

        dart.activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        // The denied result answers the first, pending request.
        assertEquals(listOf(Reply("denied")), replies)

        call("requestPushPermission")
        val again = shadowOf(dart.activity).lastRequestedPermission
        shadowOf(dart.activity.application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        dart.activity.onRequestPermissionsResult(again.requestCode, again.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        // Once the permission is granted, a request is answered at once with granted.
        assertEquals("granted", call("requestPushPermission"))
    }

    @Test fun pushPermissionWithoutAnActivityIsNotDetermined() {
        // With the activity destroyed, the plugin has no activity to ask through.
        dart.controller.pause().stop().destroy()
        assertEquals("notDetermined", call("requestPushPermission"))
    }
}

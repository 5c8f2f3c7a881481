/*
 * Bridges Flutter method calls to Android device services: a push token, Play install referrer
 * data, the advertising ID and the notification permission status. Calls arrive on the method
 * channel set up in onAttachedToEngine and are dispatched by onMethodCall. Token and advertising
 * ID lookups run on the IO dispatcher and reply from the main-thread scope. The install referrer
 * path replies through postResult, guarded by a per-call flag. The permission path keeps one
 * pending result, answered by onRequestPermissionsResult or by activity detach, so at most one
 * system prompt is outstanding.
 */
package plugin

import android.Manifest
import android.app.Activity
import android.app.NotificationManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.android.installreferrer.api.InstallReferrerClient
import com.android.installreferrer.api.InstallReferrerStateListener
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.messaging.FirebaseMessaging
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.PluginRegistry
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class DeviceServicesPlugin :
    FlutterPlugin,
    ActivityAware,
    MethodChannel.MethodCallHandler,
    PluginRegistry.RequestPermissionsResultListener {

    private lateinit var channel: MethodChannel
    private lateinit var refreshChannel: EventChannel
    private lateinit var appContext: Context
    private var activity: Activity? = null
    private var activityBinding: ActivityPluginBinding? = null
    /**
     * The Main dispatcher makes each result.success run on the platform thread. SupervisorJob
     * keeps one failed launch from cancelling the others.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    /**
     * Set only while a POST_NOTIFICATIONS request is in flight. While it is non-null, new requests
     * are answered notDetermined instead of prompting.
     */
    private var pendingPermissionResult: MethodChannel.Result? = null

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        appContext = binding.applicationContext
        channel = MethodChannel(binding.binaryMessenger, "paywallo_flutter")
        channel.setMethodCallHandler(this)
        refreshChannel = EventChannel(binding.binaryMessenger, "paywallo_flutter/token_refresh")
        refreshChannel.setStreamHandler(RefreshStreamHandler)
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel.setMethodCallHandler(null)
        refreshChannel.setStreamHandler(null)
    }

    /**
     * Registers for permission results so onRequestPermissionsResult sees the answer to the prompt
     * started in handleNotificationPermission.
     */
    override fun onAttachedToActivity(binding: ActivityPluginBinding) { activity = binding.activity; activityBinding = binding; binding.addRequestPermissionsResultListener(this) }
    /**
     * Config changes detach and then reattach, so the listener is removed before it is added again
     * and is never registered twice. A pending permission request stays, as the recreated activity
     * delivers its result.
     */
    override fun onDetachedFromActivityForConfigChanges() { activityBinding?.removeRequestPermissionsResultListener(this); activityBinding = null; activity = null }
    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) { onAttachedToActivity(binding) }
    // No result comes once the activity is gone: the pending request is answered, so later ones can ask again.
    override fun onDetachedFromActivity() { onDetachedFromActivityForConfigChanges(); pendingPermissionResult?.success("notDetermined"); pendingPermissionResult = null }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "platformVersion" -> result.success(Build.VERSION.RELEASE)
            "getPushToken" -> scope.launch {
                // fetchPushToken can block for up to 5 seconds in Tasks.await, so it runs on IO.
                // The reply then resumes on Main, and null reaches Dart on any failure.
                val token = withContext(Dispatchers.IO) { fetchPushToken() }
                result.success(token)
            }
            "getInstallReferrer" -> { handleInstallReferrer(result) }
            "getAdvertisingId" -> scope.launch {
                val data = try {
                    // When the user limits ad tracking, the id is sent as null. Dart then gets
                    // {aaid: null}, the same map it gets when the lookup throws.
                    withContext(Dispatchers.IO) { val info = AdvertisingIdClient.getAdvertisingIdInfo(appContext); mapOf("aaid" to (if (info.isLimitAdTrackingEnabled) null else info.id)) }
                } catch (_: Throwable) { mapOf("aaid" to null) }
                result.success(data)
            }
            "requestPushPermission" -> handleNotificationPermission(result)
            else -> result.notImplemented()
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray): Boolean {
        // Only the request code passed by handleNotificationPermission is claimed. Other codes
        // return false so other listeners can handle them.
        if (requestCode != 8791) return false
        val pending = pendingPermissionResult ?: return false
        pendingPermissionResult = null
        // An empty grantResults, as from an interrupted request, counts as denied.
        val status = if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) "granted" else "denied"
        pending.success(status)
        return true
    }

    // Firebase and the Tasks API are reached through reflection; any failure yields null.
    private fun fetchPushToken(): String? = try {
        val messaging = FirebaseMessaging::class.java.getMethod("getInstance").invoke(null)
        val task = FirebaseMessaging::class.java.getMethod("getToken").invoke(messaging)
        // Looks up the await(Task, long, TimeUnit) overload. The primitive long type is needed for
        // the lookup to match.
        val await = Tasks::class.java.getMethod("await", Task::class.java, Long::class.javaPrimitiveType, TimeUnit::class.java)
        // The safe cast turns a non-String result into null. A timeout throws and is caught below.
        await.invoke(null, task, 5L, TimeUnit.SECONDS) as? String
    } catch (_: Throwable) { null }

    private inner class InstallReferrerListener(private val replied: AtomicBoolean, private val handler: Handler, private val result: MethodChannel.Result, private val client: InstallReferrerClient) : InstallReferrerStateListener {
        /**
         * On OK, builds a string map with raw and source, adding each timestamp only when it is
         * positive; for example, a click timestamp of 0 is left out. Missing details or a missing
         * raw referrer string yields null. Both branches reply and then close the connection.
         */
        override fun onInstallReferrerSetupFinished(code: Int) { when (code) { InstallReferrerClient.InstallReferrerResponse.OK -> { val details = try { client.installReferrer } catch (_: Throwable) { null }; val raw = details?.installReferrer; val payload = if (details != null && raw != null) { mutableMapOf<String, String>( "raw" to raw, "source" to "play_store").apply { val click = details.referrerClickTimestampSeconds; if (click > 0L) put("clickTimestampSeconds", click.toString()); val begin = details.installBeginTimestampSeconds; if (begin > 0L) put("installBeginTimestampSeconds", begin.toString()) } } else null; postResult(replied, handler, result, payload) ; try { client.endConnection() } catch (_: Throwable) {} } else -> { postResult(replied, handler, result, null); try { client.endConnection() } catch (_: Throwable) {} } } }
        /**
         * A disconnect after a reply sends nothing, because the shared flag already holds true.
         */
        override fun onInstallReferrerServiceDisconnected() { postResult(replied, handler, result, null) }
    }

    /**
     * The flag and main-looper handler are created per call and shared with the listener. This way
     * setup failure, setup finish and disconnect together reply only once.
     */
    private fun handleInstallReferrer(result: MethodChannel.Result) { val replied = AtomicBoolean(false); val handler = Handler(Looper.getMainLooper()); try { val client = InstallReferrerClient.newBuilder(appContext).build(); client.startConnection(InstallReferrerListener(replied, handler, result, client)) } catch (_: Throwable) { postResult(replied, handler, result, null) } }

    private fun handleNotificationPermission(result: MethodChannel.Result) {
        // Before Android 13 there is no runtime notification permission, so the app-level
        // notification switch decides. A missing manager counts as granted.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) { val manager = appContext.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager; result.success(if (manager?.areNotificationsEnabled() != false) "granted" else "denied"); return }
        if (ContextCompat.checkSelfPermission(appContext, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) { result.success("granted"); return }
        val currentActivity = activity
        if (currentActivity == null) { result.success("notDetermined"); return }
        // Only one prompt is tracked at a time. A second caller gets notDetermined rather than
        // overwriting the first caller's result.
        if (pendingPermissionResult != null) { result.success("notDetermined"); return }
        // Stored before the request is made so the result listener can find it when the answer
        // arrives.
        pendingPermissionResult = result
        ActivityCompat.requestPermissions(currentActivity, arrayOf(Manifest.permission.POST_NOTIFICATIONS), 8791)
    }

    // Replies at most once, on the main thread.
    private fun postResult(replied: AtomicBoolean, handler: Handler, result: MethodChannel.Result, value: Any?) { if (replied.compareAndSet(false, true)) handler.post { result.success(value) } }

    /**
     * Holds the current sink of the token refresh stream, cleared on cancel. Being an object, it
     * is shared by every plugin instance.
     */
    private object RefreshStreamHandler : EventChannel.StreamHandler {
        private var eventSink: EventChannel.EventSink? = null
        override fun onListen(arguments: Any?, sink: EventChannel.EventSink?) { eventSink = sink }
        override fun onCancel(arguments: Any?) { eventSink = null }
    }
}

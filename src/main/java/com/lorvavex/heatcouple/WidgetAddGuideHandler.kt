package com.lorvavex.heatcouple

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.os.Looper
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/**
 * Canal nativo do guia "Adicionar widget". Expõe à base:
 *
 * - `goHome` — leva o usuário à home do aparelho.
 * - `isPinSupported` / `requestPin` — o caminho "pin direto":
 *   `AppWidgetManager.requestPinAppWidget` mostra ao usuário o widget
 *   escolhido pronto pra colocar. Só em API 26+ com launcher que suporte;
 *   nos outros casos devolve `false`.
 * - `isPipSupported` / `armPip` / `disarmPip` — sem suporte neste canal.
 */
class WidgetAddGuideHandler(
    private val context: Context,
    messenger: BinaryMessenger,
) : MethodChannel.MethodCallHandler {

    private val channel =
        MethodChannel(messenger, "com.heatgame.app/widget_add_guide").also {
            // Each instance registers itself and becomes the channel used by
            // notifyPinnedOnMainThread; a later instance replaces an earlier one.
            it.setMethodCallHandler(this)
            activeChannel = it
        }

    /** Leva o usuário á home do aparelho (sem encerrar o app). */
    fun goToHomeScreen() {
        // NEW_TASK is required because context need not be an Activity, and starting an activity
        // from a non-activity context without it throws.
        val intent = Intent(Intent.ACTION_MAIN)
            .addCategory(Intent.CATEGORY_HOME)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
    }

    /**
     * Se este aparelho/launcher oferece o pin direto (API 26+).
     */
    fun isPinSupported(): Boolean {
        // isRequestPinAppWidgetSupported exists only from API 26 (O), so the check must come
        // first.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return false
        return AppWidgetManager.getInstance(context).isRequestPinAppWidgetSupported
    }

    /**
     * Abre o seletor do launcher com o widget do [widgetId] (uma das chaves
     * de [widgetProviders]) pré-selecionado. Devolve `false` quando o pin
     * não foi lançado (não suportado / id desconhecido).
     *
     * O resultado chega via broadcast a [WidgetPinResultReceiver].
     */
    fun requestPinWidget(widgetId: String?): Boolean {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return false
        // A null or unknown id returns false before touching the manager.
        val providerClass = widgetProviders[widgetId] ?: return false
        val manager = AppWidgetManager.getInstance(context)
        if (!manager.isRequestPinAppWidgetSupported) return false
        val callback = Intent(context, WidgetPinResultReceiver::class.java)
        // From API 31 (S) a PendingIntent must declare mutability; mutable lets the system add the
        // new widget id to the callback.
        val flags = PendingIntent.FLAG_UPDATE_CURRENT or
            (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0)
        // A fixed request code with FLAG_UPDATE_CURRENT reuses one PendingIntent across requests.
        val success = PendingIntent.getBroadcast(context, REQUEST_CODE_PIN, callback, flags)
        return try {
            manager.requestPinAppWidget(ComponentName(context, providerClass), null, success)
        } catch (e: IllegalStateException) {
            false
        }
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "goHome" -> {
                goToHomeScreen()
                result.success(null)
            }
            "isPinSupported" -> result.success(isPinSupported())
            "requestPin" -> {
                val widgetId = call.argument<String>("widgetId")
                result.success(requestPinWidget(widgetId))
            }
            // Picture-in-picture não é suportado por este canal.
            "isPipSupported" -> result.success(false)
            "armPip" -> result.success(false)
            "disarmPip" -> result.success(null)
            else -> result.notImplemented()
        }
    }

    companion object {
        private const val REQUEST_CODE_PIN = 1306

        // Ids aceitos por `requestPin` e a classe do provider de cada widget.
        private val widgetProviders = mapOf(
            "fogo" to CoupleWidgetFireProvider::class.java,
            "foto" to CoupleWidgetPhotoProvider::class.java,
            "saudade" to CoupleWidgetMissingYouProvider::class.java,
        )

        /** Canal da instância criada mais recentemente. */
        private var activeChannel: MethodChannel? = null

        /** Avisa a base, no main thread, que o usuário posicionou o widget pinado. */
        fun notifyPinnedOnMainThread() {
            // MethodChannel calls must run on the main thread. Does nothing if no handler has been
            // created yet.
            Handler(Looper.getMainLooper()).post { activeChannel?.invokeMethod("pinned", null) }
        }
    }
}

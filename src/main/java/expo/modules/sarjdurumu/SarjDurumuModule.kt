/*
 * Exposes charging state to JS through an on-demand `oku` call and an `onSarjDurumuDegisti` event.
 * The event comes from an ACTION_BATTERY_CHANGED receiver registered on create and removed on
 * destroy. Both paths build their payload with durumHaritasi, so they share keys and rules. The
 * receiver remembers the last map it sent and posts each send to the main thread.
 */
package expo.modules.sarjdurumu

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager
import android.os.Handler
import android.os.Looper
import android.util.Log
import expo.modules.kotlin.exception.Exceptions
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

/**
 * Şarj durumunu Android ACTION_BATTERY_CHANGED yayını üzerinden okur ve
 * JS tarafına event olarak yollar.
 *
 * - Sadece durum fiilen değiştiğinde event gönderir.
 */
class SarjDurumuModule : Module() {

  companion object {
    const val TAG = "SarjDurumu"
  }

  /**
   * Throws ReactContextLost once the React context is gone, so any caller here can fail.
   */
  private val context: Context
    get() = appContext.reactContext ?: throw Exceptions.ReactContextLost()

  private var receiver: BroadcastReceiver? = null
  private val mainHandler = Handler(Looper.getMainLooper())
  /**
   * Starts null, so the first broadcast never matches it and is always sent.
   */
  private var sonGonderilen: Map<String, Any?>? = null

  override fun definition() = ModuleDefinition {
    Name("SarjDurumu")

    Events("onSarjDurumuDegisti")

    OnCreate {
      registerReceiver()
    }

    OnDestroy {
      // runCatching covers a lost context or an already removed receiver.
      receiver?.let { runCatching { context.unregisterReceiver(it) } }
      receiver = null
    }

    AsyncFunction("oku") {
      durumHaritasi(bataryaIntenti())
    }
  }

  /**
   * A null receiver returns the current sticky broadcast without registering anything; any failure
   * becomes null.
   */
  private fun bataryaIntenti(): Intent? = runCatching {
    context.applicationContext.registerReceiver(
      null,
      IntentFilter(Intent.ACTION_BATTERY_CHANGED)
    )
  }.getOrNull()

  private fun durumHaritasi(intent: Intent?): Map<String, Any?> {
    if (intent == null) {
      return mapOf(
        "fisTakili" to null,
        "sarjAkiyor" to false,
        "gucKaynagi" to null,
        "bataryaYuzde" to null,
        "durumKodu" to BatteryManager.BATTERY_STATUS_UNKNOWN
      )
    }

    // A -1 default marks a missing extra, which later yields null rather than false.
    val plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1)
    val status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN)
    val level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
    val scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1)

    // Percentage example: level 45, scale 50 gives round(4500/50) = 90; a missing level or a scale
    // of 0 or less gives null.
    return mapOf(
      "fisTakili" to if (plugged < 0) null else plugged > 0,
      "sarjAkiyor" to (status == BatteryManager.BATTERY_STATUS_CHARGING ||
        status == BatteryManager.BATTERY_STATUS_FULL),
      "gucKaynagi" to gucKaynagi(plugged),
      "bataryaYuzde" to if (level < 0 || scale <= 0) null else Math.round(level * 100f / scale),
      "durumKodu" to status
    )
  }

  /**
   * Bits are tested in order, so a value with both AC and USB set reports "ac".
   */
  private fun gucKaynagi(plugged: Int): String? = when {
    plugged < 0 -> null
    plugged == 0 -> "yok"
    (plugged and BatteryManager.BATTERY_PLUGGED_AC) != 0 -> "ac"
    (plugged and BatteryManager.BATTERY_PLUGGED_USB) != 0 -> "usb"
    (plugged and BatteryManager.BATTERY_PLUGGED_WIRELESS) != 0 -> "kablosuz"
    (plugged and BatteryManager.BATTERY_PLUGGED_DOCK) != 0 -> "dock"
    else -> "bilinmeyen"
  }

  private fun registerReceiver() {
    // Keeps repeated calls from registering a second receiver.
    if (receiver != null) return

    receiver = object : BroadcastReceiver() {
      override fun onReceive(ctx: Context, intent: Intent) {
        val yeni = durumHaritasi(intent)
        if (yeni == sonGonderilen) return
        sonGonderilen = yeni

        Log.i(TAG, "Durum degisti: $yeni")
        // Sending happens on the main looper, and a failed send is swallowed.
        mainHandler.post {
          runCatching {
            sendEvent("onSarjDurumuDegisti", yeni)
          }
        }
      }
    }

    val filter = IntentFilter(Intent.ACTION_BATTERY_CHANGED)
    // Registering for a sticky broadcast delivers the current intent right away, so an event
    // follows soon after creation.
    context.registerReceiver(receiver, filter)
  }
}

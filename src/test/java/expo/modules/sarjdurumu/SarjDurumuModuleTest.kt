/*
 * Tests SarjDurumu's oku function and its onSarjDurumuDegisti event by sending sticky
 * ACTION_BATTERY_CHANGED intents through JsSide. The tests check how plug flags, status, level and
 * scale become the returned map, and that an event is sent only when that map changes.
 */
package expo.modules.sarjdurumu

import android.content.Intent
import android.os.BatteryManager
import com.fentazo.uretim.JsSide
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SarjDurumuModuleTest {
  /**
   * Each extra given as null is left out of the intent, so tests can drop plugged, level or scale;
   * status is always put.
   */
  private fun battery(plugged: Int?, status: Int, level: Int?, scale: Int? = 100) =
    Intent(Intent.ACTION_BATTERY_CHANGED).apply {
      plugged?.let { putExtra(BatteryManager.EXTRA_PLUGGED, it) }
      putExtra(BatteryManager.EXTRA_STATUS, status)
      level?.let { putExtra(BatteryManager.EXTRA_LEVEL, it) }
      scale?.let { putExtra(BatteryManager.EXTRA_SCALE, it) }
    }

  private fun state(fisTakili: Boolean?, sarjAkiyor: Boolean, gucKaynagi: String?, bataryaYuzde: Int?, durumKodu: Int) =
    mapOf(
      "fisTakili" to fisTakili, "sarjAkiyor" to sarjAkiyor, "gucKaynagi" to gucKaynagi,
      "bataryaYuzde" to bataryaYuzde, "durumKodu" to durumKodu
    )

  /**
   * The broadcast is sticky, so the following oku call can read it back as the current battery
   * intent.
   */
  private fun JsSide.oku(intent: Intent): Any? {
    activity.sendStickyBroadcast(intent)
    return call("SarjDurumu", "oku").await().value
  }

  @Test
  fun okuReadsTheStickyBatteryIntentOrGivesTheFixedMap() {
    val js = JsSide()
    // No battery intent was sent yet, so oku gives the fixed map with unknown status.
    assertEquals(
      state(null, false, null, null, BatteryManager.BATTERY_STATUS_UNKNOWN),
      js.call("SarjDurumu", "oku").await().value
    )
    // Plugged is AC|USB = 1|2 = 3, and the source reads "ac", so AC is preferred over USB.
    assertEquals(
      state(true, true, "ac", 42, BatteryManager.BATTERY_STATUS_CHARGING),
      js.oku(battery(BatteryManager.BATTERY_PLUGGED_AC or BatteryManager.BATTERY_PLUGGED_USB, BatteryManager.BATTERY_STATUS_CHARGING, 42))
    )
  }

  @Test
  fun okuMapsPowerSourcesFullChargeRoundingAndMissingExtras() {
    val js = JsSide()
    val full = BatteryManager.BATTERY_STATUS_FULL
    val discharging = BatteryManager.BATTERY_STATUS_DISCHARGING
    // 6 = USB(2)|wireless(4) gives "usb"; full counts as charging; level 2 of scale 3 is 66.7%,
    // rounded to 67.
    assertEquals(state(true, true, "usb", 67, full), js.oku(battery(6, full, 2, 3)))
    // 12 = wireless(4)|dock(8) gives "kablosuz", so wireless wins over dock; 8 alone gives "dock"
    // and the unknown bit 16 gives "bilinmeyen".
    assertEquals(state(true, false, "kablosuz", 50, discharging), js.oku(battery(12, discharging, 50)))
    assertEquals(state(true, false, "dock", 50, discharging), js.oku(battery(8, discharging, 50)))
    assertEquals(state(true, false, "bilinmeyen", 50, discharging), js.oku(battery(16, discharging, 50)))
    assertEquals(state(false, false, "yok", 50, discharging), js.oku(battery(0, discharging, 50)))
    // Without the plugged extra, the plug state and source are null; without scale, the percentage
    // is null even though level 50 is present.
    assertEquals(state(null, false, null, null, discharging), js.oku(battery(null, discharging, 50, null)))
  }

  @Test
  fun aChangedStateIsSentOnceAndAnEqualOneNotAgain() {
    val js = JsSide()
    val charging = battery(BatteryManager.BATTERY_PLUGGED_USB, BatteryManager.BATTERY_STATUS_CHARGING, 80)
    js.activity.sendStickyBroadcast(charging)
    js.idle()
    // Only voltage differs, so the mapped state is equal to the last one and no second event is
    // sent.
    js.activity.sendStickyBroadcast(Intent(charging).putExtra(BatteryManager.EXTRA_VOLTAGE, 4100))
    js.idle()
    js.activity.sendStickyBroadcast(battery(0, BatteryManager.BATTERY_STATUS_DISCHARGING, 79))
    js.idle()
    assertEquals(
      listOf(
        state(true, true, "usb", 80, BatteryManager.BATTERY_STATUS_CHARGING),
        state(false, false, "yok", 79, BatteryManager.BATTERY_STATUS_DISCHARGING)
      ),
      js.events("onSarjDurumuDegisti")
    )
  }
}

/*
 * Drives the whole app once through JsSide and prints what the JavaScript side would see. First it
 * reads a sticky battery broadcast with SarjDurumu.oku, then opens the plugged-in scale over
 * UsbSerial, feeds it one line and waits for onData. Last it rediscovers the printer, writes a
 * label to it and prints the bytes UsbStandIn recorded.
 */
package com.fentazo.uretim

import android.content.Intent
import android.hardware.usb.UsbConstants
import android.os.BatteryManager
import expo.modules.kotlin.HostPromise
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * The start: launches MainActivity under Robolectric and plays the app's JavaScript side with a
 * stand-in battery, scale and printer, printing each result and event. It is not a test, and
 * `mvn test` does not run it; the README's start command does.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowUsbDeviceId::class, UsbStandIn::class])
class UretimOrnegi {
  @Test
  fun run() {
    val js = JsSide()
    // Count of events already printed, shared by every show call.
    var shown = 0
    fun show(call: String, promise: HostPromise) {
      js.await(promise)
      println("$call -> ${promise.errorCode?.let { "$it ${promise.errorMessage}" } ?: promise.value}")
      // drop(shown) skips events printed earlier; e.g. with 3 printed and 5 recorded, only the
      // last 2 are printed.
      js.events.drop(shown).forEach { (name, body) -> println("  event $name $body") }
      shown = js.events.size
    }

    // Sticky, so oku can read the last battery intent without waiting for a new broadcast.
    js.activity.sendStickyBroadcast(
      Intent(Intent.ACTION_BATTERY_CHANGED)
        .putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_AC)
        .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING)
        .putExtra(BatteryManager.EXTRA_LEVEL, 87)
        .putExtra(BatteryManager.EXTRA_SCALE, 100)
    )
    show("SarjDurumu.oku()", js.call("SarjDurumu", "oku"))

    // maxPacketSize 16 equals the length of the 16-byte line fed below, so one read can carry it
    // whole.
    js.plugIn(JsSide.usbDevice(2, 0x067B, 0x2303, productName = "Tarti", maxPacketSize = 16))
    show("UsbSerial.listDevices()", js.call("UsbSerial", "listDevices"))
    show("UsbSerial.open({baudRate: 9600})", js.call("UsbSerial", "open", mapOf("baudRate" to 9600)))
    UsbStandIn.feed("ST,GS,+12.50kg\r\n".toByteArray())
    // Reading runs off the main thread, so waitFor keeps idling the main looper until the first
    // onData event has been posted.
    js.waitFor { js.events("onData").isNotEmpty() }
    show("UsbSerial.close()", js.call("UsbSerial", "close"))

    js.plugIn(JsSide.usbDevice(3, 0x0A5F, 0x0100, UsbConstants.USB_CLASS_PRINTER, "ZD421"))
    show("ZebraPrinter.rediscover()", js.call("ZebraPrinter", "rediscover"))
    show("ZebraPrinter.isConnected()", js.call("ZebraPrinter", "isConnected"))
    show("ZebraPrinter.write(\"^XA^FO50,50^FDSeker 1 kg^FS^XZ\")", js.call("ZebraPrinter", "write", "^XA^FO50,50^FDSeker 1 kg^FS^XZ"))
    println("The printer received: ${UsbStandIn.bulkWrites.joinToString("") { String(it) }}")
  }
}

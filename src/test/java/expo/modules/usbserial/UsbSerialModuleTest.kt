/*
 * Tests UsbSerial's listing, opening, reading and closing of scales, using devices built by
 * JsSide.usbDevice and the traffic UsbStandIn records. The tests cover the device ordering and
 * flags, the CDC line coding and DTR request sent on open, and data split into onData events. They
 * also cover the permission flow with its three error codes and attach and detach broadcasts.
 */
package expo.modules.usbserial

import android.hardware.usb.UsbConstants
import com.fentazo.uretim.JsSide
import com.fentazo.uretim.JsSide.Companion.usbDevice
import com.fentazo.uretim.ShadowUsbDeviceId
import com.fentazo.uretim.UsbStandIn
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowUsbDeviceId::class, UsbStandIn::class])
class UsbSerialModuleTest {
  /**
   * An 8-byte IN packet splits the 16-byte line fed later into two reads, which is why two onData
   * events are awaited.
   */
  private val scale = usbDevice(2, 0x067B, 0x2303, productName = "Tarti", maxPacketSize = 8)
  private val secondScale = usbDevice(3, 0x067B, 0x2304)
  private val zebra = usbDevice(4, 0x0A5F, 0x0100, UsbConstants.USB_CLASS_PRINTER)
  private val unknown = usbDevice(5, 0x1234, 0x5678)
  private val ftdiWithPrinterClass = usbDevice(6, 0x0403, 0x6001, UsbConstants.USB_CLASS_PRINTER)

  /**
   * The promise value is untyped, so the cast to a list of maps is unchecked.
   */
  @Suppress("UNCHECKED_CAST")
  private fun JsSide.list(function: String) = call("UsbSerial", function).await().value as List<Map<String, Any?>>

  private fun JsSide.open(options: Map<String, Any> = emptyMap()) = call("UsbSerial", "open", options)

  private fun JsSide.isOpen() = call("UsbSerial", "isOpen").await().value

  @Test
  fun listDevicesGivesScalesOnlyAndPutsOnesThatGaveNoDataLast() {
    // Devices go in as secondScale, zebra, unknown and scale; only the two 067B devices are
    // listed, and scale comes first even though it was added last.
    val js = JsSide(secondScale, zebra, unknown, scale)
    assertEquals(
      mapOf("deviceName" to scale.deviceName, "vendorId" to 0x067B, "productId" to 0x2303, "productName" to "Tarti"),
      js.list("listDevices").first()
    )
    assertEquals(listOf(scale.deviceName, secondScale.deviceName), js.list("listDevices").map { it["deviceName"] })
    // Open takes the first listed scale; closing it before any byte arrived moves it behind
    // secondScale, so the order goes from [scale, secondScale] to [secondScale, scale].
    assertEquals(true, js.open().await().value)
    js.call("UsbSerial", "close").await()
    assertEquals(listOf(secondScale.deviceName, scale.deviceName), js.list("listDevices").map { it["deviceName"] })
  }

  @Test
  fun listUsbDevicesFlagsEveryDevice() {
    // unknown is plugged in without permission, so every flag for it is false, including izinli.
    val js = JsSide(scale, zebra, ftdiWithPrinterClass)
    js.plugIn(unknown, permission = false)
    js.await(js.open())
    val flags = listOf("yazici", "seriAday", "bilinenTarti", "acik", "veriVermedi", "izinli")
    val devices = js.list("listUsbDevices").associateBy { it["deviceName"] }
    val byName = devices.mapValues { (_, device) -> flags.map { device[it] } }
    // scale is a serial candidate, a known scale, open and permitted; veriVermedi stays false
    // while the port is open.
    assertEquals(listOf(false, true, true, true, false, true), byName[scale.deviceName])
    assertEquals(listOf(true, false, false, false, false, true), byName[zebra.deviceName])
    // A serial converter's vendor is never a printer, whatever its interface class.
    assertEquals(listOf(false, false, false, false, false, true), byName[ftdiWithPrinterClass.deviceName])
    assertEquals(listOf(false, false, false, false, false, false), byName[unknown.deviceName])
    assertEquals(listOf(UsbConstants.USB_CLASS_PRINTER), devices.getValue(zebra.deviceName)["interfaceClasses"])
  }

  @Test
  fun openSetsThePortUpAndStreamsTheScalesBytesUntilClosed() {
    val js = JsSide(scale)
    // The baud rate is passed as the Double 2400.0 and must still come out as the integer 2400 in
    // the line coding below.
    assertEquals(true, js.await(js.open(mapOf("baudRate" to 2400.0, "dtr" to true))).value)
    // Line coding 2400 baud, 1 stop bit, no parity, 8 data bits; then DTR on.
    val (lineCoding, controlLines) = UsbStandIn.controlTransfers
    // 2400 = 0x0960, sent little-endian as 60 09 00 00, then stop code 0, parity 0 and 8 data
    // bits.
    assertArrayEquals(byteArrayOf(0x60, 0x09, 0, 0, 0, 0, 8), lineCoding.third)
    // Request 0x22 is SET_CONTROL_LINE_STATE, and value 1 is the DTR bit alone. The destructuring
    // takes the first two recorded transfers.
    assertEquals(0x22 to 1, controlLines.first to controlLines.second)
    assertEquals(
      mapOf("connected" to true, "message" to "Tartı bağlantısı başarılı.", "vendorId" to 0x067B, "productId" to 0x2303),
      js.events("onStatus").last()
    )
    assertEquals(true, js.isOpen())

    // feed delivers the bytes on the connection claimed last, which is the port open just opened.
    UsbStandIn.feed("ST,GS,+12.50kg\r\n".toByteArray())
    js.waitFor { js.events("onData").size == 2 }
    assertEquals("ST,GS,+12.50kg\r\n", js.events("onData").joinToString("") { it!!["data"] as String })

    assertEquals(true, js.call("UsbSerial", "close").await().value)
    assertEquals(false, js.isOpen())
    // The scale sent data before closing, so it is not flagged as having given none.
    assertEquals(false, js.list("listUsbDevices").single()["veriVermedi"])
  }

  @Test
  fun openWithoutPermissionWaitsForTheAnswer() {
    val js = JsSide(scale, permission = false)
    // Without permission the first open stays pending; a second open while it waits is rejected at
    // once rather than queued.
    val first = js.open()
    assertFalse(first.isSettled)
    assertEquals("E_PERMISSION_PENDING", js.open().await().errorCode)
    js.answerPermission(UsbSerialModule.ACTION_USB_PERMISSION, scale, granted = false)
    assertEquals("E_PERMISSION_DENIED", first.await().errorCode)

    // A denial does not stick: a new open asks again, and a grant resolves it.
    val second = js.open()
    js.answerPermission(UsbSerialModule.ACTION_USB_PERMISSION, scale, granted = true)
    assertEquals(true, second.await().value)
    assertEquals(true, js.isOpen())
  }

  @Test
  fun openWithoutAScaleRejects() {
    val js = JsSide(zebra)
    // A printer-class device is no scale, so open rejects and sends one onStatus event with
    // connected false.
    assertEquals("E_NO_DEVICE", js.await(js.open()).errorCode)
    assertEquals(false, js.events("onStatus").single()!!["connected"])
  }

  @Test
  fun attachAndDetachBroadcasts() {
    val js = JsSide()
    js.plugIn(zebra)
    js.plugIn(scale)
    // The zebra's attach sends no onDeviceAttached; only the scale's ids appear.
    assertEquals(listOf(mapOf("vendorId" to 0x067B, "productId" to 0x2303)), js.events("onDeviceAttached"))

    js.await(js.open())
    // Detaching a device other than the open scale leaves the port open.
    js.unplug(zebra)
    assertEquals(true, js.isOpen())
    js.unplug(scale)
    assertEquals(false, js.isOpen())
    assertEquals(false, js.events("onStatus").last()!!["connected"])
    assertEquals(listOf(mapOf("reason" to "detached")), js.events("onDeviceDetached"))

    // The port waits for permission here, so detaching the device rejects the pending open with
    // E_DEVICE_DETACHED.
    js.plugIn(secondScale, permission = false)
    val pending = js.open()
    js.unplug(secondScale)
    assertEquals("E_DEVICE_DETACHED", pending.await().errorCode)
  }
}

/*
 * Tests ZebraPrinter's choice of printer, its permission flow, its status map, writes and attach
 * or detach handling. The tests use devices built by JsSide.usbDevice and the bulk writes
 * UsbStandIn records. Candidates rank as follows: a 0A5F device in "zebra" mode at 203 dpi, then
 * the 20D1 vendor in "generic" mode at 300 dpi, then any printer-class device at 203 dpi. An FTDI
 * device or a scale is never chosen.
 */
package expo.modules.zebraprinter

import android.hardware.usb.UsbConstants
import com.fentazo.uretim.JsSide
import com.fentazo.uretim.JsSide.Companion.usbDevice
import com.fentazo.uretim.ShadowUsbDeviceId
import com.fentazo.uretim.UsbStandIn
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowUsbDeviceId::class, UsbStandIn::class])
class ZebraPrinterModuleTest {
  private val zebra = usbDevice(2, 0x0A5F, 0x0100, UsbConstants.USB_CLASS_PRINTER, "ZD421")
  private val knownVendor = usbDevice(3, 0x20D1, 0x7008, productName = "Etiket")
  private val printerClass = usbDevice(4, 0x1234, 0x0001, UsbConstants.USB_CLASS_PRINTER)
  private val ftdiWithPrinterClass = usbDevice(5, 0x0403, 0x6001, UsbConstants.USB_CLASS_PRINTER)
  private val scale = usbDevice(6, 0x067B, 0x2303)
  /**
   * The status with no printer chosen; dpi keeps 203 even then.
   */
  private val none = mapOf("isConnected" to false, "address" to null, "mode" to null, "dpi" to 203)

  /**
   * A status read is awaited through JsSide.await, so the events it posts are delivered before the
   * value is used.
   */
  private fun JsSide.status() = await(call("ZebraPrinter", "isConnected")).value

  private fun status(device: android.hardware.usb.UsbDevice, mode: String, dpi: Int, connected: Boolean = true) =
    mapOf("isConnected" to connected, "address" to device.deviceName, "mode" to mode, "dpi" to dpi)

  /** Launches the app and waits until the discovery at start has settled on a printer. */
  private fun started(vararg devices: android.hardware.usb.UsbDevice, permission: Boolean = true) =
    JsSide(*devices, permission = permission).also { js -> js.waitFor { js.status() != none } }

  private fun JsSide.printerEvents() = events("onPrinterStatusChanged")

  @Test
  fun discoveryAtStartAndByRediscoverPrefersZebraThenThePrinterOfHighestPriority() {
    val js = started(printerClass, knownVendor, ftdiWithPrinterClass, zebra)
    assertEquals(status(zebra, "zebra", 203), js.status())

    shadowOf(js.usbManager).removeUsbDevice(zebra)
    assertEquals(true, js.await(js.call("ZebraPrinter", "rediscover")).value)
    assertEquals(status(knownVendor, "generic", 300), js.status())
    // The event's name is the device's productName.
    assertEquals(mapOf("connected" to true, "name" to "Etiket"), js.printerEvents().last())

    shadowOf(js.usbManager).removeUsbDevice(knownVendor)
    js.await(js.call("ZebraPrinter", "rediscover"))
    assertEquals(status(printerClass, "generic", 203), js.status())

    shadowOf(js.usbManager).removeUsbDevice(printerClass)
    // Only the FTDI device is left, and its printer interface class does not make it a candidate,
    // so rediscover resolves false.
    assertEquals(false, js.await(js.call("ZebraPrinter", "rediscover")).value)
  }

  @Test
  fun discoveryAsksForPermissionAndReportsTheAnswerForOurPrinterOnly() {
    // Without permission the printer is still chosen but reported as not connected, and no event
    // is sent yet.
    val js = started(knownVendor, permission = false)
    assertEquals(status(knownVendor, "generic", 300, connected = false), js.status())
    assertEquals(emptyList<Any>(), js.printerEvents())
    js.plugIn(scale, permission = false)
    // A permission answer for a device other than the chosen printer sends no event.
    js.answerPermission(ZebraPrinterModule.ACTION_USB_PERMISSION, scale, granted = true)
    assertEquals(emptyList<Any>(), js.printerEvents())
    js.answerPermission(ZebraPrinterModule.ACTION_USB_PERMISSION, knownVendor, granted = true)
    assertEquals(listOf(mapOf("connected" to true, "name" to "Etiket")), js.printerEvents())
    assertEquals(status(knownVendor, "generic", 300), js.status())
  }

  @Test
  fun isConnectedForgetsAPrinterThatIsNoLongerAttached() {
    val js = started(printerClass)
    // Removed without a broadcast, the printer is dropped on the next isConnected because that
    // call checks it is still attached.
    shadowOf(js.usbManager).removeUsbDevice(printerClass)
    assertEquals(none, js.status())
  }

  @Test
  fun writeSendsTheZplToAZebraThroughTheSdkConnection() {
    val js = started(zebra)
    val zpl = "^XA^FO50,50^FDŞeker 1 kg^FS^XZ"
    assertEquals(true, js.await(js.call("ZebraPrinter", "write", zpl)).value)
    // A zebra gets the whole label in one bulk write, encoded as UTF-8, so Ş takes two bytes.
    assertArrayEquals(zpl.toByteArray(Charsets.UTF_8), UsbStandIn.bulkWrites.single())
  }

  @Test
  fun writeSendsALargeLabelToAGenericPrinterInChunks() {
    val js = started(knownVendor)
    // 3 + 39994 + 3 = 40000 bytes, split into 16384-byte chunks: 16384 + 16384 + 7232 = 40000.
    val zpl = "^XA" + "X".repeat(39_994) + "^XZ"
    assertEquals(true, js.await(js.call("ZebraPrinter", "write", zpl)).value)
    assertEquals(listOf(16384, 16384, 7232), UsbStandIn.bulkWrites.map { it.size })
    assertEquals(zpl, UsbStandIn.bulkWrites.joinToString("") { String(it) })
  }

  @Test
  fun writeRejectsWithoutAPrinterOrWithoutPermission() {
    val js = JsSide()
    assertEquals("E_NO_PRINTER", js.await(js.call("ZebraPrinter", "write", "^XA^XZ")).errorCode)
    // A second JsSide resets UsbStandIn, so the empty check below covers both rejected writes:
    // E_NO_PRINTER with no device, E_PRINT_FAILED when the chosen printer lacks permission.
    val unpermitted = started(knownVendor, permission = false)
    assertEquals("E_PRINT_FAILED", unpermitted.await(unpermitted.call("ZebraPrinter", "write", "^XA^XZ")).errorCode)
    assertEquals(emptyList<Any>(), UsbStandIn.bulkWrites)
  }

  @Test
  fun anAttachedPrinterReplacesOursOnlyWhenOfHigherPriorityAndDetachingOursEmptiesTheStatus() {
    val js = started(knownVendor)
    // Another 20D1 device, the FTDI device and a scale do not replace knownVendor; only the zebra,
    // ranked higher, does.
    js.plugIn(usbDevice(7, 0x20D1, 0x7009))
    js.plugIn(ftdiWithPrinterClass)
    js.plugIn(scale)
    assertEquals(status(knownVendor, "generic", 300), js.status())
    js.plugIn(zebra)
    assertEquals(status(zebra, "zebra", 203), js.status())

    // knownVendor is no longer the chosen printer, so unplugging it adds no event; the list holds
    // only the zebra's connect event.
    js.unplug(knownVendor)
    assertEquals(listOf(mapOf("connected" to true, "name" to "ZD421")), js.printerEvents())
    // Detaching the chosen printer sends a disconnect event with its name and empties the status;
    // a later printer-class attach is taken up at once.
    js.unplug(zebra)
    assertEquals(mapOf("connected" to false, "name" to "ZD421"), js.printerEvents().last())
    assertEquals(none, js.status())
    js.plugIn(printerClass)
    assertEquals(status(printerClass, "generic", 203), js.status())
  }
}

/*
 * Replacement for the Zebra Link-OS SDK's UsbDiscoverer, which no registry here serves: reports
 * each attached USB device of Zebra's vendor id to the handler, then the end of discovery.
 */
package com.zebra.sdk.printer.discovery

import android.content.Context
import android.hardware.usb.UsbManager

object UsbDiscoverer {
  private const val ZEBRA_VENDOR_ID = 0x0A5F

  @JvmStatic
  fun findPrinters(context: Context, handler: DiscoveryHandler) {
    try {
      val usbManager = context.getSystemService(Context.USB_SERVICE) as UsbManager
      usbManager.deviceList.values.filter { it.vendorId == ZEBRA_VENDOR_ID }.forEach {
        handler.foundPrinter(DiscoveredPrinterUsb(it.deviceName, usbManager, it))
      }
    } catch (e: Exception) {
      handler.discoveryError(e.message ?: "USB discovery failed")
      return
    }
    handler.discoveryFinished()
  }
}

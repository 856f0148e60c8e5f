/*
 * Replacement for usb-serial-for-android's UsbSerialProber, which no registry here serves: makes
 * a driver for each attached device that its probe table knows.
 */
package com.hoho.android.usbserial.driver

import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager

class UsbSerialProber(private val probeTable: ProbeTable) {
  fun findAllDrivers(usbManager: UsbManager): List<UsbSerialDriver> =
    usbManager.deviceList.values.mapNotNull { device ->
      probeTable.findDriver(device.vendorId, device.productId)
        ?.getConstructor(UsbDevice::class.java)
        ?.newInstance(device)
    }

  companion object {
    /** The ids of the one driver this replacement has: the Prolific PL2303. */
    @JvmStatic
    fun getDefaultProber() = UsbSerialProber(
      ProbeTable().addProduct(0x067B, 0x2303, ProlificSerialDriver::class.java)
    )
  }
}

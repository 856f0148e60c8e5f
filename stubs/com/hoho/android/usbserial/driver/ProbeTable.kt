/*
 * Replacement for usb-serial-for-android's ProbeTable, which no registry here serves: maps a
 * vendor and product id to the driver class for it.
 */
package com.hoho.android.usbserial.driver

class ProbeTable {
  private val products = mutableMapOf<Pair<Int, Int>, Class<out UsbSerialDriver>>()

  fun addProduct(vendorId: Int, productId: Int, driverClass: Class<out UsbSerialDriver>): ProbeTable {
    products[vendorId to productId] = driverClass
    return this
  }

  fun findDriver(vendorId: Int, productId: Int): Class<out UsbSerialDriver>? = products[vendorId to productId]
}

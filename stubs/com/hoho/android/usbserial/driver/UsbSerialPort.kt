/*
 * Replacement for usb-serial-for-android's serial port interface, which no registry here
 * serves, with the members that the app and SerialInputOutputManager call.
 */
package com.hoho.android.usbserial.driver

import android.hardware.usb.UsbDeviceConnection
import java.io.Closeable

interface UsbSerialPort : Closeable {
  fun open(connection: UsbDeviceConnection)

  fun setParameters(baudRate: Int, dataBits: Int, stopBits: Int, parity: Int)

  fun setDTR(value: Boolean)

  fun setRTS(value: Boolean)

  /** Waits for the next packet from the device and returns its bytes. */
  fun read(): ByteArray

  companion object {
    const val DATABITS_8 = 8
    const val STOPBITS_1 = 1
    const val PARITY_NONE = 0
  }
}

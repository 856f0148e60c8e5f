/*
 * Replacement for usb-serial-for-android's driver interface, which no registry here serves:
 * a driver for one attached USB device and its serial ports.
 */
package com.hoho.android.usbserial.driver

import android.hardware.usb.UsbDevice

interface UsbSerialDriver {
  val device: UsbDevice
  val ports: List<UsbSerialPort>
}

/*
 * Replacement for usb-serial-for-android's Prolific PL2303 driver, which no registry here serves.
 * One port over Android's USB API: the line coding and control lines go out as CDC class
 * requests, data comes in from the bulk IN endpoint through UsbRequest.
 */
package com.hoho.android.usbserial.driver

import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbRequest
import java.io.IOException
import java.nio.ByteBuffer

class ProlificSerialDriver(override val device: UsbDevice) : UsbSerialDriver {
  override val ports: List<UsbSerialPort> = listOf(ProlificSerialPort())

  private inner class ProlificSerialPort : UsbSerialPort {
    @Volatile private var connection: UsbDeviceConnection? = null
    private var usbInterface: UsbInterface? = null
    private var readEndpoint: UsbEndpoint? = null
    private var readRequest: UsbRequest? = null
    private var controlLines = 0

    // The library's Prolific port also sends the chip a vendor-specific setup sequence when it
    // opens. This stub only claims interface 0 and prepares a UsbRequest on the first bulk IN
    // endpoint.
    override fun open(connection: UsbDeviceConnection) {
      if (this.connection != null) throw IOException("Port already open")
      val usbInterface = device.getInterface(0)
      val readEndpoint = (0 until usbInterface.endpointCount).map { usbInterface.getEndpoint(it) }
        .firstOrNull { it.direction == UsbConstants.USB_DIR_IN && it.type == UsbConstants.USB_ENDPOINT_XFER_BULK }
        ?: throw IOException("No bulk IN endpoint")
      if (!connection.claimInterface(usbInterface, true)) throw IOException("Could not claim interface")
      this.usbInterface = usbInterface
      this.readEndpoint = readEndpoint
      readRequest = UsbRequest().apply { initialize(connection, readEndpoint) }
      this.connection = connection
    }

    override fun setParameters(baudRate: Int, dataBits: Int, stopBits: Int, parity: Int) {
      // CDC line coding: baud rate (little endian), stop bits (0 = 1, 1 = 1.5, 2 = 2), parity, data bits.
      val stopBitsCode = when (stopBits) {
        UsbSerialPort.STOPBITS_1 -> 0
        3 -> 1
        2 -> 2
        else -> throw IllegalArgumentException("Invalid stop bits: $stopBits")
      }
      val lineCoding = byteArrayOf(
        baudRate.toByte(), (baudRate shr 8).toByte(), (baudRate shr 16).toByte(), (baudRate shr 24).toByte(),
        stopBitsCode.toByte(), parity.toByte(), dataBits.toByte()
      )
      control(SET_LINE_CODING, 0, lineCoding)
    }

    override fun setDTR(value: Boolean) = setControlLine(CONTROL_DTR, value)

    override fun setRTS(value: Boolean) = setControlLine(CONTROL_RTS, value)

    private fun setControlLine(line: Int, value: Boolean) {
      controlLines = if (value) controlLines or line else controlLines and line.inv()
      control(SET_CONTROL_LINE_STATE, controlLines, null)
    }

    private fun control(request: Int, value: Int, data: ByteArray?) {
      val connection = connection ?: throw IOException("Port not open")
      val result = connection.controlTransfer(REQUEST_TYPE_CLASS_OUT, request, value, 0, data, data?.size ?: 0, TIMEOUT_MS)
      if (result < 0) throw IOException("Control transfer $request failed: $result")
    }

    // This read takes no buffer or timeout and returns one packet's bytes. The library's
    // read(dest, timeout) fills the caller's array and returns a count instead.
    override fun read(): ByteArray {
      val connection = connection ?: throw IOException("Port not open")
      val buffer = ByteBuffer.allocate(readEndpoint!!.maxPacketSize)
      if (!readRequest!!.queue(buffer) || connection.requestWait() == null) {
        throw IOException("USB read failed")
      }
      return buffer.array().copyOf(buffer.position())
    }

    override fun close() {
      val connection = connection ?: return
      this.connection = null
      readRequest?.close()
      readRequest = null
      usbInterface?.let { connection.releaseInterface(it) }
      connection.close()
    }
  }

  private companion object {
    const val REQUEST_TYPE_CLASS_OUT = 0x21
    const val SET_LINE_CODING = 0x20
    const val SET_CONTROL_LINE_STATE = 0x22
    const val CONTROL_DTR = 1
    const val CONTROL_RTS = 2
    const val TIMEOUT_MS = 5000
  }
}

/*
 * Replacement for the Zebra Link-OS SDK's discovery types, which no registry here serves:
 * a found printer, a found USB printer with its connection, and the handler that is told.
 */
package com.zebra.sdk.printer.discovery

import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import com.zebra.sdk.comm.Connection
import com.zebra.sdk.comm.ConnectionException

/**
 * Only the address is kept here, while the Link-OS SDK's DiscoveredPrinter also offers a map of
 * discovery data through getDiscoveryDataMap, which this stub lacks.
 */
open class DiscoveredPrinter(val address: String?)

interface DiscoveryHandler {
  fun foundPrinter(printer: DiscoveredPrinter)

  fun discoveryFinished()

  fun discoveryError(message: String)
}

class DiscoveredPrinterUsb(address: String?, private val usbManager: UsbManager, val device: UsbDevice) :
  DiscoveredPrinter(address) {
  /** A new connection to the printer's first interface that has a bulk OUT endpoint. */
  val connection: Connection
    get() = UsbPrinterConnection()

  private inner class UsbPrinterConnection : Connection {
    private var usbConnection: UsbDeviceConnection? = null
    private var usbInterface: UsbInterface? = null
    private var outEndpoint: UsbEndpoint? = null

    override fun open() {
      val (usbInterface, outEndpoint) = (0 until device.interfaceCount).map { device.getInterface(it) }
        .flatMap { candidate -> (0 until candidate.endpointCount).map { candidate to candidate.getEndpoint(it) } }
        .firstOrNull { (_, endpoint) ->
          endpoint.direction == UsbConstants.USB_DIR_OUT && endpoint.type == UsbConstants.USB_ENDPOINT_XFER_BULK
        } ?: throw ConnectionException("No bulk OUT endpoint")
      val connection = usbManager.openDevice(device) ?: throw ConnectionException("Could not open USB device")
      if (!connection.claimInterface(usbInterface, true)) {
        connection.close()
        throw ConnectionException("Could not claim the printer interface")
      }
      this.usbInterface = usbInterface
      this.outEndpoint = outEndpoint
      usbConnection = connection
    }

    override fun write(data: ByteArray) {
      val connection = usbConnection ?: throw ConnectionException("Connection not open")
      var offset = 0
      while (offset < data.size) {
        val sent = connection.bulkTransfer(outEndpoint, data, offset, minOf(MAX_TRANSFER, data.size - offset), TIMEOUT_MS)
        if (sent <= 0) throw ConnectionException("USB write failed at $offset")
        offset += sent
      }
    }

    override fun close() {
      val connection = usbConnection ?: return
      usbConnection = null
      usbInterface?.let { connection.releaseInterface(it) }
      connection.close()
    }
  }

  private companion object {
    const val MAX_TRANSFER = 16 * 1024
    const val TIMEOUT_MS = 5000
  }
}

/*
 * Replacement for usb-serial-for-android's SerialInputOutputManager, which no registry here
 * serves: a Runnable that reads the port until stopped and hands each read to its listener.
 */
package com.hoho.android.usbserial.util

import com.hoho.android.usbserial.driver.UsbSerialPort

class SerialInputOutputManager(private val port: UsbSerialPort, listener: Listener?) : Runnable {
  interface Listener {
    fun onNewData(data: ByteArray)

    fun onRunError(e: Exception)
  }

  @Volatile private var listener: Listener? = listener
  @Volatile private var running = true

  fun setListener(listener: Listener?) {
    this.listener = listener
  }

  /** Ends the loop; closing the port ends a read that is waiting. */
  fun stop() {
    running = false
  }

  override fun run() {
    try {
      while (running) {
        val data = port.read()
        if (data.isNotEmpty()) listener?.onNewData(data)
      }
    } catch (e: Exception) {
      if (running) listener?.onRunError(e)
    }
  }
}

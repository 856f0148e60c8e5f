package com.fentazo.uretim

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.os.Looper
import android.os.Parcelable
import expo.modules.ReactActivityDelegateWrapper
import expo.modules.kotlin.HostPromise
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowUsbDeviceConnection
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Launches MainActivity under Robolectric, with the given stand-in USB devices plugged in, and
 * plays the app's JavaScript side: it calls the modules' functions by name, keeps the events they
 * send and plugs devices in and out.
 */
class JsSide(vararg devices: UsbDevice, permission: Boolean = true) {
  val usbManager = RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE) as UsbManager

  init {
    UsbStandIn.reset()
    devices.forEach { shadowOf(usbManager).addOrUpdateUsbDevice(it, permission) }
  }

  val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
  val activity: MainActivity = controller.get()
  val appContext = (activity.reactActivityDelegate as ReactActivityDelegateWrapper).appContext
  val events = CopyOnWriteArrayList<Pair<String, Map<String, Any?>?>>()

  init {
    appContext.eventListener = { name, body -> events += name to body }
  }

  fun call(module: String, function: String, vararg args: Any?): HostPromise =
    appContext.callFunction(module, function, *args)

  /** Awaits the promise, then lets the events that were posted on the main looper arrive. */
  fun await(promise: HostPromise): HostPromise = promise.await().also { idle() }

  fun idle() = shadowOf(Looper.getMainLooper()).idle()

  fun events(name: String) = events.filter { it.first == name }.map { it.second }

  /** Idles the main looper until the condition holds, for work that other threads do. */
  fun waitFor(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (!condition()) {
      check(System.currentTimeMillis() < end) { "Timed out" }
      Thread.sleep(10)
      idle()
    }
  }

  fun plugIn(device: UsbDevice, permission: Boolean = true) {
    shadowOf(usbManager).addOrUpdateUsbDevice(device, permission)
    activity.sendBroadcast(Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, device))
    idle()
  }

  fun unplug(device: UsbDevice) {
    shadowOf(usbManager).removeUsbDevice(device)
    activity.sendBroadcast(Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, device))
    idle()
  }

  /** Answers the app's USB permission request for the action as the system would. */
  fun answerPermission(action: String, device: UsbDevice, granted: Boolean) {
    if (granted) usbManager.grantPermission(device)
    val intent = Intent(action).setPackage(activity.packageName)
    val pending = PendingIntent.getBroadcast(
      activity, 0, intent, PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_MUTABLE
    )
    pending.send(activity, 0, Intent().putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted).putExtra(UsbManager.EXTRA_DEVICE, device))
    idle()
  }

  companion object {
    /** A USB device on bus 1 with one interface that has a bulk IN and a bulk OUT endpoint. */
    fun usbDevice(
      address: Int,
      vendorId: Int,
      productId: Int,
      interfaceClass: Int = UsbConstants.USB_CLASS_VENDOR_SPEC,
      productName: String? = null,
      maxPacketSize: Int = 64
    ): UsbDevice {
      val endpoints = arrayOf<Parcelable>(
        UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, maxPacketSize, 0),
        UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)
      )
      val usbInterface = UsbInterface(0, 0, null, interfaceClass, 0, 0).apply { setEndpoints(endpoints) }
      val configuration = UsbConfiguration(0, null, 0, 0).apply { setInterfaces(arrayOf<Parcelable>(usbInterface)) }
      val name = "/dev/bus/usb/001/%03d".format(address)
      return UsbDevice.Builder(
        name, vendorId, productId, 0, 0, 0, "Maker", productName, "1.0", arrayOf(configuration), "S$address",
        false, false, false, false, false
      ).build(object : IUsbSerialReader.Stub() {
        override fun getSerial(packageName: String?) = "S$address"
      })
    }
  }
}

/** Android derives a device's id from its name; Robolectric's native stand-in returns 0. */
@Implements(UsbDevice::class)
class ShadowUsbDeviceId {
  companion object {
    @JvmStatic
    @Implementation
    fun getDeviceId(name: String): Int {
      val (bus, device) = name.removePrefix("/dev/bus/usb/").split("/").map { it.toInt() }
      return bus * 1000 + device
    }
  }
}

/** Keeps what passes through the connections that the app opens, as the stand-in devices see it. */
@Implements(UsbDeviceConnection::class)
class UsbStandIn : ShadowUsbDeviceConnection() {
  @RealObject lateinit var connection: UsbDeviceConnection

  @Implementation
  override fun claimInterface(usbInterface: UsbInterface, force: Boolean): Boolean {
    claimed += connection
    return super.claimInterface(usbInterface, force)
  }

  @Implementation
  override fun bulkTransfer(endpoint: UsbEndpoint, buffer: ByteArray, offset: Int, length: Int, timeout: Int): Int {
    bulkWrites += buffer.copyOfRange(offset, offset + length)
    return length
  }

  @Implementation
  override fun controlTransfer(
    requestType: Int, request: Int, value: Int, index: Int, buffer: ByteArray?, length: Int, timeout: Int
  ): Int {
    controlTransfers += Triple(request, value, buffer?.copyOf(length))
    return length
  }

  companion object {
    val claimed = CopyOnWriteArrayList<UsbDeviceConnection>()
    val bulkWrites = CopyOnWriteArrayList<ByteArray>()
    val controlTransfers = CopyOnWriteArrayList<Triple<Int, Int, ByteArray?>>()

    fun reset() {
      claimed.clear()
      bulkWrites.clear()
      controlTransfers.clear()
    }

    /** The device sends these bytes on the connection that the app claimed last. */
    fun feed(bytes: ByteArray) = org.robolectric.shadow.api.Shadow.extract<UsbStandIn>(claimed.last()).writeIncomingData(bytes)
  }
}

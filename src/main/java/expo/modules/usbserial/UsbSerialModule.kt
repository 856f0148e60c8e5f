/*
 * Finds USB serial devices through usb-serial-for-android, opens one with the line settings sent
 * from JavaScript, and streams what it receives as ASCII text events. findDrivers builds a ranked
 * candidate list that both listing functions and open use. When permission is missing, the open
 * promise waits in pendingOpen until the broadcast receiver registered in OnCreate gets the
 * permission result and calls openPort. The same receiver also handles attach and detach. Each
 * openPort starts with closePort, which bumps the kusak generation, so callbacks still arriving
 * from an earlier connection see a stale generation and do nothing.
 */
package expo.modules.usbserial

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log

import com.hoho.android.usbserial.driver.ProbeTable
import com.hoho.android.usbserial.driver.ProlificSerialDriver
import com.hoho.android.usbserial.driver.UsbSerialDriver
import com.hoho.android.usbserial.driver.UsbSerialPort
import com.hoho.android.usbserial.driver.UsbSerialProber
import com.hoho.android.usbserial.util.SerialInputOutputManager

import expo.modules.kotlin.Promise
import expo.modules.kotlin.exception.Exceptions
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

class UsbSerialModule : Module() {
  private var receiver: BroadcastReceiver? = null
  /**
   * ioManager and port are written by JS calls, the IO thread (through onRunError) and the
   * broadcast receiver, so they are volatile and are read into locals before use.
   */
  @Volatile private var ioManager: SerialInputOutputManager? = null
  @Volatile private var port: UsbSerialPort? = null
  private val mainHandler = Handler(Looper.getMainLooper())
  // Acilip hic veri gondermeden kapanan cihazlar; oturum boyunca bellekte
  // tutulur ve cihaz siralamasinda sona alinir.
  private val veriVermeyenCihazlar: MutableSet<Int> =
    ConcurrentHashMap.newKeySet()
  /**
   * acikCihazId is set before serialPort.open. If open or setParameters then throws, the catch
   * path's closePort still finds this id with veriGeldiMi false and adds the device to
   * veriVermeyenCihazlar.
   */
  @Volatile private var acikCihazId: Int? = null
  @Volatile private var veriGeldiMi = false
  /**
   * Generation counter: only closePort increments it. Example: openPort snapshots 3; a later
   * closePort makes it 4; a late onNewData from the old thread compares 4 with 3 and returns.
   */
  private val kusak = AtomicInteger(0)
  /**
   * At most one permission request is held at a time; a newer open replaces it only after
   * IZIN_BEKLEME_TIMEOUT_MS has passed.
   */
  @Volatile private var pendingOpen: PendingOpen? = null
  /**
   * Holds the time of the last raw-data log so onNewData logs at most once per 1000 ms, no matter
   * how often chunks arrive.
   */
  private var lastDataLogAt: Long = 0

  /**
   * Resolved on every access and throws ReactContextLost once the React context is gone, so any
   * helper using it can throw after teardown.
   */
  private val context: Context
    get() = appContext.reactContext ?: throw Exceptions.ReactContextLost()

  private val usbManager: UsbManager
    get() = context.getSystemService(Context.USB_SERVICE) as UsbManager

  override fun definition() = ModuleDefinition {
    Name("UsbSerial")

    Events("onData", "onStatus", "onDeviceAttached", "onDeviceDetached")

    OnCreate {
      registerReceivers()
    }

    // closePort runs first so its generation bump silences IO callbacks before the waiting promise
    // is rejected. unregisterReceiver is wrapped because it throws if the receiver was never
    // registered.
    OnDestroy {
      closePort()
      pendingOpen?.promise?.reject("E_DESTROYED", "Modul kapatildi", null)
      pendingOpen = null
      receiver?.let {
        runCatching { context.unregisterReceiver(it) }
      }
      receiver = null
    }

    // Uses the same filtered and ranked list as open, so the first entry is the device open would
    // pick if nothing is plugged or unplugged in between.
    AsyncFunction("listDevices") { promise: Promise ->
      promise.resolve(findDrivers().map { driver ->
        mapOf(
          "deviceName" to driver.device.deviceName,
          "vendorId" to driver.device.vendorId,
          "productId" to driver.device.productId,
          "productName" to (driver.device.productName ?: "")
        )
      })
    }

    // Lists every attached device, including printers and devices with no driver. Since
    // findDrivers drops printer-like devices, an entry with yazici true always has seriAday false.
    AsyncFunction("listUsbDevices") { promise: Promise ->
      val serialIds = findDrivers().map { it.device.deviceId }.toSet()
      val devices = usbManager.deviceList.values
      promise.resolve(devices.map { device ->
        mapOf(
          "deviceName" to device.deviceName,
          "vendorId" to device.vendorId,
          "productId" to device.productId,
          "productName" to (device.productName ?: ""),
          "interfaceClasses" to (0 until device.interfaceCount).map { device.getInterface(it).interfaceClass },
          "yazici" to yaziciCihazMi(device),
          "seriAday" to serialIds.contains(device.deviceId),
          "bilinenTarti" to isKnownTartiDevice(device),
          "acik" to (acikCihazId == device.deviceId),
          "veriVermedi" to veriVermeyenCihazlar.contains(device.deviceId),
          "izinli" to usbManager.hasPermission(device)
        )
      })
    }

    // options only sets line parameters; no device can be chosen, and the top-ranked driver is
    // always used.
    AsyncFunction("open") { options: OpenOptions, promise: Promise ->
      val driver = findDrivers().firstOrNull()
      if (driver == null) {
        val message = "Bagli USB seri cihaz (tarti) bulunamadi. USB cihazlari: ${connectedDeviceSummary()}"
        sendStatus(false, message)
        promise.reject("E_NO_DEVICE", message, null)
        return@AsyncFunction
      }

      if (!usbManager.hasPermission(driver.device)) {
        val existing = pendingOpen
        val now = System.currentTimeMillis()
        // Example: a request starts at t=0. A second call at t=30000 is rejected as pending. A
        // call at t=61000 rejects the first promise with E_PERMISSION_TIMEOUT and takes its place.
        if (existing != null && now - existing.istekZamani < IZIN_BEKLEME_TIMEOUT_MS) {
          promise.reject("E_PERMISSION_PENDING", "Tarti icin USB izni bekleniyor", null)
          return@AsyncFunction
        }

        existing?.promise?.reject("E_PERMISSION_TIMEOUT", "USB izni zaman asimina ugradi", null)
        pendingOpen = PendingOpen(options, promise, now, driver.device.deviceId)
        sendStatus(false, "Tarti icin USB izni bekleniyor")
        // The promise stays unsettled here; the ACTION_USB_PERMISSION branch of the receiver
        // settles it.
        usbManager.requestPermission(
          driver.device,
          permissionIntent()
        )
        return@AsyncFunction
      }

      Log.i(TAG, "Opening tarti ${driver.device.vendorId}:${driver.device.productId} ${driver.device.deviceName}")
      openPort(driver, options, promise)
    }

    AsyncFunction("close") { promise: Promise ->
      closePort()
      promise.resolve(true)
    }

    AsyncFunction("isOpen") { promise: Promise ->
      promise.resolve(port != null)
    }
  }

  /**
   * Results from the custom table come first in the concatenation, and distinctBy keeps the first
   * entry for each deviceId, so listed VID/PIDs always get ProlificSerialDriver. The sort puts
   * known tarti devices first (descending puts true before false), then devices not in
   * veriVermeyenCihazlar, then orders by name. Example: with two unknown devices A and B where
   * only A is in the set, B ranks first.
   */
  private fun findDrivers(): List<UsbSerialDriver> {
    // Bilinen Prolific tarti VID/PID'leri acikca ProlificSerialDriver'a
    // eslenir; sonuc varsayilan prober'in bulduklariyla birlestirilir.
    val tartiProber = UsbSerialProber(
      ProbeTable()
        .addProduct(0x067B, 0x2303, ProlificSerialDriver::class.java)
        .addProduct(0x067B, 0x2304, ProlificSerialDriver::class.java)
        .addProduct(0x067B, 0xA100, ProlificSerialDriver::class.java)
        .addProduct(0x067B, 0x08FF, ProlificSerialDriver::class.java)
    )

    val drivers = tartiProber.findAllDrivers(usbManager) + UsbSerialProber.getDefaultProber().findAllDrivers(usbManager)
    return drivers
      .distinctBy { it.device.deviceId }
      .filterNot { yaziciCihazMi(it.device) }
      .sortedWith(
        compareByDescending<UsbSerialDriver> { isKnownTartiDevice(it.device) }
          .thenBy { veriVermeyenCihazlar.contains(it.device.deviceId) }
          .thenBy { it.device.deviceName }
      )
      .also { list ->
        Log.i(TAG, "Detected serial drivers: ${list.joinToString(", ") { "${it.device.vendorId}:${it.device.productId}:${it.device.deviceName}" }}; USB devices: ${connectedDeviceSummary()}")
      }
  }

  private fun openPort(driver: UsbSerialDriver, options: OpenOptions, promise: Promise) {
    closePort()
    // The snapshot is taken after this call's own closePort, so it matches the value the next
    // closePort will move away from.
    val benimKusagim = kusak.get()
    var connection: UsbDeviceConnection? = null
    var serialPort: UsbSerialPort? = null

    try {
      connection = usbManager.openDevice(driver.device)
      if (connection == null) {
        val msg = "USB cihaz acilamadi (izin reddedilmis olabilir)"
        sendStatus(false, msg, driver.device)
        promise.reject("E_OPEN_FAILED", msg, null)
        return
      }

      // Only the first port of the driver is used.
      serialPort = driver.ports[0]
      // Acik cihaz kaydedilir; veri gelmeden kapanirsa closePort onu veri
      // vermeyen cihazlar listesine ekler.
      acikCihazId = driver.device.deviceId
      veriGeldiMi = false
      serialPort.open(connection)
      serialPort.setParameters(options.baudRate, options.dataBits, options.stopBits, options.parity)
      // DTR and RTS failures are ignored, so a port that rejects control lines still opens.
      if (options.dtr) runCatching { serialPort.setDTR(true) }
      if (options.rts) runCatching { serialPort.setRTS(true) }

      val nextManager = SerialInputOutputManager(serialPort, object : SerialInputOutputManager.Listener {
        override fun onNewData(data: ByteArray) {
          // Chunks from a replaced connection are dropped, so they never reach JS or clear the
          // silent flag for the wrong session.
          if (kusak.get() != benimKusagim) return
          if (!veriGeldiMi) {
            veriGeldiMi = true
            veriVermeyenCihazlar.remove(driver.device.deviceId)
          }
          // Each chunk is decoded on its own, so one reading may reach JS split across several
          // onData events.
          val text = String(data, Charsets.US_ASCII)
          val now = System.currentTimeMillis()
          if (now - lastDataLogAt > 1000) {
            Log.d(TAG, "Tarti raw data: ${text.toLogValue()}")
            lastDataLogAt = now
          }
          sendModuleEvent("onData", mapOf("data" to text))
        }

        override fun onRunError(e: Exception) {
          if (kusak.get() != benimKusagim) {
            // Hata artik kapatilmis eski bir baglantiya ait; yok say, yoksa
            // yeni baglantiyi yanlislikla kesmis oluruz.
            Log.i(TAG, "Kapatilmis baglantinin IO hatasi yok sayildi: ${e.message}")
            return
          }
          // closePort bumps the generation, so any later callbacks from this manager are ignored;
          // the same device is also marked silent if it never sent data.
          closePort()
          val msg = e.message ?: "Tarti IO hatasi"
          sendStatus(false, msg, driver.device)
          sendModuleEvent("onDeviceDetached", mapOf("reason" to msg))
        }
      })

      // port and ioManager are set before the IO thread starts, so an error raised at once by the
      // thread's run already sees the current generation and state.
      port = serialPort
      ioManager = nextManager
      sendStatus(true, "Tartı bağlantısı başarılı.", driver.device)
      promise.resolve(true)
      Thread(nextManager, "usb-serial-io-$benimKusagim").start()
    } catch (e: Exception) {
      // The locals are closed directly because port and ioManager may not be set yet. closePort
      // then clears the shared state and bumps the generation.
      runCatching { serialPort?.close() }
      runCatching { connection?.close() }
      closePort()
      val msg = e.message ?: "Seri port acilamadi"
      sendStatus(false, msg, driver.device)
      promise.reject("E_OPEN_FAILED", msg, e)
    }
  }

  /**
   * Can be called repeatedly; with nothing open it only bumps the generation. The listener is
   * detached before stop so a stopping manager cannot deliver another callback.
   */
  private fun closePort() {
    kusak.incrementAndGet()
    val currentManager = ioManager
    val currentPort = port
    // Veri hic gelmeden kapanan cihaz oturum-ici "denenmis ama cevap yok"
    // listesine aliniyor.
    acikCihazId?.let { id ->
      if (!veriGeldiMi) veriVermeyenCihazlar.add(id)
    }
    acikCihazId = null
    veriGeldiMi = false
    ioManager = null
    port = null
    runCatching { currentManager?.setListener(null) }
    runCatching { currentManager?.stop() }
    runCatching { currentPort?.close() }
  }

  private fun permissionIntent(): PendingIntent {
    // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for every request. From
    // Android S the intent must be mutable so the system can add the device and granted extras.
    // setPackage keeps the broadcast inside this app.
    val flags = PendingIntent.FLAG_UPDATE_CURRENT or if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0
    return PendingIntent.getBroadcast(
      context,
      0,
      Intent(ACTION_USB_PERMISSION).setPackage(context.packageName),
      flags
    )
  }

  private fun registerReceivers() {
    // Guard so repeated calls don't register a second receiver.
    if (receiver != null) return
    receiver = object : BroadcastReceiver() {
      override fun onReceive(ctx: Context, intent: Intent) {
        when (intent.action) {
          ACTION_USB_PERMISSION -> {
            // A result with nothing waiting is ignored, for example after OnDestroy or a detach
            // has already cleared pendingOpen.
            val pending = pendingOpen ?: return
            pendingOpen = null
            val granted = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)
            Log.i(TAG, "USB permission result: granted=$granted")
            if (!granted) {
              sendStatus(false, "USB izni reddedildi")
              pending.promise.reject("E_PERMISSION_DENIED", "USB izni reddedildi", null)
              return
            }
            val device = intent.getParcelableExtra<UsbDevice>(UsbManager.EXTRA_DEVICE)
            val drivers = findDrivers()
            // Elvis binds tighter than ==, so the comparison is against the intent's device id, or
            // pending.deviceId when the intent has none. If no driver matches, it falls back to
            // the top-ranked one.
            val driver = drivers.firstOrNull { it.device.deviceId == device?.deviceId ?: pending.deviceId } ?: drivers.firstOrNull()
            if (driver == null) {
              sendStatus(false, "Cihaz bulunamadi")
              pending.promise.reject("E_NO_DEVICE", "Cihaz bulunamadi", null)
              return
            }
            // Checked again because the fallback driver may be a different device from the one
            // just granted.
            if (!usbManager.hasPermission(driver.device)) {
              sendStatus(false, "USB izni reddedildi", driver.device)
              pending.promise.reject("E_PERMISSION_DENIED", "USB izni reddedildi", null)
              return
            }
            openPort(driver, pending.options, pending.promise)
          }
          UsbManager.ACTION_USB_DEVICE_DETACHED -> {
            val device = intent.getParcelableExtra<UsbDevice>(UsbManager.EXTRA_DEVICE) ?: return
            // Cleared for any detached device, so a device plugged in again is ranked without the
            // silent penalty.
            veriVermeyenCihazlar.remove(device.deviceId)
            // Only the open device or the one awaiting permission tears down state; unplugging
            // other devices leaves the connection alone.
            if (bizimCihazMi(device)) {
              closePort()
              pendingOpen?.promise?.reject("E_DEVICE_DETACHED", "Tarti USB baglantisi koptu", null)
              pendingOpen = null
              sendStatus(false, "Tarti USB baglantisi koptu", device)
              sendModuleEvent("onDeviceDetached", mapOf("reason" to "detached"))
            }
          }
          UsbManager.ACTION_USB_DEVICE_ATTACHED -> {
            val device = intent.getParcelableExtra<UsbDevice>(UsbManager.EXTRA_DEVICE) ?: return
            // Printer-like devices produce no attach event, which matches their exclusion from
            // findDrivers.
            if (!yaziciCihazMi(device)) {
              veriVermeyenCihazlar.remove(device.deviceId)
              sendModuleEvent("onDeviceAttached", mapOf("vendorId" to device.vendorId, "productId" to device.productId))
            }
          }
        }
      }
    }

    val filter = IntentFilter().apply {
      addAction(ACTION_USB_PERMISSION)
      addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED)
      addAction(UsbManager.ACTION_USB_DEVICE_DETACHED)
    }
    // The flag overload is used where the API level has it; RECEIVER_NOT_EXPORTED stops other apps
    // from sending these actions to this receiver.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
    } else {
      context.registerReceiver(receiver, filter)
    }
  }

  private fun isKnownTartiDevice(device: UsbDevice): Boolean {
    return TARTI_DEVICE_IDS.contains(device.vendorId to device.productId)
  }

  /**
   * Order matters: a vendor in SERI_CEVIRICI_VENDOR_IDS is treated as non-printer even if it
   * exposes a printer-class interface. Example: vendor 0x0403 with an interface of class 7 returns
   * false.
   */
  private fun yaziciCihazMi(device: UsbDevice): Boolean {
    // Bilinen seri cevirici satici ID'leri her zaman seri cihaz sayilir; bu
    // kontrol yazici satici ID'leri ve arayuz sinifi (7, yazici) kontrolunden
    // once yapilir.
    if (SERI_CEVIRICI_VENDOR_IDS.contains(device.vendorId)) return false
    if (YAZICI_VENDOR_IDS.contains(device.vendorId)) return true
    for (i in 0 until device.interfaceCount) {
      if (device.getInterface(i).interfaceClass == android.hardware.usb.UsbConstants.USB_CLASS_PRINTER) {
        return true
      }
    }
    return false
  }

  private fun bizimCihazMi(device: UsbDevice): Boolean {
    return acikCihazId == device.deviceId || pendingOpen?.deviceId == device.deviceId
  }

  /**
   * An empty device list gives "-" so log and error messages never end with nothing.
   */
  private fun connectedDeviceSummary(): String {
    return usbManager.deviceList.values.joinToString(", ") { device ->
      "${device.deviceName} ${device.vendorId}:${device.productId}"
    }.ifBlank { "-" }
  }

  /**
   * vendorId and productId are added to the payload only when a device is given; otherwise JS gets
   * just connected and message.
   */
  private fun sendStatus(connected: Boolean, message: String, device: UsbDevice? = null) {
    Log.i(TAG, "Status connected=$connected message=$message device=${device?.vendorId}:${device?.productId}")
    val payload = mutableMapOf<String, Any>(
      "connected" to connected,
      "message" to message
    )
    device?.let {
      payload["vendorId"] = it.vendorId
      payload["productId"] = it.productId
    }
    sendModuleEvent("onStatus", payload)
  }

  /**
   * Callers run on the IO thread and the broadcast receiver, so events are posted to the main
   * looper before sendEvent.
   */
  private fun sendModuleEvent(name: String, payload: Map<String, Any>) {
    mainHandler.post { sendEvent(name, payload) }
  }

  /**
   * Escaping runs before truncation, so "\r\n" counts as four characters toward the 80-character
   * limit.
   */
  private fun String.toLogValue(): String {
    return replace("\r", "\\r").replace("\n", "\\n").take(80)
  }

  /**
   * Fields left out by JavaScript keep these defaults, giving 9600 baud, 8 data bits, 1 stop bit
   * and no parity.
   */
  class OpenOptions : Record {
    @Field val baudRate: Int = 9600
    @Field val dataBits: Int = UsbSerialPort.DATABITS_8
    @Field val stopBits: Int = UsbSerialPort.STOPBITS_1
    @Field var parity: Int = UsbSerialPort.PARITY_NONE
    @Field var dtr: Boolean = false
    @Field var rts: Boolean = false
  }

  /**
   * istekZamani is compared with IZIN_BEKLEME_TIMEOUT_MS in open; deviceId is the fallback match
   * when the permission intent has no device, and lets bizimCihazMi react to a detach while
   * permission is pending.
   */
  private class PendingOpen(
    val options: OpenOptions,
    val promise: Promise,
    val istekZamani: Long,
    val deviceId: Int
  )

  companion object {
    const val TAG = "UsbSerial"
    const val ACTION_USB_PERMISSION = "com.example.scaleapp.SERIAL_USB_PERMISSION"
    const val IZIN_BEKLEME_TIMEOUT_MS = 60_000L
    // Bilinen USB-seri cevirici satici kimlikleri; yazici kontrolunden once
    // her zaman seri cihaz sayilir.
    val SERI_CEVIRICI_VENDOR_IDS = setOf(0x0403, 0x10C4, 0x1A86, 0x067B, 0x0557)
    // Bilinen yazici satici kimlikleri; listede olmayan yazicilar arayuz
    // sinifindan taniniyor.
    val YAZICI_VENDOR_IDS = setOf(
      0x0A5F,
      0x20D1
    )
    /**
     * These pairs repeat the custom probe table in findDrivers; here they only affect ranking and
     * the bilinenTarti flag.
     */
    val TARTI_DEVICE_IDS = setOf(
      0x067B to 0x2303,
      0x067B to 0x2304,
      0x067B to 0xA100,
      0x067B to 0x08FF
    )
  }
}

/*
 * Exposes USB label printing to JavaScript by keeping at most one selected printer, reached either
 * through the Zebra Link-OS SDK or by raw bulk transfers to a generic device. Discovery runs on
 * creation and on rediscover, while a broadcast receiver changes the selection on attach, detach
 * and permission results. write sends the bytes to whichever of the two printer fields is set, and
 * isConnected builds a status map from the same fields. The two fields are assigned together under
 * the module's lock. Each assignment clears the other field, so only one is ever non-null. Status
 * changes are posted to the main thread as onPrinterStatusChanged events.
 */
package expo.modules.zebraprinter

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.zebra.sdk.comm.Connection
import com.zebra.sdk.comm.ConnectionException
import com.zebra.sdk.printer.discovery.DiscoveredPrinter
import com.zebra.sdk.printer.discovery.DiscoveredPrinterUsb
import com.zebra.sdk.printer.discovery.DiscoveryHandler
import com.zebra.sdk.printer.discovery.UsbDiscoverer
import expo.modules.kotlin.Promise
import expo.modules.kotlin.exception.Exceptions
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import java.io.IOException

/**
 * Zebra (Link-OS SDK) ve generic USB yazicilari yoneten Expo modulu.
 * Modul adi "ZebraPrinter"; isConnected/write/rediscover fonksiyonlari ve
 * onPrinterStatusChanged olayini sunar.
 */
class ZebraPrinterModule : Module() {
    /**
     * The getter throws ReactContextLost once the React context is gone, so any use of context can
     * throw, including on the worker threads below.
     */
    private val context: Context
        get() = appContext.reactContext ?: throw Exceptions.ReactContextLost()

    /**
     * durumGonder posts through this handler, so sendEvent runs on the main thread whether it is
     * called from a worker thread or the receiver.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Set in OnCreate. While it is null, cihazTakili returns false and the status map reports not
     * connected.
     */
    private var usbManager: UsbManager? = null
    /**
     * Holds the registered receiver, so registerUsbReceiver does not register it twice and
     * OnDestroy can unregister it.
     */
    private var receiver: BroadcastReceiver? = null
    // Takili SDK yazicisi (Zebra Link-OS tanindiginda)
    private var zebraPrinter: DiscoveredPrinterUsb? = null
    // SDK disi generic USB yazici
    private var genericDevice: UsbDevice? = null

    /**
     * Collects SDK discovery results for discoverPrinters, which polls discoveryComplete. An error
     * ends the wait the same way as a normal finish, keeping whatever printers were already added.
     */
    private class UsbDiscoveryHandler : DiscoveryHandler {
        val printers = mutableListOf<DiscoveredPrinterUsb>()
        /**
         * Written on the SDK callback thread and read by the polling thread, so it needs
         * visibility across threads.
         */
        @Volatile
        var discoveryComplete = false

        override fun foundPrinter(printer: DiscoveredPrinter) {
            // Discovered printers that are not USB are dropped.
            if (printer is DiscoveredPrinterUsb) printers.add(printer)
        }

        override fun discoveryFinished() {
            discoveryComplete = true
        }

        override fun discoveryError(message: String) {
            discoveryComplete = true
        }
    }

    override fun definition() = ModuleDefinition {
        Name("ZebraPrinter")
        Events("onPrinterStatusChanged")

        // usbManager must be set before the receiver and discovery start, because both read it.
        // With it null, the generic scan would find nothing.
        OnCreate {
            usbManager = context.getSystemService(Context.USB_SERVICE) as UsbManager
            registerUsbReceiver()
            discoverPrinters()
        }

        OnDestroy {
            receiver?.let { rc ->
                runCatching { context.unregisterReceiver(rc) }
            }
            receiver = null
        }

        AsyncFunction("isConnected") { promise: Promise ->
            Thread {
                try {
                    // Runs on its own thread because durumHaritasi takes the module lock and
                    // queries the USB manager. Any error resolves to the empty map instead of
                    // rejecting, so JavaScript always gets the same keys.
                    promise.resolve(durumHaritasi())
                } catch (error: Throwable) {
                    Log.w(TAG, "isConnected beklenmeyen hata", error)
                    promise.resolve(bosDurum())
                }
            }.start()
        }

        AsyncFunction("write") { zpl: String, promise: Promise ->
            Thread {
                try {
                    // UTF-8 can need more bytes than characters for non-ASCII text, and every
                    // later length is counted in bytes.
                    val bytes = zpl.toByteArray(Charsets.UTF_8)
                    // Each field is read once into a local, so the null check and the call use the
                    // same object even if the receiver reassigns the field meanwhile. The SDK
                    // printer is tried before the generic device.
                    val sdkPrinter = zebraPrinter
                    val device = genericDevice
                    when {
                        sdkPrinter != null -> {
                            zebraYaz(sdkPrinter, bytes)
                            promise.resolve(true)
                        }
                        device != null -> {
                            genericYaz(device, bytes)
                            promise.resolve(true)
                        }
                        else -> promise.reject(
                            "E_NO_PRINTER",
                            "Cihaza bagli yazici bulunamadi",
                            null
                        )
                    }
                } catch (error: Throwable) {
                    Log.w(TAG, "write hatasi", error)
                    // The throwable is passed as the cause only when it is an Exception. An Error
                    // is rejected with a null cause.
                    promise.reject(
                        "E_PRINT_FAILED",
                        error.message ?: "Yazdirma hatasi",
                        error as? Exception
                    )
                }
            }.start()
        }

        // Resolves with whether discovery selected a printer. The finally block in
        // discoverPrinters resolves it.
        AsyncFunction("rediscover") { promise: Promise ->
            discoverPrinters(promise)
        }
    }

    /**
     * Zebra Link-OS SDK baglantisi uzerinden yazdirma: ac, yaz, kapat.
     */
    @Throws(ConnectionException::class)
    private fun zebraYaz(printer: DiscoveredPrinterUsb, bytes: ByteArray) {
        // Declared outside the try so the finally block can close a connection that failed in open
        // or write. Close errors are swallowed so they never replace the write error.
        var connection: Connection? = null
        try {
            connection = printer.connection
            connection.open()
            connection.write(bytes)
        } finally {
            runCatching { connection?.close() }
        }
    }

    /**
     * Generic yazici icin ham bulk transfer: izni denetler, yazici arayuzunu alir
     * ve veriyi en fazla CHUNK_SIZE'lik parcalar halinde bulk OUT endpoint'e yazar.
     */
    @Throws(IOException::class)
    private fun genericYaz(device: UsbDevice, bytes: ByteArray) {
        // Steps run in order: permission, interface, bulk OUT endpoint, open, claim, chunked
        // write. Each failure throws, and write turns it into E_PRINT_FAILED.
        val manager = usbManager ?: throw IllegalStateException("UsbManager alinamadi")
        if (!manager.hasPermission(device)) {
            // Without permission, a request is made and this call fails. After the user grants it,
            // the permission broadcast sends a status event, but the data is not resent; write
            // must be called again.
            manager.requestPermission(device, permissionIntent())
            throw IllegalStateException("USB yazici izni bekleniyor, izni onaylayip tekrar deneyin")
        }
        val usbInterface = yaziciArayuzuBul(device)
            ?: throw IllegalStateException("Yazici USB arayuzu bulunamadi")
        // Takes the first bulk OUT endpoint of the chosen interface.
        val outEndpoint = (0 until usbInterface.endpointCount)
            .map { usbInterface.getEndpoint(it) }
            .firstOrNull {
                it.direction == UsbConstants.USB_DIR_OUT &&
                    it.type == UsbConstants.USB_ENDPOINT_XFER_BULK
            }
            ?: throw IllegalStateException("Yazici bulk OUT endpoint bulunamadi")
        val connection = manager.openDevice(device)
            ?: throw IllegalStateException("USB cihaz acilamadi (izin reddedilmis olabilir)")
        try {
            // The force flag asks Android to detach any kernel driver bound to the interface
            // before claiming it.
            if (!connection.claimInterface(usbInterface, true)) {
                throw IllegalStateException("USB yazici arayuzu alinamadi")
            }
            // The offset advances by the bytes actually sent, so a partial transfer is followed by
            // the rest. For 40000 bytes with full transfers, the chunks are 16384, 16384 and 7232.
            // An empty array sends nothing and still returns normally.
            var offset = 0
            while (offset < bytes.size) {
                val chunkLen = minOf(CHUNK_SIZE, bytes.size - offset)
                val sent = connection.bulkTransfer(
                    outEndpoint,
                    bytes,
                    offset,
                    chunkLen,
                    WRITE_TIMEOUT_MS
                )
                // Zero or a negative result, such as a timeout, ends the loop with an IOException
                // that records the offset reached.
                if (sent <= 0) {
                    throw IOException("USB yazma basarisiz (offset=$offset, sonuc=$sent)")
                }
                offset += sent
            }
        } finally {
            // Release and close are guarded separately, so a failed release still lets the
            // connection close.
            runCatching { connection.releaseInterface(usbInterface) }
            runCatching { connection.close() }
        }
    }

    /**
     * Bagli USB yazicilari bulur ve yalniz BIRINE sahip cikar.
     * Birden fazla generic yazici takiliysa en yuksek oncelikli cihaz secilir;
     * boylece durum haritasi ile native yazim hedefi her zaman ayni yaziciya bakar.
     */
    private fun discoverPrinters(promise: Promise? = null) {
        // The generic scan runs only when the SDK scan selects nothing or throws. found is
        // resolved in finally, so the promise settles on every path, including the early return.
        Thread {
            var found = false
            try {
                // 1) Once Zebra Link-OS SDK taramasi
                try {
                    val handler = UsbDiscoveryHandler()
                    UsbDiscoverer.findPrinters(context, handler)
                    // Blocks this worker in 100 ms steps until the handler reports finish or
                    // error.
                    while (!handler.discoveryComplete) {
                        Thread.sleep(100)
                    }
                    // Only the first SDK printer is taken.
                    val zebra = handler.printers.firstOrNull()
                    if (zebra != null) {
                        // Both fields change under the module lock, as in the USB receiver and
                        // durumHaritasi, so no other thread sees or leaves a half-changed pair.
                        synchronized(this) {
                            zebraPrinter = zebra
                            genericDevice = null
                        }
                        found = true
                        izinIsteVeDurumGonder(zebra.device, zebra.device.deviceName)
                        // Skips the generic scan. The finally block still resolves true.
                        return@Thread
                    }
                } catch (error: Throwable) {
                    // SDK taramasi basarisizsa generic taramaya gecilir
                }

                // 2) SDK yoksa generic yazici taramasi
                try {
                    // Keeps only devices with a priority above zero and picks the highest. On
                    // ties, maxByOrNull keeps the first one met in the map's iteration order.
                    val device = usbManager?.deviceList?.values
                        ?.filter { yaziciMi(it) }
                        ?.maxByOrNull { yaziciOnceligi(it) }
                    // When nothing qualifies, neither field is changed, so an earlier selection
                    // stays in place.
                    if (device != null) {
                        synchronized(this) {
                            zebraPrinter = null
                            genericDevice = device
                        }
                        found = true
                        Log.i(
                            TAG,
                            "Generic yazici bulundu ${device.vendorId}:${device.productId} " +
                                device.deviceName
                        )
                        izinIsteVeDurumGonder(device, device.productName ?: device.deviceName)
                    }
                } catch (error: Throwable) {
                    Log.w(TAG, "Generic yazici taramasi basarisiz", error)
                }
            } finally {
                promise?.resolve(found)
            }
        }.start()
    }

    /**
     * When permission is missing, only a request is made, and the event comes later from the
     * permission broadcast. Otherwise, including when usbManager is null, a connected event is
     * sent at once.
     */
    private fun izinIsteVeDurumGonder(device: UsbDevice, ad: String) {
        val manager = usbManager
        if (manager != null && !manager.hasPermission(device)) {
            manager.requestPermission(device, permissionIntent())
        } else {
            durumGonder(true, ad)
        }
    }

    companion object {
        /**
         * Used both for the PendingIntent and the receiver filter, so the permission result comes
         * back to this module.
         */
        const val ACTION_USB_PERMISSION = "com.fentazo.uretim.USB_PERMISSION"
        const val TAG = "ZebraPrinter"
        /**
         * Used for unknown vendors and in the empty status map.
         */
        const val VARSAYILAN_DPI = 203
        /**
         * At most 16384 bytes go to one bulkTransfer call.
         */
        const val CHUNK_SIZE = 16 * 1024
        /**
         * The timeout applies to each chunk separately, not to the whole job.
         */
        const val WRITE_TIMEOUT_MS = 5000
        const val ZEBRA_VENDOR_ID = 0x0A5F

        // Yaziciya genel oncelik: Zebra > bilinen vendor > Printer Class arayuzlu > yok
        const val ONCELIK_YOK = 0
        /**
         * Higher values win in discovery and when a device is attached. Zero means the device is
         * not a printer.
         */
        const val ONCELIK_PRINTER_CLASS = 1
        const val ONCELIK_BILINEN_VID = 2
        const val ONCELIK_ZEBRA = 3

        // Bilinen ek yazici ureticileri
        val EK_YAZICI_VENDOR_IDS: Set<Int> = setOf(
            0x20D1
        )

        // Yazici olarak kabul edilmeyen vendor ID'leri
        val YAZICI_OLMAYAN_VENDOR_IDS: Set<Int> = setOf(
            0x067B,  // Prolific
            0x0403,  // FTDI
            0x1A86,  // QinHeng (CH340/CH341)
            0x10C4,  // Silicon Labs
            0x0557
        )

        // Ureticiye gore etiket DPI degerleri (bilinmeyende varsayilan 203)
        val YAZICI_DPI: Map<Int, Int> = mapOf(
            ZEBRA_VENDOR_ID to 203,
            0x20D1 to 300
        )
    }

    /** Cihazin yazici onceligi sifirdan buyukse yazici sayilir. */
    private fun yaziciMi(device: UsbDevice): Boolean = yaziciOnceligi(device) > ONCELIK_YOK

    /** Cihazin yazici uygunluk onceligi: 0 = yaziciDegil, yuksek = daha guclu aday. */
    private fun yaziciOnceligi(device: UsbDevice): Int {
        // Checks run in this order, so an excluded vendor scores zero even if it has a Printer
        // Class interface, and the interface check only matters for vendors not listed.
        if (device.vendorId in YAZICI_OLMAYAN_VENDOR_IDS) return ONCELIK_YOK
        if (device.vendorId == ZEBRA_VENDOR_ID) return ONCELIK_ZEBRA
        if (device.vendorId in EK_YAZICI_VENDOR_IDS) return ONCELIK_BILINEN_VID
        if (printerClassArayuzuVar(device)) return ONCELIK_PRINTER_CLASS
        return ONCELIK_YOK
    }

    /** Printer Class (7) arayuzunun varligi guclu bir yazici sinyalidir. */
    private fun printerClassArayuzuVar(device: UsbDevice): Boolean {
        // Returns on the first interface whose class is Printer.
        for (i in 0 until device.interfaceCount) {
            if (device.getInterface(i).interfaceClass == UsbConstants.USB_CLASS_PRINTER) {
                return true
            }
        }
        return false
    }

    /** Yaziciyi temsil eden USB arayuzunu bulur: once Printer Class, yoksa bulk OUT tasiyan. */
    private fun yaziciArayuzuBul(device: UsbDevice): UsbInterface? {
        // A Printer Class interface is preferred. If there is none, the second loop takes the
        // first interface that has any bulk OUT endpoint. With neither, it returns null.
        for (i in 0 until device.interfaceCount) {
            val usbInterface = device.getInterface(i)
            if (usbInterface.interfaceClass == UsbConstants.USB_CLASS_PRINTER) {
                return usbInterface
            }
        }
        for (i in 0 until device.interfaceCount) {
            val usbInterface = device.getInterface(i)
            for (e in 0 until usbInterface.endpointCount) {
                val ep = usbInterface.getEndpoint(e)
                if (ep.direction == UsbConstants.USB_DIR_OUT && ep.type == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                    return usbInterface
                }
            }
        }
        return null
    }

    /** Bizim tarafimizdan tutulan aktif yazici cihazi (Zebra SDK veya generic). */
    private fun mevcutYaziciCihazi(): UsbDevice? =
        zebraPrinter?.device ?: genericDevice

    /** Takilan/cikartilan cihaz bizim aktif yazicimiz mi? */
    private fun bizimYaziciMi(device: UsbDevice): Boolean {
        // Devices are matched by deviceId rather than object identity, so a device taken from a
        // broadcast intent can match the stored one.
        val mevcut = mevcutYaziciCihazi() ?: return false
        return mevcut.deviceId == device.deviceId
    }

    /** Vendor ID'ye gore DPI; bilinmiyorsa varsayilan 203. */
    private fun dpiBul(vendorId: Int): Int = YAZICI_DPI[vendorId] ?: VARSAYILAN_DPI

    /** Yazici yokken de ayni anahtarlari tasiyan bos durum haritasi. */
    private fun bosDurum(): Map<String, Any?> = mapOf(
        "isConnected" to false,
        "address" to null,
        "mode" to null,
        "dpi" to VARSAYILAN_DPI
    )

    /** Aktif yazicinin durum haritasi: isConnected/address/mode/dpi. */
    @Synchronized
    private fun durumHaritasi(): Map<String, Any?> {
        // The SDK printer is checked first. If it is no longer in the device list, the field is
        // cleared and the empty map is returned. isConnected is true only while permission is
        // held, and a null SDK address becomes an empty string.
        zebraPrinter?.let { printer ->
            if (!cihazTakili(printer.device)) {
                zebraPrinter = null
                return bosDurum()
            }
            val manager = usbManager
            return mapOf(
                "isConnected" to (manager != null && manager.hasPermission(printer.device)),
                "address" to (printer.address ?: ""),
                "mode" to "zebra",
                "dpi" to dpiBul(printer.device.vendorId)
            )
        }
        // For a generic device, the address is the device's system path name.
        genericDevice?.let { device ->
            if (!cihazTakili(device)) {
                genericDevice = null
                return bosDurum()
            }
            val manager = usbManager
            return mapOf(
                "isConnected" to (manager != null && manager.hasPermission(device)),
                "address" to device.deviceName,
                "mode" to "generic",
                "dpi" to dpiBul(device.vendorId)
            )
        }
        return bosDurum()
    }

    private fun cihazTakili(device: UsbDevice): Boolean {
        // Checks membership in the current device list by deviceId. A null manager or device list
        // counts as not attached.
        val manager = usbManager ?: return false
        return manager.deviceList?.values?.any { it.deviceId == device.deviceId } == true
    }

    private fun permissionIntent(): PendingIntent {
        // On Android 12 and later the intent must be mutable so the system can add the device and
        // grant-result extras. Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent
        // for every request.
        val flags = PendingIntent.FLAG_UPDATE_CURRENT or
            (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0)
        return PendingIntent.getBroadcast(
            context,
            0,
            Intent(ACTION_USB_PERMISSION).setPackage(context.packageName),
            flags
        )
    }

    private fun registerUsbReceiver() {
        // A second call keeps the existing registration.
        if (receiver != null) return
        val rc = object : BroadcastReceiver() {
            override fun onReceive(ctx: Context, intent: Intent) {
                when (intent.action) {
                    ACTION_USB_PERMISSION -> {
                        val device = intent.getParcelableExtra<UsbDevice>(UsbManager.EXTRA_DEVICE) ?: return
                        val granted = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)
                        Log.i(
                            TAG,
                            "USB izin sonucu: granted=$granted ${device.vendorId}:${device.productId}"
                        )
                        // Permission results for devices other than the selected printer send no
                        // event.
                        if (bizimYaziciMi(device)) {
                            durumGonder(granted, device.productName ?: device.deviceName)
                        }
                    }
                    UsbManager.ACTION_USB_DEVICE_ATTACHED -> {
                        val device = intent.getParcelableExtra<UsbDevice>(UsbManager.EXTRA_DEVICE) ?: return
                        // Devices scoring zero priority are ignored.
                        if (!yaziciMi(device)) return
                        val manager = usbManager ?: return
                        // Mevcut yazici hala takiliysa ve onceligi takilan cihazinkinden
                        // dusuk degilse, takilan cihaz yok sayilir.
                        val mevcut = mevcutYaziciCihazi()
                        // The current printer is kept when it is a different device, still
                        // attached, and scores at least as high. For example, a selected SDK
                        // printer (3) ignores a Printer Class device (1), but a selected Printer
                        // Class device is replaced when an SDK-vendor printer is attached.
                        if (mevcut != null &&
                            mevcut.deviceId != device.deviceId &&
                            cihazTakili(mevcut) &&
                            yaziciOnceligi(mevcut) >= yaziciOnceligi(device)
                        ) {
                            Log.i(
                                TAG,
                                "Takilan ${device.vendorId}:${device.productId} yok sayildi; mevcut yazici korunuyor"
                            )
                            return
                        }
                        // Only the vendor ID decides between the SDK path and the generic path.
                        // Every assignment clears the other field under the module lock, so at most
                        // one of zebraPrinter and genericDevice is non-null.
                        synchronized(this@ZebraPrinterModule) {
                            if (device.vendorId == ZEBRA_VENDOR_ID) {
                                // The SDK printer is built from the device name as its address and
                                // the module's manager.
                                zebraPrinter = DiscoveredPrinterUsb(device.deviceName, manager, device)
                                genericDevice = null
                            } else {
                                genericDevice = device
                                zebraPrinter = null
                            }
                        }
                        izinIsteVeDurumGonder(device, device.productName ?: device.deviceName)
                    }
                    UsbManager.ACTION_USB_DEVICE_DETACHED -> {
                        val device = intent.getParcelableExtra<UsbDevice>(UsbManager.EXTRA_DEVICE) ?: return
                        // Detaching another device changes nothing. Detaching the selected one
                        // clears both fields and sends a disconnected event.
                        if (bizimYaziciMi(device)) {
                            synchronized(this@ZebraPrinterModule) {
                                zebraPrinter = null
                                genericDevice = null
                            }
                            durumGonder(false, device.productName ?: device.deviceName)
                        }
                    }
                }
            }
        }
        receiver = rc
        val filter = IntentFilter().apply {
            addAction(ACTION_USB_PERMISSION)
            addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED)
            addAction(UsbManager.ACTION_USB_DEVICE_DETACHED)
        }
        // From Android 13 the not-exported flag is passed. Older versions use the overload without
        // a flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(rc, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            context.registerReceiver(rc, filter)
        }
    }

    private fun durumGonder(connected: Boolean, name: String) {
        // The event payload carries the connected flag and a display name, which is the product
        // name or the device path.
        mainHandler.post {
            sendEvent(
                "onPrinterStatusChanged",
                mapOf("connected" to connected, "name" to name)
            )
        }
    }
}

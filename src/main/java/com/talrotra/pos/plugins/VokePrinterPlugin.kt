/*
 * Exposes printer discovery, one saved printer profile and several print paths to the Capacitor
 * web layer. Each print call resolves a profile from an explicit object, a printer name or the
 * saved entry, then routes by its transport. "android" loads HTML into a WebView and opens the
 * system print dialog. "lan", "bluetooth" and "usb" draw the content to a bitmap, turn it into
 * ESC/POS image bytes and hand them to printBytes. WebView work is posted to the UI thread, while
 * receipt rendering and LAN scans run on plain threads. Missing required input is rejected, and
 * other failures resolve with success false and an error code.
 */
package com.talrotra.pos.plugins

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.print.PrintAttributes
import android.print.PrintManager
import android.text.Html
import android.text.Layout
import android.text.StaticLayout
import android.text.TextDirectionHeuristics
import android.text.TextPaint
import android.util.Base64
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import com.getcapacitor.JSArray
import com.getcapacitor.JSObject
import com.getcapacitor.PermissionState
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import com.getcapacitor.annotation.Permission
import com.getcapacitor.annotation.PermissionCallback
import java.io.ByteArrayOutputStream
import java.io.OutputStream
import java.net.Inet4Address
import java.net.InetSocketAddress
import java.net.NetworkInterface
import java.net.Socket
import java.text.SimpleDateFormat
import java.util.Collections
import java.util.Date
import java.util.Locale
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import kotlin.jvm.internal.Ref
import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.min
import org.json.JSONObject

/**
 * The methods here check and request only the "bluetoothConnect" alias, and only on Android 12
 * (Build.VERSION_CODES.S) and later, where reading bonded devices and opening RFCOMM sockets need
 * it.
 */
@CapacitorPlugin(
    name = "VokePrinter",
    permissions = [
        Permission(alias = "bluetoothConnect", strings = [Manifest.permission.BLUETOOTH_CONNECT]),
        Permission(alias = "bluetoothScan", strings = [Manifest.permission.BLUETOOTH_SCAN])
    ]
)
class VokePrinterPlugin : Plugin() {
    /**
     * The SharedPreferences file and key hold the saved profile as one JSON string. savePrinter
     * overwrites it, so only the last saved printer is remembered.
     */
    private val prefsName = "vokepos_android_printer"
    private val profileKey = "profile"
    /**
     * Service record UUID passed to both the secure and the insecure RFCOMM socket factory in
     * printBluetooth.
     */
    private val sppUuid: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")
    /**
     * Name of the pseudo-printer that stands for the Android print framework. resolveProfile maps
     * this name, or its Arabic display name, to a profile with transport "android".
     */
    private val androidSystemPrinterName = "Android System Print"

    @PluginMethod
    fun listPrinters(call: PluginCall) {
        // On Android 12 and later, bonded devices can't be read without BLUETOOTH_CONNECT. The
        // call is parked here and finished by listPrintersAfterPermission once the user answers
        // the prompt.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
            getPermissionState("bluetoothConnect") != PermissionState.GRANTED
        ) {
            requestPermissionForAlias("bluetoothConnect", call, "listPrintersAfterPermission")
            return
        }

        // On older Android, or once access is granted, the list is built at once on the calling
        // thread. The array always starts with the system-print entry.
        call.resolve(JSObject().put("items", listPrinterProfiles()))
    }

    @PluginMethod
    fun scanLanPrinters(call: PluginCall) {
        // Every host is probed on this port. 9100 is the default TCP port used across this plugin
        // for raw ESC/POS.
        val port = call.getInt("port", 9100) ?: 9100
        val requestedTimeout = call.getInt("timeoutMs", 260) ?: 260
        // The per-host connect timeout is clamped: 50 becomes 120 ms and 5000 becomes 1500 ms.
        // This bounds how long each probe can block a worker.
        val timeoutMs = requestedTimeout.coerceIn(120, 1500)

        // The sweep can take seconds, so it runs on its own thread. The call is resolved later
        // from the UI thread.
        Thread {
            try {
                val localIp = findLocalIpv4() ?: throw IllegalStateException("LOCAL_IP_NOT_FOUND")
                // Assumes a /24 network. For a local address a.b.c.d the prefix is a.b.c, and
                // hosts a.b.c.1 to a.b.c.254 are probed. An address without a dot gives a blank
                // prefix and fails on the next line.
                val subnet = localIp.substringBeforeLast(".", "")
                if (subnet.isBlank()) throw IllegalStateException("LOCAL_NETWORK_NOT_FOUND")

                // Workers add entries concurrently, so the list is synchronized. Each open port
                // becomes one entry with fixed 80 mm and 512-dot defaults; nothing is read from
                // the device.
                val found = Collections.synchronizedList(mutableListOf<JSObject>())
                // 32 workers share 253 probes. With the 260 ms default, unreachable hosts cost
                // about eight rounds of timeouts (253 / 32 ≈ 8, times 0.26 s ≈ 2 s) before the
                // sweep ends.
                val pool = Executors.newFixedThreadPool(32)
                for (host in 1..254) {
                    val address = "$subnet.$host"
                    // The phone's own address is skipped, so it is never listed as a printer.
                    if (address == localIp) continue
                    pool.submit {
                        try {
                            // A successful TCP connect is the only test. Nothing is sent, and use
                            // closes the socket straight away.
                            Socket().use { socket ->
                                socket.connect(InetSocketAddress(address, port), timeoutMs)
                                found.add(
                                    JSObject()
                                        .put("name", "LAN $address:$port")
                                        .put("displayName", "LAN $address:$port")
                                        .put("transport", "lan")
                                        .put("address", address)
                                        .put("port", port)
                                        .put("paperSize", "80mm")
                                        .put("printWidthDots", 512)
                                        .put("confidence", "high")
                                        .put("reason", "ESC/POS TCP $port")
                                )
                            }
                        } catch (_: Exception) {
                            // Most hosts are closed or unreachable during the sweep.
                        }
                    }
                }
                // shutdown lets queued probes finish. awaitTermination then waits at most 18 s,
                // after which whatever has been found so far is reported, even if probes are still
                // running.
                pool.shutdown()
                pool.awaitTermination(18, TimeUnit.SECONDS)

                activity.runOnUiThread {
                    // Sorting is by the address string, so hosts sort lexicographically: a.b.c.10
                    // comes before a.b.c.2.
                    val sorted = found.sortedBy { it.optString("address") }
                    val items = JSArray()
                    sorted.forEach { items.put(it) }
                    call.resolve(
                        JSObject()
                            .put("localIp", localIp)
                            .put("items", items)
                    )
                }
            } catch (error: Exception) {
                // A scan failure still resolves, with an empty list and the error message. This
                // method never rejects the call.
                activity.runOnUiThread {
                    call.resolve(
                        JSObject()
                            .put("items", JSArray())
                            .put("error", error.message ?: "LAN_SCAN_FAILED")
                    )
                }
            }
        }.start()
    }

    @PermissionCallback
    private fun listPrintersAfterPermission(call: PluginCall) {
        call.resolve(JSObject().put("items", listPrinterProfiles()))
    }

    @PluginMethod
    fun savePrinter(call: PluginCall) {
        // The whole call payload, copied through its JSON text, becomes the profile. Any extra
        // keys the web side sends are stored too.
        val profile = JSObject(call.data.toString())
        context
            .getSharedPreferences(prefsName, Context.MODE_PRIVATE)
            .edit()
            .putString(profileKey, normalizeProfile(profile).toString())
            .apply()
        call.resolve(JSObject().put("ok", true))
    }

    @PluginMethod
    fun getSavedPrinter(call: PluginCall) {
        val raw = context
            .getSharedPreferences(prefsName, Context.MODE_PRIVATE)
            .getString(profileKey, null)
        // The stored JSON is returned as it is. A missing or blank entry is reported as a null
        // profile.
        val profile = if (raw.isNullOrBlank()) null else JSObject(raw)
        call.resolve(JSObject().put("profile", profile))
    }

    @PluginMethod
    fun printText(call: PluginCall) {
        val text = call.getString("text") ?: ""
        val html = call.getString("html")?.trim() ?: ""
        // Profile precedence: an explicit profile object first, then a printerName lookup, then
        // the saved profile, which resolveProfile falls back to.
        val profile = call.getObject("profile") ?: resolveProfile(call.getString("printerName"))
        // Paper size precedence: the call, then the profile, then "80mm". Later code only looks
        // for "58" (and, on the system path, "80") inside the string.
        val paperSize = call.getString("paperSize") ?: profile?.optString("paperSize", "80mm") ?: "80mm"
        val rawTemplate = call.getString("template")?.trim() ?: ""

        if (profile == null) {
            call.reject("PRINTER_PROFILE_REQUIRED")
            return
        }

        // System printing needs HTML. Plain text is escaped and wrapped in a pre block so its line
        // breaks survive.
        if (profile.optString("transport") == "android") {
            val safeHtml = if (html.isBlank()) {
                "<html><body><pre>${escapeHtml(text)}</pre></body></html>"
            } else {
                html
            }
            printHtmlWithAndroidPrintManager(call, safeHtml, paperSize)
            return
        }

        // Raster HTML is used only when the caller opts in through forceHtmlRaster or
        // preferHtmlRaster. This path passes exactReceipt true, which selects
        // prepareReceiptHtmlForRaster, and allowTextFallback false.
        if (html.isNotBlank() && shouldForceHtmlRaster(call)) {
            printHtmlAsEscposRaster(
                call,
                html,
                paperSize,
                profile,
                exactReceipt = true,
                allowTextFallback = false,
                rasterScale = rasterScaleFromCall(call)
            )
            return
        }

        // Here encoding and sending run on the thread that delivered the plugin call, not on a new
        // thread as in printReceipt. Any exception becomes success false.
        try {
            // A template selects the drawn kitchen layout, which is encoded in the profile's image
            // mode. Without a template, the text is laid out plainly and always sent as GS v 0
            // raster.
            val bytes = if (rawTemplate.isNotBlank()) {
                val bitmap = renderKitchenTextBitmap(text, paperSize, profile, rawTemplate, call.getString("orderNumber") ?: "")
                try {
                    escposRasterBytes(bitmap, profile)
                } finally {
                    // The bitmap is recycled even when encoding throws. escposRasterBytes has read
                    // every pixel by the time it returns, so nothing uses the bitmap after this
                    // point.
                    if (!bitmap.isRecycled) bitmap.recycle()
                }
            } else {
                escposTextRasterBytes(text, paperSize)
            }
            printBytes(profile, bytes)
            call.resolve(JSObject().put("success", true))
        } catch (error: Exception) {
            call.resolve(JSObject().put("success", false).put("error", error.message ?: "PRINT_FAILED"))
        }
    }

    @PluginMethod
    fun printHtml(call: PluginCall) {
        val html = call.getString("html") ?: ""
        if (html.isBlank()) {
            call.reject("HTML_REQUIRED")
            return
        }

        val paperSize = call.getString("paperSize") ?: "80mm"
        val profile = call.getObject("profile") ?: resolveProfile(call.getString("printerName"))
        // With no profile at all, HTML goes to the system print dialog instead of failing.
        if (profile == null || profile.optString("transport") == "android") {
            printHtmlWithAndroidPrintManager(call, html, paperSize)
            return
        }
        // Printer transports rasterize with the defaults: layout forced to the paper width,
        // allowTextFallback true and scale 1. Unknown transports also go to system print.
        when (profile.optString("transport")) {
            "lan", "usb", "bluetooth" -> printHtmlAsEscposRaster(call, html, paperSize, profile)
            else -> printHtmlWithAndroidPrintManager(call, html, paperSize)
        }
    }

    @PluginMethod
    fun printReceipt(call: PluginCall) {
        val receipt = call.getObject("receipt")
        if (receipt == null) {
            call.reject("RECEIPT_REQUIRED")
            return
        }

        val html = call.getString("html")?.trim() ?: ""
        val profile = call.getObject("profile") ?: resolveProfile(call.getString("printerName"))
        // Paper size precedence here: the call, then the receipt, then the profile, then "80mm".
        val paperSize = call.getString("paperSize")
            ?: receipt.optString("paperSize", profile?.optString("paperSize", "80mm") ?: "80mm")

        // With no printer, or for system printing, the receipt JSON is turned into a simple
        // right-to-left Arabic HTML page, unless HTML was supplied.
        if (profile == null || profile.optString("transport") == "android") {
            val safeHtml = if (html.isNotBlank()) html else htmlReceiptForSystemPrint(receipt, paperSize)
            printHtmlWithAndroidPrintManager(call, safeHtml, paperSize)
            return
        }

        // Opt-in HTML raster uses rasterScale from the call, else from the receipt, clamped to
        // 0.45..1.0.
        if (html.isNotBlank() && shouldForceHtmlRaster(call)) {
            printHtmlAsEscposRaster(
                call,
                html,
                paperSize,
                profile,
                exactReceipt = true,
                allowTextFallback = false,
                rasterScale = rasterScaleFromCall(call, receipt)
            )
            return
        }

        // Drawing and sending can take seconds over Bluetooth or USB, so both run on a new thread.
        // The result is posted back to the UI thread.
        Thread {
            try {
                val bitmap = renderStructuredReceiptBitmap(receipt, paperSize, profile)
                try {
                    // The profile's imageMode picks GS v 0 or ESC * encoding.
                    printBytes(profile, escposRasterBytes(bitmap, profile))
                } finally {
                    if (!bitmap.isRecycled) bitmap.recycle()
                }
                activity.runOnUiThread {
                    call.resolve(JSObject().put("success", true).put("raster", true).put("nativeReceipt", true))
                }
            } catch (error: Exception) {
                activity.runOnUiThread {
                    call.resolve(JSObject().put("success", false).put("error", error.message ?: "RECEIPT_PRINT_FAILED"))
                }
            }
        }.start()
    }

    @PluginMethod
    fun renderReceiptPreview(call: PluginCall) {
        val receipt = call.getObject("receipt")
        if (receipt == null) {
            call.reject("RECEIPT_REQUIRED")
            return
        }

        // The profile may be null here. It only feeds printWidthDots through paperWidthDots, so a
        // preview needs no configured printer.
        val profile = call.getObject("profile") ?: resolveProfile(call.getString("printerName"))
        val paperSize = call.getString("paperSize")
            ?: receipt.optString("paperSize", profile?.optString("paperSize", "80mm") ?: "80mm")

        Thread {
            try {
                // Uses the same renderer as printReceipt, so the preview matches the printed
                // bitmap dot for dot.
                val bitmap = renderStructuredReceiptBitmap(receipt, paperSize, profile)
                try {
                    // The PNG data URL is built before the finally block recycles the bitmap. Only
                    // the string and the size values leave this thread.
                    val dataUrl = encodeBitmapDataUrl(bitmap)
                    activity.runOnUiThread {
                        call.resolve(
                            JSObject()
                                .put("success", true)
                                .put("dataUrl", dataUrl)
                                .put("width", bitmap.width)
                                .put("height", bitmap.height)
                                .put("nativeReceipt", true)
                        )
                    }
                } finally {
                    if (!bitmap.isRecycled) bitmap.recycle()
                }
            } catch (error: Exception) {
                activity.runOnUiThread {
                    call.resolve(JSObject().put("success", false).put("error", error.message ?: "RECEIPT_PREVIEW_FAILED"))
                }
            }
        }.start()
    }

    /**
     * Reads the one stored profile, or null when nothing was saved.
     */
    private fun savedProfile(): JSObject? {
        val raw = context
            .getSharedPreferences(prefsName, Context.MODE_PRIVATE)
            .getString(profileKey, null)
        // Profiles are normalized on read as well as on save. A LAN address that still carries a
        // prefix or port is always split into address and port.
        return if (raw.isNullOrBlank()) null else normalizeProfile(JSObject(raw))
    }

    private fun listPrinterProfiles(): JSArray {
        // The order is fixed: the system-print entry, then the saved LAN profile, then bonded
        // Bluetooth devices, then every attached USB device.
        val items = JSArray()
        items.put(
            JSObject()
                .put("name", androidSystemPrinterName)
                .put("displayName", "طابعات Android المثبتة")
                .put("transport", "android")
                .put("paperSize", "80mm")
        )

        // Only a saved LAN printer comes from preferences. Bluetooth and USB printers are listed
        // again from the system below.
        savedProfile()?.let { profile ->
            if (profile.optString("transport") == "lan") {
                items.put(profile)
            }
        }

        // The adapter is null on devices without Bluetooth, and then no Bluetooth entries are
        // listed.
        // From Android 12 the bonded devices need BLUETOOTH_CONNECT, so none are listed while the
        // user has not granted it.
        val adapter = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && getPermissionState("bluetoothConnect") != PermissionState.GRANTED) null else BluetoothAdapter.getDefaultAdapter()
        // Every bonded device is listed, whatever its type. The name falls back to the MAC
        // address.
        adapter?.bondedDevices?.forEach { device: BluetoothDevice ->
            items.put(
                JSObject()
                    .put("name", device.name ?: device.address)
                    .put("transport", "bluetooth")
                    .put("address", device.address)
                    .put("paperSize", "80mm")
            )
        }

        // All attached USB devices are listed, not only printers. address holds deviceName, which
        // printUsb later matches exactly.
        val usbManager = context.getSystemService(Context.USB_SERVICE) as UsbManager
        usbManager.deviceList.values.forEach { device: UsbDevice ->
            items.put(
                JSObject()
                    .put("name", device.productName ?: "USB Printer ${device.deviceId}")
                    .put("transport", "usb")
                    .put("address", device.deviceName)
                    .put("paperSize", "80mm")
            )
        }

        return items
    }

    private fun resolveProfile(printerName: String?): JSObject? {
        // Lookup order: a blank name gives the saved profile, and the system-print name (either
        // spelling) gives a fresh android profile. Next, a LAN-looking string becomes a LAN
        // profile, then a listed printer's name, displayName or address is matched. The saved
        // profile is the last fallback.
        val requested = printerName?.trim().orEmpty()
        if (requested.isBlank()) return savedProfile()
        if (requested == androidSystemPrinterName || requested == "طابعات Android المثبتة") {
            return JSObject().put("name", androidSystemPrinterName).put("displayName", "طابعات Android المثبتة").put("transport", "android").put("paperSize", "80mm")
        }
        // A bare IPv4 address or dotted hostname is treated as LAN before the listed printers are
        // searched.
        parseLanProfile(requested)?.let { return it }
        val profiles = listPrinterProfiles()
        for (index in 0 until profiles.length()) {
            val item = profiles.getJSONObject(index)
            if (item.optString("name") == requested || item.optString("displayName") == requested || item.optString("address") == requested) {
                // A copy is returned, so callers can change it without touching the list.
                return JSObject(item.toString())
            }
        }
        // An unknown name falls back to the saved profile rather than failing. The job then goes
        // to whichever printer was saved last.
        return savedProfile()
    }

    private fun parseLanProfile(value: String): JSObject? {
        // Prefixes are stripped one after another. The text before the first colon must then look
        // like a dotted IPv4 address or a name ending in a letter-only label of two or more
        // characters, so "localhost" returns null.
        val cleaned = value.removePrefix("lan://").removePrefix("LAN:").removePrefix("lan:").removePrefix("NETWORK:").removePrefix("network:").removePrefix("TCP:").removePrefix("tcp:").trim()
        // The string is split on every colon. For "<host>:9200:x" the port is still taken from the
        // second part, 9200.
        val parts = cleaned.split(":")
        val address = parts.getOrNull(0)?.trim().orEmpty()
        // This checks only the shape of four dot-separated groups of one to three digits, not the
        // value of each group.
        val ipv4 = Regex("^(\\d{1,3}\\.){3}\\d{1,3}$").matches(address)
        val hostname = Regex("^[A-Za-z0-9.-]+\\.[A-Za-z]{2,}$").matches(address)
        if (!ipv4 && !hostname) return null
        return JSObject()
            .put("name", value)
            .put("displayName", value)
            .put("transport", "lan")
            .put("address", address)
            .put("port", parts.getOrNull(1)?.toIntOrNull() ?: 9100)
            .put("paperSize", "80mm")
    }

    /**
     * Loads HTML into a WebView that is never attached and hands its print adapter to
     * PrintManager, using a thermal or A4 page size.
     */
    private fun printHtmlWithAndroidPrintManager(call: PluginCall, html: String, paperSize: String) {
        // A WebView must be created and driven on the UI thread, so everything here runs there,
        // including the resolve.
        activity.runOnUiThread {
            try {
                val printManager = context.getSystemService(Context.PRINT_SERVICE) as PrintManager
                val webView = WebView(context)
                // This flag ensures at most one print job starts, even if onPageFinished is called
                // again for this view.
                var printStarted = false
                webView.settings.defaultTextEncodingName = "utf-8"
                webView.webViewClient = object : WebViewClient() {
                    override fun onPageFinished(view: WebView, url: String?) {
                        if (printStarted) return
                        printStarted = true
                        try {
                            // The adapter's name is the job's document name. Creating it only
                            // after onPageFinished means the page content is already loaded.
                            val adapter = view.createPrintDocumentAdapter("VokePOS-HTML-Receipt")
                            printManager.print(
                                "VokePOS Receipt",
                                adapter,
                                PrintAttributes.Builder()
                                    .setMediaSize(printAttributesFor(paperSize).mediaSize!!)
                                    .setMinMargins(PrintAttributes.Margins.NO_MARGINS)
                                    .build()
                            )
                            // Success means the print dialog was started. Whether the user then
                            // prints or cancels is not reported.
                            call.resolve(JSObject().put("success", true))
                        } catch (error: Exception) {
                            call.resolve(JSObject().put("success", false).put("error", error.message ?: "ANDROID_PRINT_MANAGER_FAILED"))
                        }
                    }
                }
                // Loading is asynchronous. The client above is attached first, so the finished
                // event can't be missed.
                webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null)
            } catch (error: Exception) {
                call.resolve(JSObject().put("success", false).put("error", error.message ?: "ANDROID_PRINT_MANAGER_FAILED"))
            }
        }
    }

    internal fun printAttributesFor(paperSize: String): PrintAttributes {
        val normalized = paperSize.lowercase(Locale.ROOT)
        // MediaSize takes mils (thousandths of an inch): 2280 × 11000 is about 58 × 279 mm, and
        // 3150 × 11000 about 80 × 279 mm. "58" is tested first, so a string naming both sizes
        // picks 58. Anything else prints on ISO A4.
        val size = when {
            normalized.contains("58") -> PrintAttributes.MediaSize("VOKEPOS_58MM", "58mm Thermal", 2280, 11000)
            normalized.contains("80") -> PrintAttributes.MediaSize("VOKEPOS_80MM", "80mm Thermal", 3150, 11000)
            else -> PrintAttributes.MediaSize.ISO_A4
        }
        return PrintAttributes.Builder()
            .setMediaSize(size)
            .setMinMargins(PrintAttributes.Margins.NO_MARGINS)
            .setColorMode(PrintAttributes.COLOR_MODE_MONOCHROME)
            .build()
    }

    /**
     * Renders HTML in an off-screen WebView at the printer's dot width and prints the result as an
     * ESC/POS image. Completion, timeout and failure go through shared state and the PluginCall,
     * not a return value.
     */
    private fun printHtmlAsEscposRaster(
        call: PluginCall,
        html: String,
        paperSize: String,
        profile: JSObject,
        exactReceipt: Boolean = false,
        allowTextFallback: Boolean = true,
        rasterScale: Float = 1.0f
    ) {
        // All WebView work happens on the UI thread. renderHandler, also bound to the main looper,
        // carries the render timeout.
        activity.runOnUiThread {
            val renderHandler = Handler(Looper.getMainLooper())
            try {
                // This must run before any WebView is created, so the whole page is drawn into a
                // canvas, not only the visible part. Failures are ignored.
                WebView.enableSlowWholeDocumentDraw()
            } catch (_: Exception) {
            }
            val webView = WebView(context)
            // Mutable holders let the web client, the timeout and the fail-or-fallback path share
            // one finished flag and one pending timeout Runnable.
            val finished = Ref.BooleanRef()
            val timeoutRunnable = Ref.ObjectRef<Runnable?>()
            // The local helper binds the shared state, so the catch block and the timeout both go
            // through the same fail-or-fallback call.
            fun failOrFallback(error: Exception) = printHtmlAsEscposRasterFailOrFallback(
                finished, timeoutRunnable, allowTextFallback, call, exactReceipt, renderHandler, webView, this, html, paperSize, profile, error,
            )
            try {
                // The view width in dots equals the printer width: 512 for 80 mm or 384 for 58 mm
                // by default. CSS pixels therefore map one-to-one onto printer dots before any
                // scaling.
                val targetWidth = paperWidthDots(paperSize, profile)
                webView.settings.defaultTextEncodingName = "utf-8"
                webView.settings.javaScriptEnabled = true
                webView.settings.loadWithOverviewMode = false
                webView.settings.useWideViewPort = false
                webView.setBackgroundColor(Color.WHITE)
                // A software layer lets draw() render the page into a bitmap-backed canvas.
                webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null)
                // The view is shifted left by its own width plus 64 px. It stays attached and laid
                // out, but off screen.
                webView.translationX = -(targetWidth.toFloat() + 64f)
                webView.translationY = 0f
                // The view has to be attached to lay out and run the page. 8000 px of height
                // leaves room for long receipts at the target width.
                activity.addContentView(webView, FrameLayout.LayoutParams(targetWidth, 8000))
                timeoutRunnable.element = Runnable { failOrFallback(IllegalStateException("HTML_RENDER_TIMEOUT")) }
                // After 15 s, rendering is abandoned through failOrFallback unless something has
                // removed this callback first.
                renderHandler.postDelayed(timeoutRunnable.element!!, 15000L)
                webView.webViewClient = EscposRasterWebViewClient(
                    finished, exactReceipt, targetWidth, this, rasterScale, profile, timeoutRunnable,
                    call, renderHandler, webView, allowTextFallback, html, paperSize,
                )
                // Exact receipts keep their own widths and only get a white, margin-free body.
                // Other HTML is forced to the paper width.
                val rasterHtml = if (exactReceipt) prepareReceiptHtmlForRaster(html) else prepareHtmlForRaster(html, targetWidth)
                webView.loadDataWithBaseURL(null, rasterHtml, "text/html", "UTF-8", null)
            } catch (error: Exception) {
                failOrFallback(error)
            }
        }
    }

    private fun prepareHtmlForRaster(html: String, targetWidth: Int): String {
        // The injected CSS sits under @media screen, so it shapes the on-screen render that gets
        // rasterized, not a print of the same HTML. The body keeps 6 px side padding inside the
        // forced width: 500 px of content at 512.
        val styles = """
            <meta name="viewport" content="width=$targetWidth, initial-scale=1.0, maximum-scale=1.0, user-scalable=no">
            <style>
              @media screen {
                html, body {
                  width: ${targetWidth}px !important;
                  min-width: 0 !important;
                  max-width: ${targetWidth}px !important;
                  margin: 0 !important;
                  padding: 0 !important;
                  background: #fff !important;
                  overflow: visible !important;
                  box-sizing: border-box !important;
                }
                body {
                  padding: 4px 6px 8px 6px !important;
                }
                .receipt-root,
                .sheet,
                .ticket,
                .box {
                  width: 100% !important;
                  max-width: 100% !important;
                  min-width: 0 !important;
                  overflow: visible !important;
                  box-sizing: border-box !important;
                }
              }
            </style>
        """.trimIndent()
        // Styles are inserted before every </head>, matched case-insensitively. HTML without one
        // is treated as a fragment and wrapped in a full document.
        return if (html.contains("</head>", ignoreCase = true)) {
            html.replace(Regex("</head>", RegexOption.IGNORE_CASE), "$styles</head>")
        } else {
            "<!doctype html><html><head>$styles</head><body>$html</body></html>"
        }
    }

    private fun prepareReceiptHtmlForRaster(html: String): String {
        // The viewport is device-width and no widths are forced, so the document's own layout is
        // kept. print-color-adjust asks the engine to keep background fills such as black boxes.
        val styles = """
            <meta name="viewport" content="width=device-width, initial-scale=1.0, maximum-scale=1.0, user-scalable=no">
            <style>
              @media screen {
                html, body {
                  margin: 0 !important;
                  background: #fff !important;
                  overflow: visible !important;
                }
                body {
                  -webkit-print-color-adjust: exact;
                  print-color-adjust: exact;
                }
              }
            </style>
        """.trimIndent()
        return if (html.contains("</head>", ignoreCase = true)) {
            html.replace(Regex("</head>", RegexOption.IGNORE_CASE), "$styles</head>")
        } else {
            "<!doctype html><html><head>$styles</head><body>$html</body></html>"
        }
    }

    /**
     * Draws an already loaded WebView into a bitmap exactly targetWidth dots wide, scaled and
     * horizontally centred, then trims blank rows at the bottom.
     */
    internal fun renderWebViewBitmap(
        view: WebView,
        targetWidth: Int,
        documentWidth: Int,
        documentHeight: Int,
        rasterScale: Float = 1.0f
    ): Bitmap {
        // Fits the document width to the target. A 400-px document on 512 dots gives rawScale 1.28
        // (capped at 2). A zero document width leaves the scale at 1.
        val rawScale = if (documentWidth > 0) min(2.0f, targetWidth.toFloat() / documentWidth.toFloat()) else 1f
        val safeRasterScale = rasterScale.coerceIn(0.45f, 1.0f)
        // The caller's scale is clamped to 0.45..1.0 and multiplied in. With rasterScale 0.5, the
        // 400-px example gets scale 0.64: it is drawn 256 dots wide with a 128-dot left offset.
        val scale = (safeRasterScale * rawScale).coerceIn(0.30f, rawScale)
        val outputWidth = targetWidth
        // 24 extra rows leave room below the last line, and the height is held between 64 and
        // 30000 rows. A 1000-px document at scale 1.28 needs 1304 rows.
        val scaledHeight = ceil(documentHeight * scale).toInt() + 24
        val outputHeight = maxOf(64, minOf(scaledHeight, 30000))
        // Measuring and laying out at the full document size, not the on-screen 8000-px box, lets
        // draw() paint the whole page.
        view.measure(
            View.MeasureSpec.makeMeasureSpec(documentWidth, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(documentHeight, View.MeasureSpec.EXACTLY)
        )
        view.layout(0, 0, documentWidth, documentHeight)
        val bitmap = Bitmap.createBitmap(outputWidth, outputHeight, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        canvas.drawColor(Color.WHITE)
        val scaledWidth = documentWidth * scale
        val offsetX = max(0f, (outputWidth - scaledWidth) / 2f)
        canvas.translate(offsetX, 0f)
        canvas.scale(scale, scale)
        view.draw(canvas)
        // Any excess height is cut back to 24 rows below the last dark row.
        return trimBottomWhitespace(bitmap)
    }

    // Renders a structured receipt into a bitmap using the selected template and trims its bottom whitespace.
    private fun renderStructuredReceiptBitmap(receipt: JSObject, paperSize: String, profile: JSObject?): Bitmap {
        // Test receipts skip the templates and draw a fixed test page.
        if (receipt.optBoolean("testReceipt", false)) {
            return renderPrinterTestBitmap(receipt, paperSize, profile)
        }
        // The width comes from the receipt's printWidthDots, then the profile's, then the paper
        // size, so a receipt can override the printer's width.
        val paperWidth = paperWidthDots(paperSize, profile, receipt)
        val rawTemplate = receipt.optString("template").lowercase(Locale.US)
        // Unknown template names fall through to the classic branch, just like a blank one.
        val template = rawTemplate.ifBlank { "classic" }
        val compact = template == "compact"
        val boldTemplate = template == "bold_thermal"
        val whiteTicket = template == "white_ticket"
        val ledger = template == "ledger"
        // 512 dots or less counts as small paper. This covers both default widths (384 and 512),
        // so only an explicit width above 512 gets the larger padding.
        val smallPaper = paperWidth <= 512
        val padding = when {
            compact -> if (smallPaper) 8f else 10f
            ledger -> if (smallPaper) 10f else 12f
            boldTemplate -> if (smallPaper) 10f else 13f
            else -> if (smallPaper) 9f else 12f
        }
        // For the classic template on 512 dots, padding 9 leaves a contentWidth of 494.
        val contentWidth = (paperWidth - padding * 2).toInt()
        val sale = receipt.optJSONObject("sale") ?: JSObject()
        val items = sale.optJSONArray("items")
        val rowEstimate = when {
            compact -> if (smallPaper) 44 else 50
            ledger -> if (smallPaper) 48 else 56
            boldTemplate -> if (smallPaper) 72 else 84
            else -> if (smallPaper) 70 else 82
        }
        // The canvas size is an estimate, not a measurement: 10 items in classic on small paper
        // give 620 + 10 × 70 = 1320 rows, held within 760..30000. Drawing past the bottom is lost,
        // and the result is later cut to the drawn height.
        val estimatedHeight = 620 + ((items?.length() ?: 0) * rowEstimate)
        val height = min(30000, max(760, estimatedHeight))
        val bitmap = Bitmap.createBitmap(paperWidth, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        canvas.drawColor(Color.WHITE)
        val linePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.BLACK
            strokeWidth = if (boldTemplate) 2.8f else 1.8f
            style = Paint.Style.STROKE
        }
        val dashedLine = Paint(linePaint).apply {
            strokeWidth = 1.5f
            pathEffect = DashPathEffect(floatArrayOf(8f, 6f), 0f)
        }
        val thinStroke = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.BLACK
            strokeWidth = 1.4f
            style = Paint.Style.STROKE
        }
        val fill = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.BLACK; style = Paint.Style.FILL }
        // One shared cursor that every draw helper reads and advances. The order of the calls is
        // the vertical order on paper.
        val y = Ref.FloatRef()
        y.element = padding
        // The title falls back from the business name to the branch name, then to a fixed default
        // name.
        val businessName = receipt.optString("businessName").ifBlank { receipt.optString("branchName").ifBlank { "VokePOS" } }
        val branchName = receipt.optString("branchName").trim()
        val headerText = receipt.optString("receiptHeader")
        // Receipt-level fields win over the nested sale object. The invoice number defaults to
        // "-".
        val invoiceNumber = receipt.optString("invoiceNumber").ifBlank { sale.optString("localInvoiceNumber", "-") }
        val createdAt = receipt.optString("createdAt").ifBlank { sale.optString("createdAt") }
        val cashier = receipt.optString("cashierName")
        val paymentMethod = sale.optString("paymentMethod").ifBlank { "CASH" }
        val customerName = sale.optString("customerName").trim()
        val customerPhone = sale.optString("customerPhone").trim()
        val isDelivery = sale.optBoolean("isDelivery", false)
        val deliveryAddress = sale.optString("deliveryAddress").trim()
        // The logo is optional. An undecodable data URL yields null, and the title is drawn
        // instead.
        val logo = decodeBitmapDataUrl(receipt.optString("businessLogo"))
        // The scale is paperWidth divided by a fixed source width: 512 / 279.685 ≈ 1.83 and 384 /
        // 196.535 ≈ 1.95, both inside the 1.45..2.15 clamp.
        val sourceCssWidth = if (paperSize.lowercase(Locale.US).contains("58")) 196.53543f else 279.68506f
        val cssToDotScale = (paperWidth / sourceCssWidth).coerceIn(1.45f, 2.15f)
        // The font scale accepts numbers or numeric strings and is clamped to 0.75..1.60. Zero,
        // negative or missing values give 1.
        val receiptFontScale = safeDouble(receipt.opt("receiptFontScale")).takeIf { it > 0 }?.coerceIn(0.75, 1.60)?.toFloat() ?: 1f

        // Each branch below draws the same sections (brand, invoice, date, delivery, info, items,
        // summary, footer) in its own order and framing. The branch is chosen by exact template
        // name.
        if (compact) {
            drawBrand(y, padding, contentWidth, logo, cssToDotScale, canvas, businessName, boldTemplate, whiteTicket, branchName, headerText, paperWidth, receiptFontScale, thinStroke, true)
            y.element += 5f
            y.element += receiptLine(contentWidth, canvas, padding, y, "Invoice Reference", invoiceNumber, receiptTextSize(cssToDotScale, receiptFontScale, 9f))
            y.element += drawTextBlock(canvas, readableDate(createdAt), padding, y.element, contentWidth, receiptTextSize(cssToDotScale, receiptFontScale, 9f), true, TextAlign.CENTER)
            y.element += 6f
            drawDeliveryBlock(isDelivery, deliveryAddress, y, canvas, padding, contentWidth, paperWidth, linePaint, cssToDotScale, receiptFontScale, thinStroke)
            // The info box is drawn after its content, once its bottom edge is known. infoTop
            // keeps its top edge.
            val infoTop = y.element
            y.element += 6f
            drawInfoLines(y, paymentMethod, customerName, customerPhone, cashier, cssToDotScale, receiptFontScale, contentWidth, canvas, padding, sale, receiptTextSize(cssToDotScale, receiptFontScale, 9f))
            y.element += 5f
            drawHeaderBox(thinStroke, canvas, padding, infoTop, paperWidth - padding, y.element, 8f, dashedLine)
            y.element += 5f
            // Compact and classic print a placeholder for an empty item list. The other templates
            // print no item rows at all.
            if (items == null || items.length() == 0) {
                y.element += drawTextBlock(canvas, "No items", padding, y.element, contentWidth, receiptTextSize(cssToDotScale, receiptFontScale, 10f), true, TextAlign.CENTER)
            } else {
                for (i in 0 until items.length()) {
                    val item = items.optJSONObject(i) ?: continue
                    // An explicit total is used as given. Otherwise it is quantity × unitPrice −
                    // discount, e.g. 3 × 2.50 − 1 = 6.50.
                    val total = item.opt("total") ?: (safeDouble(item.opt("quantity")) * safeDouble(item.opt("unitPrice")) - safeDouble(item.opt("discount")))
                    y.element += drawTextBlock(canvas, itemName(item, i), padding, y.element, contentWidth, receiptTextSize(cssToDotScale, receiptFontScale, 10f), true, TextAlign.LEFT)
                    y.element += drawTextBlock(canvas, "${numberString(item.opt("quantity"), 0.0)} x ${money(item.opt("unitPrice"))} = ${money(total)}", padding, y.element, contentWidth, receiptTextSize(cssToDotScale, receiptFontScale, 9f), true, TextAlign.LEFT)
                    val discount = safeDouble(item.opt("discount"))
                    if (discount > 0) {
                        y.element += drawTextBlock(canvas, "Discount -${money(discount)}", padding, y.element, contentWidth, receiptTextSize(cssToDotScale, receiptFontScale, 9f), true, TextAlign.LEFT)
                    }
                    y.element += 4f
                    // Each compact item ends with a dashed rule across the content width.
                    drawDivider(canvas, padding, y, paperWidth, linePaint, dashedLine)
                    y.element += 5f
                }
            }
            drawSummary(y, canvas, padding, paperWidth, boldTemplate, linePaint, dashedLine, sale, fill, contentWidth, cssToDotScale, receiptFontScale, thinStroke)
            drawFooter(receipt, y, canvas, padding, contentWidth, cssToDotScale, receiptFontScale)
        } else if (whiteTicket) {
            // boxTop is kept so the outer frame can be drawn around everything once the final
            // height is known.
            val boxTop = y.element
            y.element += 7f
            drawBrand(y, padding, contentWidth, logo, cssToDotScale, canvas, businessName, boldTemplate, whiteTicket, branchName, headerText, paperWidth, receiptFontScale, thinStroke)
            y.element += 7f
            y.element += drawTextBlock(canvas, readableDate(createdAt), padding + 7f, y.element, contentWidth - 14, receiptTextSize(cssToDotScale, receiptFontScale, 9f), true, TextAlign.CENTER)
            y.element += 7f
            drawDivider(canvas, padding, y, paperWidth, linePaint, dashedLine)
            y.element += 7f
            y.element += drawTextBlock(canvas, "Invoice Reference", padding + 7f, y.element, contentWidth - 14, receiptTextSize(cssToDotScale, receiptFontScale, 9f), true, TextAlign.CENTER)
            // The invoice box starts 4 px below the label and ends 10 px under the number. It is
            // drawn after the text for the same reason.
            val invoiceBoxTop = y.element + 4f
            y.element += 12f
            y.element += drawTextBlock(canvas, invoiceNumber, padding + 12f, y.element, contentWidth - 24, receiptTextSize(cssToDotScale, receiptFontScale, 15f), true, TextAlign.CENTER)
            y.element += 10f
            drawHeaderBox(thinStroke, canvas, padding + 7f, invoiceBoxTop, paperWidth - padding - 7f, y.element, 8f, dashedLine)
            y.element += 7f
            drawDivider(canvas, padding, y, paperWidth, linePaint, dashedLine)
            y.element += 7f
            drawDeliveryBlock(isDelivery, deliveryAddress, y, canvas, padding, contentWidth, paperWidth, linePaint, cssToDotScale, receiptFontScale, thinStroke)
            drawInfoLines(y, paymentMethod, customerName, customerPhone, cashier, cssToDotScale, receiptFontScale, contentWidth, canvas, padding, sale, receiptTextSize(cssToDotScale, receiptFontScale, 10f))
            y.element += 5f
            drawDivider(canvas, padding, y, paperWidth, linePaint, dashedLine)
            y.element += 7f
            items?.let {
                for (i in 0 until it.length()) {
                    val item = it.optJSONObject(i) ?: continue
                    val total = item.opt("total") ?: (safeDouble(item.opt("quantity")) * safeDouble(item.opt("unitPrice")) - safeDouble(item.opt("discount")))
                    y.element += drawTextBlock(canvas, itemName(item, i), padding + 7f, y.element, contentWidth - 14, receiptTextSize(cssToDotScale, receiptFontScale, 10f), true, TextAlign.LEFT)
                    y.element += drawTextBlock(canvas, "${numberString(item.opt("quantity"), 0.0)} x ${money(item.opt("unitPrice"))} = ${money(total)}", padding + 7f, y.element, contentWidth - 14, receiptTextSize(cssToDotScale, receiptFontScale, 9f), true, TextAlign.LEFT)
                    y.element += 4f
                    drawDivider(canvas, padding, y, paperWidth, linePaint, dashedLine)
                    y.element += 5f
                }
            }
            // The white ticket asks drawSummary for an outlined total.
            drawSummary(y, canvas, padding, paperWidth, boldTemplate, linePaint, dashedLine, sale, fill, contentWidth, cssToDotScale, receiptFontScale, thinStroke, "Total", true)
            drawFooter(receipt, y, canvas, padding, contentWidth, cssToDotScale, receiptFontScale)
            y.element += 7f
            // The outer frame uses the solid line paint with a 6 px corner radius.
            drawHeaderBox(thinStroke, canvas, padding, boxTop, paperWidth - padding, y.element, 6f, linePaint)
        } else if (ledger) {
            val boxTop = y.element
            y.element += 7f
            drawBrand(y, padding, contentWidth, logo, cssToDotScale, canvas, businessName, boldTemplate, whiteTicket, branchName, headerText, paperWidth, receiptFontScale, thinStroke)
            y.element += 5f
            y.element += drawTextBlock(canvas, "Invoice Reference: $invoiceNumber", padding + 7f, y.element, contentWidth - 14, receiptTextSize(cssToDotScale, receiptFontScale, 9f), true, TextAlign.CENTER)
            y.element += drawTextBlock(canvas, readableDate(createdAt), padding + 7f, y.element, contentWidth - 14, receiptTextSize(cssToDotScale, receiptFontScale, 9f), true, TextAlign.CENTER)
            y.element += 5f
            canvas.drawLine(padding, y.element, paperWidth - padding, y.element, linePaint)
            y.element += 6f
            drawDeliveryBlock(isDelivery, deliveryAddress, y, canvas, padding, contentWidth, paperWidth, linePaint, cssToDotScale, receiptFontScale, thinStroke)
            drawInfoLines(y, paymentMethod, customerName, customerPhone, cashier, cssToDotScale, receiptFontScale, contentWidth, canvas, padding, sale, receiptTextSize(cssToDotScale, receiptFontScale, 9.5f))
            y.element += 6f
            // Ledger table: a 4-px inset, columns of 15 %, 22 % and 24 % for quantity, price and
            // total, and the item column takes the rest. On 512 dots (padding 10, tableWidth 484)
            // that is about 189, 73, 106 and 116 dots.
            val tableLeft = padding + 4f
            val tableWidth = contentWidth - 8f
            val qtyWidth = tableWidth * 0.15f
            val priceWidth = tableWidth * 0.22f
            val totalWidth = tableWidth * 0.24f
            val itemWidth = tableWidth - qtyWidth - priceWidth - totalWidth
            val headerTop = y.element
            // The header height is the scaled text size for 22 CSS px, about 40 dots at scale
            // 1.83.
            val headerBottom = y.element + receiptTextSize(cssToDotScale, receiptFontScale, 22f)
            canvas.drawRect(tableLeft, headerTop, tableLeft + tableWidth, headerBottom, thinStroke)
            canvas.drawLine(tableLeft + itemWidth, headerTop, tableLeft + itemWidth, headerBottom, thinStroke)
            canvas.drawLine(tableLeft + itemWidth + qtyWidth, headerTop, tableLeft + itemWidth + qtyWidth, headerBottom, thinStroke)
            canvas.drawLine(tableLeft + itemWidth + qtyWidth + priceWidth, headerTop, tableLeft + itemWidth + qtyWidth + priceWidth, headerBottom, thinStroke)
            drawTextBlock(canvas, "Item", tableLeft + 3f, y.element + 4f, itemWidth.toInt() - 6, receiptTextSize(cssToDotScale, receiptFontScale, 8f), true, TextAlign.LEFT)
            drawTextBlock(canvas, "Qty", tableLeft + itemWidth + 2f, y.element + 4f, qtyWidth.toInt() - 4, receiptTextSize(cssToDotScale, receiptFontScale, 8f), true, TextAlign.CENTER)
            drawTextBlock(canvas, "Price", tableLeft + itemWidth + qtyWidth + 2f, y.element + 4f, priceWidth.toInt() - 4, receiptTextSize(cssToDotScale, receiptFontScale, 8f), true, TextAlign.RIGHT)
            drawTextBlock(canvas, "Total", tableLeft + itemWidth + qtyWidth + priceWidth + 2f, y.element + 4f, totalWidth.toInt() - 4, receiptTextSize(cssToDotScale, receiptFontScale, 8f), true, TextAlign.RIGHT)
            // Header text is not measured. The cursor jumps straight to the header's bottom edge.
            y.element = headerBottom
            items?.let {
                for (i in 0 until it.length()) {
                    val item = it.optJSONObject(i) ?: continue
                    val rowTop = y.element
                    val nameHeight = drawTextBlock(canvas, itemName(item, i), tableLeft + 3f, y.element + 4f, itemWidth.toInt() - 6, receiptTextSize(cssToDotScale, receiptFontScale, 8.5f), true, TextAlign.LEFT)
                    // The row height follows the wrapped item name, never less than the scaled
                    // 18-px size, plus 8 px. The other cells are drawn at the row top and do not
                    // change the height.
                    val rowHeight = max(nameHeight, receiptTextSize(cssToDotScale, receiptFontScale, 18f)) + 8f
                    val rowBottom = rowTop + rowHeight
                    canvas.drawRect(tableLeft, rowTop, tableLeft + tableWidth, rowBottom, thinStroke)
                    canvas.drawLine(tableLeft + itemWidth, rowTop, tableLeft + itemWidth, rowBottom, thinStroke)
                    canvas.drawLine(tableLeft + itemWidth + qtyWidth, rowTop, tableLeft + itemWidth + qtyWidth, rowBottom, thinStroke)
                    canvas.drawLine(tableLeft + itemWidth + qtyWidth + priceWidth, rowTop, tableLeft + itemWidth + qtyWidth + priceWidth, rowBottom, thinStroke)
                    drawTextBlock(canvas, numberString(item.opt("quantity"), 0.0), tableLeft + itemWidth + 2f, rowTop + 4f, qtyWidth.toInt() - 4, receiptTextSize(cssToDotScale, receiptFontScale, 8.5f), true, TextAlign.CENTER)
                    drawTextBlock(canvas, money(item.opt("unitPrice")), tableLeft + itemWidth + qtyWidth + 2f, rowTop + 4f, priceWidth.toInt() - 4, receiptTextSize(cssToDotScale, receiptFontScale, 8.5f), true, TextAlign.RIGHT)
                    drawTextBlock(canvas, money(item.opt("total")), tableLeft + itemWidth + qtyWidth + priceWidth + 2f, rowTop + 4f, totalWidth.toInt() - 4, receiptTextSize(cssToDotScale, receiptFontScale, 8.5f), true, TextAlign.RIGHT)
                    y.element = rowBottom
                }
            }
            y.element += 6f
            drawSummary(y, canvas, padding, paperWidth, boldTemplate, linePaint, dashedLine, sale, fill, contentWidth, cssToDotScale, receiptFontScale, thinStroke)
            drawFooter(receipt, y, canvas, padding, contentWidth, cssToDotScale, receiptFontScale)
            y.element += 7f
            drawHeaderBox(thinStroke, canvas, padding, boxTop, paperWidth - padding, y.element, 6f, linePaint)
        } else if (boldTemplate) {
            drawBrand(y, padding, contentWidth, logo, cssToDotScale, canvas, businessName, boldTemplate, whiteTicket, branchName, headerText, paperWidth, receiptFontScale, thinStroke)
            y.element += 7f
            canvas.drawLine(padding, y.element, paperWidth - padding, y.element, linePaint)
            y.element += 8f
            y.element += drawTextBlock(canvas, "Invoice Reference", padding, y.element, contentWidth, receiptTextSize(cssToDotScale, receiptFontScale, 10f), true, TextAlign.CENTER)
            y.element += drawTextBlock(canvas, invoiceNumber, padding, y.element, contentWidth, receiptTextSize(cssToDotScale, receiptFontScale, 15f), true, TextAlign.CENTER)
            y.element += drawTextBlock(canvas, readableDate(createdAt), padding, y.element, contentWidth, receiptTextSize(cssToDotScale, receiptFontScale, 10f), true, TextAlign.CENTER)
            y.element += 7f
            drawDeliveryBlock(isDelivery, deliveryAddress, y, canvas, padding, contentWidth, paperWidth, linePaint, cssToDotScale, receiptFontScale, thinStroke)
            drawDivider(canvas, padding, y, paperWidth, linePaint, dashedLine)
            y.element += 8f
            drawInfoLines(y, paymentMethod, customerName, customerPhone, cashier, cssToDotScale, receiptFontScale, contentWidth, canvas, padding, sale, receiptTextSize(cssToDotScale, receiptFontScale, 10f))
            y.element += 6f
            drawDivider(canvas, padding, y, paperWidth, linePaint, dashedLine)
            y.element += 7f
            items?.let {
                for (i in 0 until it.length()) {
                    val item = it.optJSONObject(i) ?: continue
                    y.element += drawTextBlock(canvas, itemName(item, i), padding, y.element, contentWidth, receiptTextSize(cssToDotScale, receiptFontScale, 13f), true, TextAlign.LEFT)
                    y.element += receiptLine(contentWidth, canvas, padding, y, "${numberString(item.opt("quantity"), 0.0)} x ${money(item.opt("unitPrice"))}", money(item.opt("total")), receiptTextSize(cssToDotScale, receiptFontScale, 10f))
                    val discount = safeDouble(item.opt("discount"))
                    if (discount > 0) y.element += receiptLine(contentWidth, canvas, padding, y, "Discount", "-${money(discount)}", receiptTextSize(cssToDotScale, receiptFontScale, 10f))
                    y.element += 6f
                    drawDivider(canvas, padding, y, paperWidth, linePaint, dashedLine)
                    y.element += 6f
                }
            }
            drawSummary(y, canvas, padding, paperWidth, boldTemplate, linePaint, dashedLine, sale, fill, contentWidth, cssToDotScale, receiptFontScale, thinStroke)
            drawFooter(receipt, y, canvas, padding, contentWidth, cssToDotScale, receiptFontScale)
        } else {
            // Classic is framed like the white ticket, with each item in its own rounded box.
            val boxTop = y.element
            y.element += 8f
            drawBrand(y, padding, contentWidth, logo, cssToDotScale, canvas, businessName, boldTemplate, whiteTicket, branchName, headerText, paperWidth, receiptFontScale, thinStroke)
            y.element += 7f
            canvas.drawLine(padding, y.element, paperWidth - padding, y.element, dashedLine)
            y.element += 8f
            y.element += drawTextBlock(canvas, "Invoice Reference: $invoiceNumber", padding + 8f, y.element, contentWidth - 16, receiptTextSize(cssToDotScale, receiptFontScale, 10f), true, TextAlign.CENTER)
            y.element += drawTextBlock(canvas, readableDate(createdAt), padding + 8f, y.element, contentWidth - 16, receiptTextSize(cssToDotScale, receiptFontScale, 10f), true, TextAlign.CENTER)
            y.element += 8f
            drawDeliveryBlock(isDelivery, deliveryAddress, y, canvas, padding, contentWidth, paperWidth, linePaint, cssToDotScale, receiptFontScale, thinStroke)
            drawInfoLines(y, paymentMethod, customerName, customerPhone, cashier, cssToDotScale, receiptFontScale, contentWidth, canvas, padding, sale, receiptTextSize(cssToDotScale, receiptFontScale, 10f))
            y.element += 6f
            if (items == null || items.length() == 0) {
                y.element += drawTextBlock(canvas, "No items", padding + 8f, y.element, contentWidth - 16, receiptTextSize(cssToDotScale, receiptFontScale, 11f), true, TextAlign.CENTER)
            } else {
                for (i in 0 until items.length()) {
                    val item = items.optJSONObject(i) ?: continue
                    val rowTop = y.element
                    y.element += 6f
                    val total = item.opt("total") ?: (safeDouble(item.opt("quantity")) * safeDouble(item.opt("unitPrice")) - safeDouble(item.opt("discount")))
                    // The name takes 66 % of the content width, and the amount gets the rest minus
                    // 18: 326 and 150 dots for a width of 494.
                    val leftWidth = (contentWidth * 0.66f).toInt()
                    val rightWidth = contentWidth - leftWidth - 18
                    val leftHeight = drawTextBlock(canvas, itemName(item, i), padding + 8f, y.element, leftWidth, receiptTextSize(cssToDotScale, receiptFontScale, 10.5f), true, TextAlign.LEFT)
                    val rightHeight = drawTextBlock(canvas, money(total), padding + 12f + leftWidth, y.element, rightWidth, receiptTextSize(cssToDotScale, receiptFontScale, 10.5f), true, TextAlign.RIGHT)
                    // The row advances by the taller of name and amount, so a wrapped name doesn't
                    // overlap the next line.
                    y.element += max(leftHeight, rightHeight)
                    y.element += drawTextBlock(canvas, "${numberString(item.opt("quantity"), 0.0)} x ${money(item.opt("unitPrice"))} = ${money(total)}", padding + 8f, y.element, contentWidth - 16, receiptTextSize(cssToDotScale, receiptFontScale, 9.5f), true, TextAlign.LEFT)
                    val discount = safeDouble(item.opt("discount"))
                    if (discount > 0) y.element += drawTextBlock(canvas, "Discount: -${money(discount)}", padding + 8f, y.element, contentWidth - 16, receiptTextSize(cssToDotScale, receiptFontScale, 9f), true, TextAlign.LEFT)
                    y.element += 6f
                    // The item box runs from the row top to 6 px below the last line, inset 2 px
                    // from the padding.
                    drawHeaderBox(thinStroke, canvas, padding + 2f, rowTop, paperWidth - padding - 2f, y.element, 8f, linePaint)
                    y.element += 6f
                }
            }
            drawSummary(y, canvas, padding, paperWidth, boldTemplate, linePaint, dashedLine, sale, fill, contentWidth, cssToDotScale, receiptFontScale, thinStroke)
            drawFooter(receipt, y, canvas, padding, contentWidth, cssToDotScale, receiptFontScale)
            y.element += 8f
            drawHeaderBox(thinStroke, canvas, padding, boxTop, paperWidth - padding, y.element, 9f, linePaint)
        }

        // Bottom padding is added, then the canvas is cut to the drawn height (at least 1 row, at
        // most the estimate) before blank rows are trimmed.
        y.element += padding
        val finalHeight = min(bitmap.height, max(1, ceil(y.element).toInt()))
        val out = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, finalHeight)
        bitmap.recycle()
        return trimBottomWhitespace(out)
    }

    // Scales a CSS font size to printer dots, never going below 9.
    private fun receiptTextSize(cssToDotScale: Float, receiptFontScale: Float, base: Float): Float =
        (base * cssToDotScale * receiptFontScale).coerceAtLeast(9f)

    // Draws a label on the left and its value on the right; returns the row height.
    private fun receiptLine(
        contentWidth: Int,
        canvas: Canvas,
        padding: Float,
        y: Ref.FloatRef,
        label: String,
        value: String,
        size: Float,
        bold: Boolean = true
    ): Float {
        // A blank value prints as "-", so the right column is never empty.
        val cleanValue = value.ifBlank { "-" }
        // The label gets 44 % of the width and the value the rest minus an 8-px gap: 217 and 269
        // dots for 494.
        val labelWidth = (contentWidth * 0.44f).toInt()
        val valueWidth = contentWidth - labelWidth - 8
        val labelHeight = drawTextBlock(canvas, label, padding, y.element, labelWidth, size, bold, TextAlign.LEFT)
        val valueHeight = drawTextBlock(
            canvas, cleanValue, padding + labelWidth + 8, y.element, valueWidth, size, true, TextAlign.RIGHT
        )
        // Returns the taller column plus 3 px. y is only read here, so callers add the height
        // themselves.
        return max(labelHeight, valueHeight) + 3f
    }

    private fun drawDivider(
        canvas: Canvas,
        padding: Float,
        y: Ref.FloatRef,
        width: Int,
        linePaint: Paint,
        dashedPaint: Paint,
        strong: Boolean = false
    ) {
        // strong picks the solid paint. By default the line is dashed, spans the content width at
        // the current y and does not move the cursor.
        canvas.drawLine(padding, y.element, width - padding, y.element, if (strong) linePaint else dashedPaint)
    }

    private fun drawHeaderBox(
        thinPaint: Paint,
        canvas: Canvas,
        left: Float,
        top: Float,
        right: Float,
        bottom: Float,
        radius: Float = 8f,
        paint: Paint = thinPaint
    ) {
        // paint defaults to thinPaint, so callers that pass linePaint or a dashed paint change
        // only the stroke.
        canvas.drawRoundRect(RectF(left, top, right, bottom), radius, radius, paint)
    }

    // Draws the logo (or the title when there is no logo), the branch name and the header note.
    private fun drawBrand(
        y: Ref.FloatRef,
        padding: Float,
        contentWidth: Int,
        logo: Bitmap?,
        cssToDotScale: Float,
        canvas: Canvas,
        title: String?,
        isBoldTemplate: Boolean,
        isWhiteTicketTemplate: Boolean,
        branch: String,
        headerNote: String?,
        width: Int,
        receiptFontScale: Float,
        thinPaint: Paint,
        centerBox: Boolean = false
    ) {
        // With centerBox, the brand gets 6 px of inner padding and a rounded frame drawn once its
        // height is known. Only the compact template passes it.
        val startY = y.element
        y.element += if (centerBox) 6f else 0f
        val innerX = padding + if (centerBox) 6f else 0f
        val innerWidth = contentWidth - if (centerBox) 12 else 0
        if (logo != null) {
            // The logo fits within 130 × 55 CSS px scaled to dots, and within the inner width; it
            // is never enlarged. A 600 × 200 logo at scale 1.83 gets ratio min(238/600, 100.7/200)
            // ≈ 0.397, about 237 × 79 dots.
            val maxLogoWidth = min(innerWidth.toFloat(), 130f * cssToDotScale)
            val maxLogoHeight = 55f * cssToDotScale
            val ratio = min(maxLogoWidth / logo.width, maxLogoHeight / logo.height).coerceAtMost(1f)
            val logoWidth = max(1, (logo.width * ratio).toInt())
            val logoHeight = max(1, (logo.height * ratio).toInt())
            val left = innerX + (innerWidth - logoWidth) / 2f
            val dest = RectF(left, y.element, logoWidth + left, y.element + logoHeight)
            canvas.drawBitmap(logo, null, dest, Paint(Paint.ANTI_ALIAS_FLAG))
            y.element += logoHeight + 4f
        } else {
            y.element += drawTextBlock(
                canvas, title!!, innerX, y.element, innerWidth,
                receiptTextSize(
                    cssToDotScale, receiptFontScale,
                    if (isBoldTemplate) 22f else if (isWhiteTicketTemplate) 21f else 18f
                ),
                true, TextAlign.CENTER
            )
        }
        // The branch line is skipped when it repeats the title, as happens when the title itself
        // fell back to the branch name.
        if (branch.isNotBlank() && branch != title) {
            y.element += 2f
            y.element += drawTextBlock(
                canvas, branch, innerX, y.element, innerWidth,
                receiptTextSize(cssToDotScale, receiptFontScale, 10f), true, TextAlign.CENTER
            )
        }
        if (headerNote!!.isNotBlank()) {
            y.element += 4f
            y.element += drawTextBlock(
                canvas, headerNote, innerX, y.element, innerWidth,
                receiptTextSize(cssToDotScale, receiptFontScale, 9f), true, TextAlign.CENTER
            )
        }
        y.element += if (centerBox) 6f else 0f
        if (centerBox) {
            drawHeaderBox(thinPaint, canvas, padding, startY, width - padding, y.element)
        }
    }

    // Draws the boxed delivery address, only for delivery orders with an address.
    private fun drawDeliveryBlock(
        isDelivery: Boolean,
        deliveryAddress: String,
        y: Ref.FloatRef,
        canvas: Canvas,
        padding: Float,
        contentWidth: Int,
        width: Int,
        linePaint: Paint,
        cssToDotScale: Float,
        receiptFontScale: Float,
        thinPaint: Paint
    ) {
        // Nothing is drawn and y is unchanged unless the sale is a delivery with an address.
        if (isDelivery && deliveryAddress.isNotBlank()) {
            val blockTop = y.element
            y.element += 7f
            // The escaped heading and the address are right-aligned and inset 7 px inside the
            // frame.
            y.element += drawTextBlock(
                canvas, "\u0639\u0646\u0648\u0627\u0646 \u0627\u0644\u062f\u0644\u064a\u0641\u0631\u064a",
                padding + 7f, y.element, contentWidth - 14,
                receiptTextSize(cssToDotScale, receiptFontScale, 10f), true, TextAlign.RIGHT
            )
            y.element += 4f
            y.element += drawTextBlock(
                canvas, deliveryAddress, padding + 7f, y.element, contentWidth - 14,
                receiptTextSize(cssToDotScale, receiptFontScale, 10f), true, TextAlign.RIGHT
            )
            y.element += 7f
            drawHeaderBox(thinPaint, canvas, padding, blockTop, width - padding, y.element, 8f, linePaint)
            y.element += 6f
        }
    }

    private fun drawInfoLines(
        y: Ref.FloatRef,
        paymentMethod: String?,
        customerName: String,
        customerPhone: String,
        cashier: String,
        cssToDotScale: Float,
        receiptFontScale: Float,
        contentWidth: Int,
        canvas: Canvas,
        padding: Float,
        sale: JSONObject,
        size: Float = receiptTextSize(cssToDotScale, receiptFontScale, 10f)
    ) {
        y.element += receiptLine(contentWidth, canvas, padding, y, "Payment", paymentMethod!!, size)
        if (customerName.isNotBlank()) {
            y.element += receiptLine(contentWidth, canvas, padding, y, "Customer", customerName, size)
        }
        // The phone is only shown together with a customer name.
        if (customerName.isNotBlank() && customerPhone.isNotBlank()) {
            y.element += receiptLine(contentWidth, canvas, padding, y, "Phone", customerPhone, size)
        }
        // The cashier falls back to the sale's operatorName, then to the fixed text "POS".
        val cashierName = cashier.ifBlank { sale.optString("operatorName").ifBlank { "POS" } }
        y.element += receiptLine(contentWidth, canvas, padding, y, "Cashier", cashierName, size)
    }

    private fun itemName(item: JSONObject, index: Int): String =
        item.optString("productName").ifBlank {
            item.optString("name").ifBlank { item.optString("productId", "Item ${index + 1}") }
        }

    // Draws subtotal, discount, delivery and tax lines followed by the total.
    private fun drawSummary(
        y: Ref.FloatRef,
        canvas: Canvas,
        padding: Float,
        width: Int,
        isBoldTemplate: Boolean,
        linePaint: Paint,
        dashedPaint: Paint,
        sale: JSONObject,
        blackPaint: Paint,
        contentWidth: Int,
        cssToDotScale: Float,
        receiptFontScale: Float,
        thinPaint: Paint,
        totalLabel: String = "Total",
        boxedTotal: Boolean = false,
        invertedTotal: Boolean = false
    ) {
        // The rule is solid in the bold template and dashed in the others.
        y.element += 4f
        canvas.drawLine(padding, y.element, width - padding, y.element, if (isBoldTemplate) linePaint else dashedPaint)
        y.element += 7f
        // Subtotal prints totalAmount, and the total prints netAmount as given. Nothing here adds
        // the lines up.
        y.element += receiptLine(
            contentWidth, canvas, padding, y, "Subtotal", money(sale.opt("totalAmount")),
            receiptTextSize(cssToDotScale, receiptFontScale, 10f)
        )
        // The optional lines appear only for positive amounts. Zero, negative or unparsable values
        // print nothing.
        val discount = safeDouble(sale.opt("discount"))
        val tax = safeDouble(sale.opt("taxAmount"))
        val delivery = safeDouble(sale.opt("deliveryFee"))
        if (discount > 0.0) {
            y.element += receiptLine(
                contentWidth, canvas, padding, y, "Discount", "-" + money(discount),
                receiptTextSize(cssToDotScale, receiptFontScale, 10f)
            )
        }
        if (delivery > 0.0) {
            y.element += receiptLine(
                contentWidth, canvas, padding, y, "Delivery", money(delivery),
                receiptTextSize(cssToDotScale, receiptFontScale, 10f)
            )
        }
        if (tax > 0.0) {
            y.element += receiptLine(
                contentWidth, canvas, padding, y, "Tax", money(tax),
                receiptTextSize(cssToDotScale, receiptFontScale, 10f)
            )
        }
        y.element += 5f
        val totalTop = y.element
        // The band height is a fixed text size (28 or 24 CSS px scaled), not the measured text, so
        // the cursor moves the same amount for any total.
        val totalHeight = receiptTextSize(cssToDotScale, receiptFontScale, if (isBoldTemplate) 28f else 24f)
        if (invertedTotal) {
            // White text on a filled black box.
            canvas.drawRoundRect(
                RectF(padding, y.element, width - padding, y.element + totalHeight), 7f, 7f, blackPaint
            )
            drawTextBlock(
                canvas, totalLabel, padding + 8f, y.element + 7f, contentWidth / 2 - 8,
                receiptTextSize(cssToDotScale, receiptFontScale, 12f), true, TextAlign.LEFT, Color.WHITE
            )
            drawTextBlock(
                canvas, money(sale.opt("netAmount")), padding + contentWidth / 2, y.element + 6f,
                contentWidth / 2 - 6, receiptTextSize(cssToDotScale, receiptFontScale, 13f), true,
                TextAlign.RIGHT, Color.WHITE
            )
        } else {
            // Plain total: a solid rule above, the label in the left half and the amount
            // right-aligned in the right half.
            canvas.drawLine(padding, y.element, width - padding, y.element, linePaint)
            y.element += 5f
            drawTextBlock(
                canvas, totalLabel, padding, y.element, contentWidth / 2 - 4,
                receiptTextSize(cssToDotScale, receiptFontScale, 12f), true, TextAlign.LEFT
            )
            drawTextBlock(
                canvas, money(sale.opt("netAmount")), padding + contentWidth / 2, y.element, contentWidth / 2,
                receiptTextSize(cssToDotScale, receiptFontScale, 12f), true, TextAlign.RIGHT
            )
        }
        // The cursor is set from totalTop, so the text heights returned above are ignored.
        y.element = totalTop + totalHeight + if (boxedTotal) 6f else 8f
        // Boxed totals get an outline. An inverted total already has its filled box.
        if (boxedTotal && !invertedTotal) {
            drawHeaderBox(thinPaint, canvas, padding, totalTop, width - padding, totalTop + totalHeight, 8f, linePaint)
        }
    }

    private fun drawFooter(
        receipt: JSObject,
        y: Ref.FloatRef,
        canvas: Canvas,
        padding: Float,
        contentWidth: Int,
        cssToDotScale: Float,
        receiptFontScale: Float
    ) {
        // An optional footer note comes first, then a fixed attribution line that is always
        // printed.
        val footerNote = receipt.optString("footerNote")
        if (footerNote.isNotBlank()) {
            y.element += 4f
            y.element += drawTextBlock(
                canvas, footerNote, padding, y.element, contentWidth,
                receiptTextSize(cssToDotScale, receiptFontScale, 9f), true, TextAlign.CENTER
            )
        }
        y.element += 5f
        y.element += drawTextBlock(
            canvas, "By printapp.example - 000-000-0000", padding, y.element, contentWidth,
            receiptTextSize(cssToDotScale, receiptFontScale, 8f), true, TextAlign.CENTER
        )
    }

    // Draws a printable kitchen order sheet onto a bitmap and trims the unused bottom.
    private fun renderKitchenTextBitmap(
        text: String,
        paperSize: String,
        profile: JSObject?,
        rawTemplate: String,
        orderNumber: String
    ): Bitmap {
        // The kitchen sheet width ignores any receipt but uses the profile's printWidthDots. 384
        // dots or less counts as compact.
        val widthDots = paperWidthDots(paperSize, profile)
        val compact = widthDots <= 384
        // The template names here (compact, bold, boxed, checklist, station) differ from the
        // receipt templates. Unknown names behave like classic.
        val template = rawTemplate.lowercase(Locale.US).ifBlank { "classic" }
        val isCompactTemplate = template == "compact"
        val isBoldTemplate = template == "bold"
        val isBoxedTemplate = template == "boxed"
        val isChecklistTemplate = template == "checklist"
        val isStationTemplate = template == "station"
        val marginX = when {
            isCompactTemplate && compact -> 8f
            isCompactTemplate -> 10f
            isBoxedTemplate -> 14f
            compact -> 12f
            else -> 16f
        }
        val contentWidth = (widthDots - (marginX * 2)).toInt()
        // Lines are trimmed and blank ones dropped, so blank spacing in the text is not
        // reproduced.
        val cleanLines = text.lines()
            .map { it.trim() }
            .filter { it.isNotBlank() }

        val estimatedLines = cleanLines.size
        val lineHeight = when {
            isCompactTemplate -> if (compact) 26 else 30
            isBoldTemplate || isStationTemplate -> if (compact) 40 else 48
            else -> if (compact) 34 else 40
        }
        // Height estimate: 20 lines at 40 px plus 360 gives 1160, clamped to 520..24000. Anything
        // drawn beyond that is lost.
        val height = (estimatedLines * lineHeight) + 360

        val bitmap = Bitmap.createBitmap(widthDots, height.coerceAtMost(24_000).coerceAtLeast(520), Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        canvas.drawColor(Color.WHITE)

        val strokePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.BLACK
            strokeWidth = when {
                isBoldTemplate || isStationTemplate -> if (compact) 2.8f else 3.4f
                isCompactTemplate -> 1.6f
                else -> if (compact) 2.0f else 2.5f
            }
        }
        val dashedPaint = Paint(strokePaint).apply {
            pathEffect = DashPathEffect(
                floatArrayOf(
                    if (isCompactTemplate) 6f else 10f,
                    if (isCompactTemplate) 5f else 7f
                ),
                0f
            )
        }
        val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.BLACK
            style = Paint.Style.FILL
        }
        val borderPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.BLACK
            style = Paint.Style.STROKE
            strokeWidth = if (compact) 2f else 2.8f
        }
        // y starts at the side margin, so the top gap equals the side gap.
        var y = marginX
        // Station tickets swap the first two lines: the second becomes the title and the first the
        // subtitle. A fixed Arabic heading is used when there are no lines at all.
        val title = if (isStationTemplate) cleanLines.getOrNull(1) ?: cleanLines.firstOrNull() ?: "طلب مطبخ" else cleanLines.firstOrNull() ?: "طلب مطبخ"
        val subtitle = if (isStationTemplate) cleanLines.firstOrNull() else cleanLines.getOrNull(1)
        val titleSize = when {
            isStationTemplate -> if (compact) 31f else 38f
            isBoldTemplate -> if (compact) 30f else 35f
            isCompactTemplate -> if (compact) 22f else 25f
            else -> if (compact) 26f else 30f
        }

        y += drawTextBlock(canvas, title, marginX, y, contentWidth, titleSize, bold = true, align = TextAlign.CENTER)

        // The subtitle is dropped when it repeats the title, as with a single-line station ticket,
        // where both fall back to the first line.
        if (!subtitle.isNullOrBlank() && subtitle != title) {
            y += if (isCompactTemplate) 2f else 5f
            y += drawTextBlock(
                canvas = canvas,
                text = subtitle,
                x = marginX,
                y = y,
                width = contentWidth,
                textSize = if (compact) 17f else 20f,
                bold = true,
                align = TextAlign.CENTER
            )
        }

        // Without an explicit number, the first line containing the Arabic label or "Order" (any
        // case) supplies the text after its first colon. A line without a colon yields the whole
        // line.
        val normalizedOrderNumber = orderNumber.ifBlank {
            cleanLines.firstOrNull { it.contains("رقم الطلب") || it.contains("Order", ignoreCase = true) }?.substringAfter(":")?.trim().orEmpty()
        }
        if (normalizedOrderNumber.isNotBlank()) {
            // Only these four templates show the order number in a black badge. Classic and
            // compact just add spacing.
            if (
                isBoldTemplate ||
                isStationTemplate ||
                isBoxedTemplate ||
                isChecklistTemplate
            ) {
                y += if (isCompactTemplate) 5f else 8f
                val badgeHeight = if (compact) 40f else 48f
                canvas.drawRoundRect(
                    RectF(marginX, y, widthDots - marginX, y + badgeHeight),
                    7f,
                    7f,
                    fillPaint
                )
                drawTextBlock(
                    canvas = canvas,
                    text = "طلب $normalizedOrderNumber",
                    x = marginX + 8f,
                    y = y + 8f,
                    width = contentWidth - 16,
                    textSize = if (compact) 22f else 26f,
                    bold = true,
                    align = TextAlign.CENTER,
                    color = Color.WHITE
                )
                y += badgeHeight + if (isCompactTemplate) 7f else 10f
            } else {
                y += if (isCompactTemplate) 5f else 8f
            }
        } else {
            y += if (isCompactTemplate) 5f else 8f
        }

        // The first two lines were used as title and subtitle, so they are skipped. Single-line
        // text skips only that line.
        cleanLines.drop(if (cleanLines.size > 1) 2 else 1).forEach { line ->
            val isSeparator = line.all { it == '=' || it == '-' || it == '.' || it.isWhitespace() }
            // Lines made only of =, -, . and spaces become a rule. It is solid when the line
            // contains "=" or in the boxed template, dashed otherwise.
            if (isSeparator) {
                val dash = if (line.contains("=") || isBoxedTemplate) strokePaint else dashedPaint
                canvas.drawLine(marginX, y, widthDots - marginX, y, dash)
                y += if (isCompactTemplate) 6f else 10f
                return@forEach
            }

            // Item lines are recognised by a multiplication sign, or by a "[ ]" or "- " prefix.
            // Meta lines are all other lines that contain a colon.
            val isItemLine = line.contains("×") || line.startsWith("[ ]") || line.startsWith("- ")
            // Footer lines are matched by either of the two brand words and drawn small and
            // centred.
            val isFooter = line.contains("VokePOS", ignoreCase = true) || line.contains("TalroTra", ignoreCase = true)
            val isMetaLine = line.contains(":") && !isItemLine
            val displayLine = if (isChecklistTemplate && line.startsWith("[ ]")) line.removePrefix("[ ]").trim() else line
            // In the checklist template, lines starting with "[ ]" lose the marker and get an
            // empty square at the right edge. Their text width shrinks by the square plus 8 px.
            if (isChecklistTemplate && line.startsWith("[ ]")) {
                val box = if (compact) 16f else 19f
                canvas.drawRect(widthDots - marginX - box, y + 5f, widthDots - marginX, y + 5f + box, borderPaint)
                y += drawTextBlock(
                    canvas = canvas,
                    text = displayLine,
                    x = marginX,
                    y = y,
                    width = (contentWidth - box - 8).toInt().coerceAtLeast(1),
                    textSize = if (compact) 22f else 26f,
                    bold = true,
                    align = TextAlign.RIGHT
                )
                // Spacing after a line: 5 px for footers, 7 px (3 in compact) for items, and 4 px
                // (2 in compact) otherwise.
                y += if (isFooter) 5f else when {
                    isItemLine && isCompactTemplate -> 3f
                    isItemLine -> 7f
                    isCompactTemplate -> 2f
                    else -> 4f
                }
                return@forEach
            }
            // The size is picked by line kind first and template second. Footer takes priority
            // over item and meta.
            val textSize = when {
                isFooter -> if (compact) 13f else 15f
                isItemLine && isBoldTemplate -> if (compact) 26f else 31f
                isItemLine && isStationTemplate -> if (compact) 24f else 29f
                isItemLine && isCompactTemplate -> if (compact) 19f else 22f
                isItemLine -> if (compact) 22f else 26f
                isMetaLine && isCompactTemplate -> if (compact) 15f else 17f
                isMetaLine -> if (compact) 17f else 19f
                else -> if (compact) 16f else 18f
            }
            y += drawTextBlock(
                canvas = canvas,
                text = displayLine,
                x = marginX,
                y = y,
                width = contentWidth,
                textSize = textSize,
                bold = true,
                align = if (isFooter) TextAlign.CENTER else TextAlign.RIGHT
            )
            y += if (isFooter) 5f else when {
                isItemLine && isCompactTemplate -> 3f
                isItemLine -> 7f
                isCompactTemplate -> 2f
                else -> 4f
            }
        }

        // The boxed frame is drawn last so its height follows the content. It sits half a margin
        // in from the edges.
        if (isBoxedTemplate) {
            canvas.drawRoundRect(
                RectF(marginX / 2f, marginX / 2f, widthDots - marginX / 2f, marginX / 2f + y),
                9f,
                9f,
                borderPaint
            )
        }

        y += marginX
        val finalHeight = max(1, ceil(y.toDouble()).toInt())
        // The bitmap is cut to the drawn height, clamped to the canvas, then trimmed.
        val cropped = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, min(bitmap.height, finalHeight))
        bitmap.recycle()
        return trimBottomWhitespace(cropped)
    }

    /**
     * Draws arbitrary text as a styled receipt. The first line is the title, one total-like line
     * goes in a black band, and section headings get dashed rules above them.
     */
    internal fun renderDesignedTextFallbackBitmap(text: String, paperSize: String, profile: JSObject): Bitmap {
        val width = paperWidthDots(paperSize, profile)
        val compact = width <= 512
        val margin = if (compact) 14f else 18f
        val drawableWidth = (width - margin * 2).toInt()
        val rawLines = text.lines().map { it.trim() }.filter { it.isNotBlank() }
        // Height estimate of 38 or 44 px per line plus 420, clamped to 700..24000.
        val estimatedHeight = (rawLines.size * if (compact) 38 else 44) + 420
        val bitmap = Bitmap.createBitmap(width, minOf(24000, maxOf(700, estimatedHeight)), Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        canvas.drawColor(Color.WHITE)
        val strokePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.BLACK
            strokeWidth = if (compact) 2f else 2.5f
        }
        val dashedPaint = Paint(strokePaint).apply {
            pathEffect = DashPathEffect(floatArrayOf(9f, 7f), 0f)
        }
        val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.BLACK; style = Paint.Style.FILL }
        var y = margin
        val title = rawLines.firstOrNull() ?: "VokePOS"
        val titleSize = if (compact) 29f else 34f
        y += drawTextBlock(canvas, title, margin, y, drawableWidth, titleSize, true, TextAlign.CENTER) + 10f
        canvas.drawLine(margin, y, width - margin, y, strokePaint)
        y += 16f

        // The last line matching a total keyword (Total, Net or two Arabic words) is highlighted,
        // and the footer is the first line with the brand word. A search result of -1 matches no
        // line.
        val totalIndex = rawLines.indexOfLast { it.contains("Total", true) || it.contains("الصافي") || it.contains("الإجمالي") || it.contains("Net", true) }
        val footerIndex = rawLines.indexOfFirst { it.contains("TalroTra", true) }
        // drop(1) skips the title, so the offset is shifted by one to compare with the indices
        // found above.
        rawLines.drop(1).forEachIndexed { indexOffset, line ->
            val index = indexOffset + 1
            val isFooter = index == footerIndex
            val isTotal = index == totalIndex
            if (!isTotal) {
                val isHeader = line.contains("Invoice", true) || line.contains("فاتورة") || line.contains("Payment", true) || line.contains("Customer", true) || line.contains("Cashier", true)
                // Dashed separators appear only once y is more than 80 px past the top margin, so
                // headings right under the title get none.
                if (isHeader && y > margin + 80f) {
                    canvas.drawLine(margin, y, width - margin, y, dashedPaint)
                    y += 10f
                }
                // Lines of 24 characters or fewer are drawn larger.
                val shortLine = line.length <= 24 && !isFooter
                val size = if (isFooter) { if (compact) 16f else 18f } else if (shortLine) { if (compact) 21f else 24f } else { if (compact) 18f else 21f }
                // Any character in the Arabic block U+0600..U+06FF right-aligns the line.
                // Otherwise it is left-aligned.
                val hasArabic = line.any { it.code in 0x0600..0x06FF }
                val align = if (hasArabic) TextAlign.RIGHT else TextAlign.LEFT
                y += drawTextBlock(canvas, line, margin, y, drawableWidth, size, true, align) + 8f
            } else {
                y += 8f
                // The total band has a fixed height of 54 or 64 px, with the text inset 10 px and
                // drawn white.
                val boxHeight = if (compact) 54f else 64f
                canvas.drawRoundRect(RectF(margin, y, width - margin, y + boxHeight), 13f, 13f, fillPaint)
                drawTextBlock(canvas, line, margin + 10f, y + 10f, drawableWidth - 20, if (compact) 22f else 26f, true, TextAlign.CENTER, Color.WHITE)
                y += boxHeight + 12f
            }
        }
        y += 8f
        canvas.drawLine(margin, y, width - margin, y, dashedPaint)
        y += margin
        val croppedHeight = minOf(bitmap.height, maxOf(1, kotlin.math.ceil(y).toInt()))
        val cropped = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, croppedHeight)
        bitmap.recycle()
        return trimBottomWhitespace(cropped)
    }

    /**
     * Draws a fixed test page on a 520- or 620-row canvas and cuts it to the used height. Only the
     * business, branch, paper size and time vary.
     */
    private fun renderPrinterTestBitmap(receipt: JSObject, paperSize: String, profile: JSObject?): Bitmap {
        val width = paperWidthDots(paperSize, profile, receipt)
        val compact = width <= 512
        val padding = if (compact) 12f else 16f
        val contentWidth = (width - padding * 2).toInt()
        val bitmap = Bitmap.createBitmap(width, if (compact) 520 else 620, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        canvas.drawColor(Color.WHITE)
        val linePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.BLACK; strokeWidth = if (compact) 2f else 2.4f }
        val dashedPaint = Paint(linePaint).apply { pathEffect = DashPathEffect(floatArrayOf(8f, 6f), 0f) }
        var y = padding
        val business = receipt.optString("businessName").ifBlank { "VokePOS" }
        val branch = receipt.optString("branchName").ifBlank { "اختبار الطابعة" }
        y += drawTextBlock(canvas, business, padding, y, contentWidth, if (compact) 26f else 30f, true, TextAlign.CENTER)
        y += drawTextBlock(canvas, "اختبار طباعة", padding, y, contentWidth, if (compact) 19f else 22f, true, TextAlign.CENTER) + 8f
        canvas.drawLine(padding, y, width - padding, y, linePaint)
        y += 12f
        y += drawPair(canvas, "الفرع", branch, padding, y, contentWidth, compact)
        y += drawPair(canvas, "المقاس", paperSize, padding, y, contentWidth, compact)
        // An empty createdAt prints the current device time.
        y += drawPair(canvas, "الوقت", readableDate(receipt.optString("createdAt")), padding, y, contentWidth, compact)
        y += 8f
        canvas.drawLine(padding, y, width - padding, y, dashedPaint)
        y += 12f
        y += drawTextBlock(canvas, "إذا كانت هذه الورقة واضحة ومكتملة، اضغط تأكيد داخل التطبيق.", padding, y, contentWidth, if (compact) 18f else 20f, true, TextAlign.RIGHT) + 8f
        y += drawTextBlock(canvas, "VokePOS printer test", padding, y, contentWidth, if (compact) 16f else 18f, true, TextAlign.CENTER) + 8f
        canvas.drawLine(padding, y, width - padding, y, dashedPaint)
        y += 12f
        y += drawTextBlock(canvas, "By pos-vendor.example - 01000000000", padding, y, contentWidth, if (compact) 14f else 16f, true, TextAlign.CENTER) + padding
        val croppedHeight = minOf(bitmap.height, maxOf(1, kotlin.math.ceil(y).toInt()))
        val cropped = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, croppedHeight)
        bitmap.recycle()
        return trimBottomWhitespace(cropped)
    }

    /**
     * Right-to-left pair: the value sits in the left 60 % minus an 8-px gap and the label in the
     * right 40 %. For a width of 488 that is 285 and 195 dots.
     */
    private fun drawPair(canvas: Canvas, label: String, value: String, x: Float, y: Float, width: Int, compact: Boolean, muted: Boolean = false, forcedTextSize: Float? = null): Float {
        val labelWidth = (width * 0.40f).toInt()
        val valueWidth = width - labelWidth - 8
        // forcedTextSize overrides everything. Otherwise muted text uses 13 or 15 against 15 or
        // 17, by compactness.
        val textSize = forcedTextSize ?: if (muted && compact) 13f else if (muted) 15f else if (compact) 15f else 17f
        val valueHeight = drawTextBlock(canvas, value, x, y, valueWidth, textSize, true, TextAlign.LEFT)
        val labelHeight = drawTextBlock(canvas, label, x + valueWidth + 8, y, labelWidth, textSize, true, TextAlign.RIGHT)
        return maxOf(valueHeight, labelHeight) + 3f
    }

    /**
     * Wraps text to the width with StaticLayout and draws it with its top-left corner at (x, y).
     * It returns the layout height without moving any cursor; callers add it themselves.
     */
    private fun drawTextBlock(canvas: Canvas, text: String, x: Float, y: Float, width: Int, textSize: Float, bold: Boolean, align: TextAlign, color: Int = Color.BLACK): Float {
        val paint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
            this.color = color
            this.textSize = textSize
            typeface = Typeface.create(Typeface.SANS_SERIF, if (bold) Typeface.BOLD else Typeface.NORMAL)
        }
        val layoutAlign = when (align) {
            TextAlign.LEFT -> Layout.Alignment.ALIGN_NORMAL
            TextAlign.CENTER -> Layout.Alignment.ALIGN_CENTER
            TextAlign.RIGHT -> Layout.Alignment.ALIGN_OPPOSITE
        }
        // LEFT uses an LTR-default direction heuristic, and CENTER and RIGHT an RTL-default one.
        // RIGHT maps to ALIGN_OPPOSITE, which is relative to the detected paragraph direction.
        val direction = if (align == TextAlign.LEFT) TextDirectionHeuristics.FIRSTSTRONG_LTR else TextDirectionHeuristics.FIRSTSTRONG_RTL
        // The width is floored at 1, so a column that comes out zero or negative after its gaps
        // still lays out. includePad false keeps the returned height to the line boxes, so stacked
        // blocks sit tight.
        val layout = StaticLayout.Builder.obtain(text, 0, text.length, paint, maxOf(1, width))
            .setAlignment(layoutAlign)
            .setTextDirection(direction)
            .setLineSpacing(0f, 1f)
            .setIncludePad(false)
            .build()
        // save and restore undo the translation, leaving the caller's canvas state unchanged.
        canvas.save()
        canvas.translate(x, y)
        layout.draw(canvas)
        canvas.restore()
        return layout.height.toFloat()
    }

    private fun htmlReceiptForSystemPrint(receipt: JSObject, paperSize: String): String {
        // Builds a self-contained right-to-left page for the system print path. Text values are
        // escaped, and money values are formatted numbers.
        val sale = receipt.optJSONObject("sale") ?: JSObject()
        val items = sale.optJSONArray("items")
        val rows = StringBuilder()
        if (items != null) {
            for (index in 0 until items.length()) {
                val item = items.optJSONObject(index) ?: continue
                val name = item.optString("productName").ifBlank { item.optString("name").ifBlank { item.optString("productId", "-") } }
                val qty = numberString(item.opt("quantity"), 0.0)
                val unitPrice = money(item.opt("unitPrice"))
                // Uses the same total rule as the bitmap receipts: an explicit total, else
                // quantity × unitPrice − discount.
                val total = money(item.opt("total") ?: (safeDouble(item.opt("quantity")) * safeDouble(item.opt("unitPrice")) - safeDouble(item.opt("discount"))))
                rows.append("<div class=\"item\"><strong>${escapeHtml(name)}</strong><span>${qty} x ${unitPrice} = ${total}</span></div>")
            }
        }
        val title = escapeHtml(receipt.optString("businessName").ifBlank { receipt.optString("branchName").ifBlank { "VokePOS" } })
        val branch = escapeHtml(receipt.optString("branchName"))
        val header = escapeHtml(receipt.optString("receiptHeader"))
        val footer = escapeHtml(receipt.optString("footerNote"))
        // The body width is 58mm when the size mentions "58" and 80mm for anything else.
        val width = if (paperSize.contains("58")) "58mm" else "80mm"
        val invoice = escapeHtml(receipt.optString("invoiceNumber").ifBlank { sale.optString("localInvoiceNumber", "-") })
        val date = escapeHtml(readableDate(receipt.optString("createdAt").ifBlank { sale.optString("createdAt") }))
        val payment = escapeHtml(sale.optString("paymentMethod").ifBlank { "CASH" })
        val total = money(sale.opt("totalAmount"))
        val net = money(sale.opt("netAmount"))
        // trimIndent removes the shared indentation. The result goes to
        // printHtmlWithAndroidPrintManager with the same paperSize.
        return """
            <!doctype html><html dir="rtl" lang="ar"><head><meta charset="utf-8">
            <style>
            @page { margin: 0; } body { width: ${width}; margin: 0; padding: 2mm; color:#000; font-family: Arial, Tahoma, sans-serif; font-weight: 800; font-size: 12px; }
            .brand { text-align:center; border-bottom:2px solid #000; padding-bottom:6px; margin-bottom:8px; }
            h1 { margin:0; font-size:20px; } p { margin:4px 0 0; }
            .box { border:1.5px dashed #000; border-radius:6px; padding:6px; margin:7px 0; }
            .line { display:flex; justify-content:space-between; gap:6px; padding:3px 0; }
            .item { border-bottom:1px dashed #000; padding:6px 0; }
            .item strong { display:block; } .item span { direction:ltr; display:block; text-align:left; margin-top:2px; }
            .total { background:#000; color:#fff; border-radius:7px; padding:8px; font-size:15px; margin-top:8px; }
            .footer { text-align:center; border-top:1px dashed #000; margin-top:8px; padding-top:6px; font-size:10px; }
            </style></head><body>
            <div class="brand"><h1>${title}</h1><p>${branch}</p><p>${header}</p></div>
            <div class="box">
              <div class="line"><span>رقم الفاتورة</span><strong>$invoice</strong></div>
              <div class="line"><span>التاريخ</span><strong>$date</strong></div>
              <div class="line"><span>طريقة الدفع</span><strong>$payment</strong></div>
            </div>
            $rows
            <div class="line"><span>الإجمالي</span><strong>$total</strong></div>
            <div class="line total"><span>الصافي</span><strong>$net</strong></div>
            <div class="footer">${footer}<br>By vendor.example - 01000000000</div>
            </body></html>
        """.trimIndent()
    }
    private fun trimBottomWhitespace(bitmap: Bitmap): Bitmap {
        // Scans up from the last row to the lowest row with a dark pixel and keeps 24 rows below
        // it: height 1000 with ink last at row 700 keeps 724 rows. An all-white bitmap stops at
        // row 0 and keeps 24.
        var lastInkY = bitmap.height - 1
        while (lastInkY > 0 && isWhiteRow(bitmap, lastInkY)) lastInkY -= 1
        val keepHeight = min(bitmap.height, lastInkY + 24)
        // Nothing to cut: the same bitmap is returned and not recycled, so the caller still owns
        // it.
        if (keepHeight >= bitmap.height) return bitmap
        val trimmed = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, max(1, keepHeight))
        // When a copy is made, the input is recycled. Callers must use only the returned bitmap.
        bitmap.recycle()
        return trimmed
    }

    private fun isWhiteRow(bitmap: Bitmap, y: Int): Boolean {
        // Only columns 0, 2, 4 and so on are tested.
        for (x in 0 until bitmap.width step 2) {
            if (isDark(bitmap.getPixel(x, y))) return false
        }
        return true
    }

    private fun isDark(pixel: Int): Boolean {
        // Nearly transparent pixels (alpha below 16) count as white, whatever their colour.
        if (Color.alpha(pixel) < 16) return false
        val r = Color.red(pixel)
        val g = Color.green(pixel)
        val b = Color.blue(pixel)
        // Integer luma with weights 30/59/11; below 210 prints black. Grey 200,200,200 gives 200
        // and prints; 215,215,215 does not; pure red 255,0,0 gives 76 and prints.
        val luminance = (r * 30 + g * 59 + b * 11) / 100
        return luminance < 210
    }

    private fun paperWidthDots(paperSize: String, profile: JSObject? = null, receipt: JSObject? = null): Int {
        // An explicit width, from the receipt then the profile, is clamped to 320..576 dots, so
        // 600 becomes 576. Without one, any size mentioning "58" gets 384 dots and everything else
        // 512.
        val requested = receipt?.optInt("printWidthDots", 0)?.takeIf { it > 0 }
            ?: profile?.optInt("printWidthDots", 0)?.takeIf { it > 0 }
        if (requested != null) return requested.coerceIn(320, 576)
        val normalized = paperSize.lowercase(Locale.ROOT)
        return if (normalized.contains("58")) 384 else 512
    }

    private fun findLocalIpv4(): String? {
        // Returns the first IPv4 address that is neither loopback nor link-local, on any interface
        // that is up. With several networks, the choice follows the order in which interfaces are
        // listed.
        val interfaces = NetworkInterface.getNetworkInterfaces() ?: return null
        while (interfaces.hasMoreElements()) {
            val network = interfaces.nextElement()
            // An interface that throws while being queried is skipped.
            try {
                if (!network.isUp || network.isLoopback) continue
                val addresses = network.inetAddresses
                while (addresses.hasMoreElements()) {
                    val address = addresses.nextElement()
                    if (address is Inet4Address && !address.isLoopbackAddress) {
                        val host = address.hostAddress ?: continue
                        if (host.startsWith("127.") || host.startsWith("169.254.")) continue
                        return host
                    }
                }
            } catch (_: Exception) {}
        }
        return null
    }

    /**
     * Entry point for the receipt and kitchen raster paths, which pass the printer profile.
     */
    fun escposRasterBytes(bitmap: Bitmap, profile: JSObject? = null): ByteArray {
        val imageMode = profile?.optString("imageMode")?.lowercase(Locale.US).orEmpty()
        // A blank or "raster" image mode selects GS v 0. Any other value selects the ESC * 24-dot
        // column format.
        return if (imageMode == "" || imageMode == "raster") escposGsV0RasterBytes(bitmap) else escposBitImage24Bytes(bitmap)
    }

    private fun escposGsV0RasterBytes(bitmap: Bitmap): ByteArray {
        // Row bytes round up: 512 dots give 64 bytes, while 500 dots give 63, with the last 4 bits
        // left blank.
        val widthBytes = (bitmap.width + 7) / 8
        val output = ByteArrayOutputStream()
        // ESC @ initialises the printer; ESC a 1 centres the image.
        output.write(byteArrayOf(0x1B, 0x40))
        output.write(byteArrayOf(0x1B, 0x61, 1))
        // The image is sent in bands of at most this many rows.
        val chunkHeight = 192
        var y = 0
        while (y < bitmap.height) {
            // A 500-row image goes out as bands of 192, 192 and 116 rows, each with its own
            // header.
            val height = min(chunkHeight, bitmap.height - y)
            // GS v 0, m = 0: xL xH bytes per row, yL yH rows in this band.
            output.write(byteArrayOf(0x1D, 0x76, 0x30, 0, (widthBytes and 0xFF).toByte(), (widthBytes shr 8).toByte(), (height and 0xFF).toByte(), (height shr 8).toByte()))
            for (row in 0 until height) {
                val py = y + row
                for (byteIndex in 0 until widthBytes) {
                    var value = 0
                    // Bit 7 is the leftmost pixel of each byte, and set bits print black. Pixels
                    // past the width stay 0.
                    for (bit in 0 until 8) {
                        val px = byteIndex * 8 + bit
                        if (px < bitmap.width && isDark(bitmap.getPixel(px, py))) {
                            value = value or (0x80 shr bit)
                        }
                    }
                    output.write(value)
                }
            }
            y += height
        }
        // Every image ends with a feed and cut, so each printed bitmap comes out as its own
        // ticket.
        output.write(feedAndCut)
        return output.toByteArray()
    }

    // ESC d 4 feeds four lines, then GS V 66 0 feeds to the cutter and cuts.
    private val feedAndCut = byteArrayOf(0x1B, 0x64, 4, 0x1D, 0x56, 66, 0)

    private fun escposBitImage24Bytes(bitmap: Bitmap): ByteArray {
        val output = ByteArrayOutputStream()
        // ESC @, ESC a 1 (centre), then ESC 3 24: 24-dot line spacing, so the bands abut.
        output.write(byteArrayOf(0x1B, 0x40))
        output.write(byteArrayOf(0x1B, 0x61, 1))
        output.write(byteArrayOf(0x1B, 0x33, 24))
        // The width goes into nL and nH as a 16-bit dot count, so 512 becomes 0 and 2.
        val width = bitmap.width
        val nL = (width and 0xFF).toByte()
        val nH = ((width shr 8) and 0xFF).toByte()
        // Each 24-row band is one ESC * command plus a line feed. For 512 dots that is 5 header
        // bytes, 1536 data bytes and the LF.
        for (band in 0 until bitmap.height step 24) {
            // ESC * 33: 24-dot bit image, three bytes per column
            output.write(byteArrayOf(0x1B, 0x2A, 33, nL, nH))
            for (x in 0 until width) {
                // Three bytes per column cover the band from top to bottom, most significant bit
                // first. Rows past the image height stay blank.
                for (slice in 0 until 3) {
                    var value = 0
                    for (bit in 0 until 8) {
                        val y = band + slice * 8 + bit
                        if (y < bitmap.height && isDark(bitmap.getPixel(x, y))) value = value or (0x80 shr bit)
                    }
                    output.write(value)
                }
            }
            output.write(byteArrayOf(0x0A))
        }
        output.write(feedAndCut)
        return output.toByteArray()
    }

    private fun escposTextRasterBytes(text: String, paperSize: String): ByteArray {
        // Blank text still prints a default word rather than an empty ticket.
        val cleanText = text.trim().ifBlank { "VokePOS" }
        // No profile is passed, so the width is always 384 or 512 from the paper size, and the
        // image always uses GS v 0.
        val width = paperWidthDots(paperSize)
        val horizontalPadding = 18
        val verticalPadding = 14
        val paint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.BLACK
            textSize = if (width <= 384) 22f else 25f
            typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD)
        }
        // Normal alignment with an RTL-default heuristic: Arabic paragraphs start on the right and
        // Latin ones on the left. Line spacing adds 2 px and 8 %.
        val layout = StaticLayout.Builder.obtain(
            cleanText,
            0,
            cleanText.length,
            paint,
            max(1, width - horizontalPadding * 2)
        )
            .setAlignment(Layout.Alignment.ALIGN_NORMAL)
            .setTextDirection(TextDirectionHeuristics.FIRSTSTRONG_RTL)
            .setLineSpacing(2f, 1.08f)
            .setIncludePad(true)
            .build()
        // The height is the text plus 14 px above and below, clamped to 80..24000.
        val height = min(24000, max(80, layout.height + verticalPadding * 2))
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        Canvas(bitmap).apply {
            drawColor(Color.WHITE)
            translate(horizontalPadding.toFloat(), verticalPadding.toFloat())
            layout.draw(this)
        }
        // trimBottomWhitespace may return the same bitmap or recycle it, so only the trimmed
        // reference is freed.
        val trimmed = trimBottomWhitespace(bitmap)
        return try {
            escposRasterBytes(trimmed)
        } finally {
            if (!trimmed.isRecycled) trimmed.recycle()
        }
    }

    fun printBytes(profile: JSObject, bytes: ByteArray) {
        // Blocks until the bytes are written or an exception is thrown. Any other transport,
        // "android" included, throws.
        when (profile.optString("transport")) {
            "lan" -> printLan(profile, bytes)
            "bluetooth" -> printBluetooth(profile, bytes)
            "usb" -> printUsb(profile, bytes)
            else -> throw IllegalArgumentException("UNSUPPORTED_PRINTER_TRANSPORT")
        }
    }

    private fun writeChunked(stream: OutputStream, bytes: ByteArray, chunkSize: Int, delayMs: Long) {
        // The chunk size is floored at 256 bytes. Each chunk is flushed, and the thread sleeps
        // between chunks: 20000 bytes over LAN go as 8192, 8192 and 3616 with two 2-ms pauses.
        val safeChunkSize = chunkSize.coerceAtLeast(256)
        var offset = 0
        while (offset < bytes.size) {
            val end = min(offset + safeChunkSize, bytes.size)
            stream.write(bytes, offset, end - offset)
            stream.flush()
            offset = end
            if (offset < bytes.size && delayMs > 0L) sleepBetweenPrinterChunks(delayMs)
        }
    }

    private fun sleepBetweenPrinterChunks(delayMs: Long) {
        try {
            Thread.sleep(delayMs)
        } catch (error: InterruptedException) {
            // Restores the interrupt flag so callers can still see it. The write loop itself
            // carries on.
            Thread.currentThread().interrupt()
        }
    }

    private fun printLan(profile: JSObject, bytes: ByteArray) {
        // The stored address may still carry a prefix or port. parseLanEndpoint splits it again,
        // with the profile's port as fallback.
        val endpoint = parseLanEndpoint(profile.optString("address"), profile.optInt("port", 9100))
        val host = endpoint.first
        val port = endpoint.second
        if (host.isBlank()) throw IllegalArgumentException("LAN_PRINTER_ADDRESS_REQUIRED")
        Socket().use { socket ->
            socket.connect(InetSocketAddress(host, port), 5000)
            socket.getOutputStream().use { output ->
                writeChunked(output, bytes, 8192, 2L)
            }
        }
    }

    private fun printBluetooth(profile: JSObject, bytes: ByteArray) {
        // Throws instead of prompting. The callers turn this into an error result.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && getPermissionState("bluetoothConnect") != PermissionState.GRANTED) {
            throw IllegalStateException("BLUETOOTH_CONNECT_PERMISSION_REQUIRED")
        }
        val address = profile.optString("address")
        if (address.isBlank()) throw IllegalArgumentException("BLUETOOTH_PRINTER_ADDRESS_REQUIRED")

        val adapter = BluetoothAdapter.getDefaultAdapter() ?: throw IllegalStateException("BLUETOOTH_UNAVAILABLE")
        // getRemoteDevice throws for a malformed address, and that becomes the print error.
        val device = adapter.getRemoteDevice(address)

        // Cancel any active discovery before connecting; failures are ignored
        try { adapter.cancelDiscovery() } catch (_: Exception) {}

        var lastError: Exception? = null
        // Secure RFCOMM is tried first, then insecure. use closes each socket whether or not it
        // connects.
        val socketFactories = listOf(
            { device.createRfcommSocketToServiceRecord(sppUuid) },
            { device.createInsecureRfcommSocketToServiceRecord(sppUuid) }
        )
        for (factory in socketFactories) {
            try {
                factory().use { socket ->
                    socket.connect()
                    socket.outputStream.use { output ->
                        writeChunked(output, bytes, chunkSize = 768, delayMs = 10L)
                    }
                }
                return // Success
            } catch (error: Exception) {
                // The first failure is kept, so the reported error comes from the secure attempt
                // even when the insecure one fails too.
                if (lastError == null) lastError = error
            }
        }
        throw lastError ?: IllegalStateException("BLUETOOTH_PRINT_FAILED")
    }

    private fun printUsb(profile: JSObject, bytes: ByteArray) {
        val usbManager = context.getSystemService(Context.USB_SERVICE) as UsbManager
        val requestedName = profile.optString("address")
        // With a blank address, the first attached USB device is used, whatever it is. Otherwise
        // deviceName must match exactly.
        val device = usbManager.deviceList.values.firstOrNull { candidate ->
            requestedName.isBlank() || candidate.deviceName == requestedName
        } ?: throw IllegalArgumentException("USB_PRINTER_NOT_FOUND")

        // openDevice returns null when the device can't be opened, which is reported as missing
        // permission. No permission request is made here.
        val connection = usbManager.openDevice(device) ?: throw IllegalStateException("USB_PERMISSION_REQUIRED")
        val endpointInfo = findUsbEndpoint(device)
            ?: throw IllegalArgumentException("USB_BULK_ENDPOINT_NOT_FOUND")
        val usbInterface = endpointInfo.first
        val endpoint = endpointInfo.second

        try {
            // force = true lets the claim detach a kernel driver bound to the interface.
            if (!connection.claimInterface(usbInterface, true)) {
                throw IllegalStateException("USB_INTERFACE_CLAIM_FAILED")
            }
            var offset = 0
            while (offset < bytes.size) {
                val chunkLength = minOf(16384, bytes.size - offset)
                // Sends up to 16 KiB per transfer with a 10-s timeout. offset advances by what was
                // actually sent, so a short transfer resumes from there.
                val transferred = connection.bulkTransfer(endpoint, bytes, offset, chunkLength, 10000)
                if (transferred <= 0) {
                    throw IllegalStateException("USB_BULK_TRANSFER_FAILED")
                }
                offset += transferred
                if (offset < bytes.size) {
                    sleepBetweenPrinterChunks(4)
                }
            }
        } finally {
            // Release and close run even on failure. A release error is ignored, so close still
            // runs.
            try {
                connection.releaseInterface(usbInterface)
            } catch (_: Exception) {
            }
            connection.close()
        }
    }

    private fun findUsbEndpoint(
        device: UsbDevice
    ): Pair<UsbInterface, UsbEndpoint>? {
        // The first bulk OUT endpoint on any interface wins. The interface class is not checked.
        for (interfaceIndex in 0 until device.interfaceCount) {
            val usbInterface = device.getInterface(interfaceIndex)
            for (endpointIndex in 0 until usbInterface.endpointCount) {
                val endpoint = usbInterface.getEndpoint(endpointIndex)
                if (
                    endpoint.type == UsbConstants.USB_ENDPOINT_XFER_BULK &&
                    endpoint.direction == UsbConstants.USB_DIR_OUT
                ) {
                    return usbInterface to endpoint
                }
            }
        }
        return null
    }

    private fun escposBytes(text: String): ByteArray {
        // Puts ESC @ in front of the UTF-8 bytes of the text.
        val init = byteArrayOf(0x1B, 0x40)
        val body = text.toByteArray(Charsets.UTF_8)
        return init + body
    }

    private fun normalizeProfile(profile: JSObject): JSObject {
        // Only LAN profiles change: the address is split into host and port and written to a copy.
        // Other transports return the same object.
        val transport = profile.optString("transport")
        if (transport != "lan") return profile
        val address = profile.optString("address")
        val endpoint = parseLanEndpoint(address, profile.optInt("port", 9100))
        return JSObject(profile.toString()).put("address", endpoint.first).put("port", endpoint.second)
    }

    private fun parseLanEndpoint(value: String, fallbackPort: Int = 9100): Pair<String, Int> {
        // Prefixes are removed in sequence. removePrefix is case-sensitive, so each spelling is
        // listed separately.
        val cleaned = value
            .removePrefix("lan://")
            .removePrefix("LAN://")
            .removePrefix("LAN:")
            .removePrefix("lan:")
            .removePrefix("Lan:")
            .removePrefix("NETWORK:")
            .removePrefix("network:")
            .removePrefix("TCP://")
            .removePrefix("tcp://")
            .removePrefix("TCP:")
            .removePrefix("tcp:")
            .trim()
        // limit = 2 keeps everything after the first colon as the port text, so "<host>:9100:x"
        // gives a non-numeric port and the fallback.
        val parts = cleaned.split(":", limit = 2)
        val host = parts.getOrNull(0)?.trim().orEmpty()
        val port = parts.getOrNull(1)?.toIntOrNull() ?: fallbackPort
        // Zero or negative ports become 9100, even when the fallback port was a different value.
        return host to if (port > 0) port else 9100
    }

    private fun rasterScaleFromCall(call: PluginCall, receipt: JSObject? = null): Float {
        // Call data wins over the receipt. Zero, negative, missing or unparsable values fall
        // through to 1.0, and the result is clamped to 0.45..1.0, so 2 becomes 1.0.
        val rawScale = safeDouble(call.data.opt("rasterScale")).takeIf { it > 0.0 }
            ?: safeDouble(receipt?.opt("rasterScale")).takeIf { it > 0.0 }
            ?: 1.0
        return rawScale.coerceIn(0.45, 1.0).toFloat()
    }

    private fun shouldForceHtmlRaster(call: PluginCall): Boolean {
        // Either flag enables the HTML raster path. == true turns a null Boolean into false.
        return call.getBoolean("forceHtmlRaster", false) == true ||
            call.getBoolean("preferHtmlRaster", false) == true
    }

    internal fun htmlToText(html: String): String {
        // Whole style, script, head and noscript blocks are removed first, so their contents don't
        // end up in the text. (?is) makes matching case-insensitive and lets . span newlines.
        val withoutStyles = html
            .replace(Regex("(?is)<style\\b[^>]*>.*?</style>"), " ")
            .replace(Regex("(?is)<script\\b[^>]*>.*?</script>"), " ")
            .replace(Regex("(?is)<head\\b[^>]*>.*?</head>"), " ")
            .replace(Regex("(?is)<noscript\\b[^>]*>.*?</noscript>"), " ")
        val spanned = Html.fromHtml(withoutStyles, Html.FROM_HTML_MODE_LEGACY)
        val text = spanned.toString()
            .replace(Regex("[ \\t\\u00A0]*\\n[ \\t\\u00A0]*"), "\n")
            .replace(Regex("\\n{3,}"), "\n\n")
        return text.trim()
    }

    private fun safeDouble(value: Any?): Double {
        // Strings lose thousands separators first, so "1,250.50" parses as 1250.5. Anything
        // unparsable, or of another type, counts as 0.0.
        return when (value) {
            is Number -> value.toDouble()
            is String -> value.replace(",", "").toDoubleOrNull() ?: 0.0
            else -> 0.0
        }
    }

    private fun decodeBitmapDataUrl(value: String): Bitmap? {
        val trimmed = value.trim()
        if (trimmed.isBlank()) return null
        return try {
            // Everything after the first comma is taken, which removes a data: URL header. A
            // string without a comma is decoded whole.
            val base64 = trimmed.substringAfter(",", trimmed)
            val bytes = Base64.decode(base64, Base64.DEFAULT)
            // decodeByteArray returns null for bytes that are not an image, and bad Base64 throws
            // and is caught. Either way no logo is drawn.
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        } catch (_: Exception) {
            null
        }
    }

    private fun encodeBitmapDataUrl(bitmap: Bitmap): String {
        val out = ByteArrayOutputStream()
        // PNG is lossless, so the quality argument has no effect. NO_WRAP keeps the Base64 on one
        // line for the data URL.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)
        val base64 = Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP)
        return "data:image/png;base64,$base64"
    }

    private fun money(value: Any?): String {
        val asDouble = safeDouble(value)
        // Locale.US guarantees a dot as the decimal separator: 6.5 prints as "6.50", and a
        // non-number as "0.00".
        return String.format(Locale.US, "%.2f", asDouble)
    }

    private fun numberString(value: Any?, fallback: Double): String {
        // Unlike safeDouble, commas are not stripped, so "1,5" falls back. Whole numbers print
        // without decimals: 2.0 gives "2" and 2.5 gives "2.50".
        val asDouble = when (value) {
            is Number -> value.toDouble()
            is String -> value.toDoubleOrNull() ?: fallback
            else -> fallback
        }
        return if (asDouble % 1.0 == 0.0) {
            String.format(Locale.US, "%.0f", asDouble)
        } else {
            String.format(Locale.US, "%.2f", asDouble)
        }
    }

    private fun readableDate(value: String): String {
        // A blank value prints the device's current time instead.
        if (value.isBlank()) return SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.US).format(Date())
        // ISO-like text is trimmed: T becomes a space, any dot followed by digits is removed, and
        // a trailing Z or ±hh:mm / ±hhmm offset is dropped. The time is not converted to local
        // time.
        return value.replace("T", " ").replace(Regex("\\.\\d+"), "").replace(Regex("(Z|[+-]\\d{2}:?\\d{2})$"), "")
    }

    private fun escapeHtml(value: String): String {
        // & is replaced first, so the entities added afterwards are not escaped again. Single
        // quotes are left as they are.
        return value
            .replace("&", "&amp;")
            .replace("<", "&lt;")
            .replace(">", "&gt;")
            .replace("\"", "&quot;")
    }

    /**
     * Logical alignment passed to drawTextBlock, which maps it onto Layout alignments and
     * direction heuristics.
     */
    private enum class TextAlign { LEFT, CENTER, RIGHT }
}

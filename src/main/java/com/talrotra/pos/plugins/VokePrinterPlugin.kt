package com.talrotra.pos.plugins

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.Context
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.os.Build
import com.getcapacitor.JSArray
import com.getcapacitor.JSObject
import com.getcapacitor.PermissionState
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import com.getcapacitor.annotation.Permission
import com.getcapacitor.annotation.PermissionCallback
import java.net.InetSocketAddress
import java.net.Socket
import java.util.Collections
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

@CapacitorPlugin(
    name = "VokePrinter",
    permissions = [
        Permission(alias = "bluetoothConnect", strings = [Manifest.permission.BLUETOOTH_CONNECT]),
        Permission(alias = "bluetoothScan", strings = [Manifest.permission.BLUETOOTH_SCAN])
    ]
)
class VokePrinterPlugin : Plugin() {
    private val prefsName = "vokepos_android_printer"
    private val profileKey = "profile"
    /**
     * Standard Bluetooth Serial Port Profile service UUID, used for RFCOMM links to serial receipt
     * printers.
     */
    private val sppUuid: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")
    private val androidSystemPrinterName = "Android System Print"

    @PluginMethod
    fun listPrinters(call: PluginCall) {
        // From Android 12 (API 31), reading bonded Bluetooth devices needs BLUETOOTH_CONNECT.
        // Without it, the request is deferred until the user answers the permission prompt.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
            getPermissionState("bluetoothConnect") != PermissionState.GRANTED
        ) {
            // The callback name must match listPrintersAfterPermission exactly, because Capacitor
            // resolves it by name when the prompt closes.
            requestPermissionForAlias("bluetoothConnect", call, "listPrintersAfterPermission")
            return
        }

        call.resolve(JSObject().put("items", listPrinterProfiles()))
    }

    @PluginMethod
    fun scanLanPrinters(call: PluginCall) {
        val port = call.getInt("port", 9100) ?: 9100
        val requestedTimeout = call.getInt("timeoutMs", 260) ?: 260
        // Keeps the per-host connect timeout between 120 and 1500 ms, so 50 becomes 120 and 5000
        // becomes 1500.
        val timeoutMs = requestedTimeout.coerceIn(120, 1500)

        Thread {
            try {
                val localIp = findLocalIpv4() ?: throw IllegalStateException("LOCAL_IP_NOT_FOUND")
                val subnet = localIp.substringBeforeLast(".", "")
                if (subnet.isBlank()) throw IllegalStateException("LOCAL_NETWORK_NOT_FOUND")

                val found = Collections.synchronizedList(mutableListOf<JSObject>())
                // With 253 hosts and 32 threads there are at most 8 rounds. At the 1500 ms maximum
                // that is about 12 s, which stays under the 18 s wait below.
                val pool = Executors.newFixedThreadPool(32)
                for (host in 1..254) {
                    val address = "$subnet.$host"
                    if (address == localIp) continue
                    pool.submit {
                        try {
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
                pool.shutdown()
                // Returns after 18 s even if some probes are still pending. Only hosts found by
                // then are guaranteed to be in the result.
                pool.awaitTermination(18, TimeUnit.SECONDS)

                // The call is resolved on the UI thread, not on the scan or pool threads.
                activity.runOnUiThread {
                    // This is a plain string sort, so "x.x.x.10" comes before "x.x.x.9".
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
                // A failed scan still resolves with empty items plus an error string, so callers
                // must check "error" rather than expect a rejection.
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
        // Parsing the JSON text builds a new object, so normalizing it leaves the call's own data
        // untouched.
        val profile = JSObject(call.data.toString())
        getContext()
            .getSharedPreferences(prefsName, Context.MODE_PRIVATE)
            .edit()
            .putString(profileKey, normalizeProfile(profile).toString())
            .apply()
        call.resolve(JSObject().put("ok", true))
    }

    @PluginMethod
    fun getSavedPrinter(call: PluginCall) {
        val raw = getContext()
            .getSharedPreferences(prefsName, Context.MODE_PRIVATE)
            .getString(profileKey, null)
        // Returns the stored profile as saved, which was already normalized by savePrinter.
        val profile = if (raw.isNullOrBlank()) null else JSObject(raw)
        call.resolve(JSObject().put("profile", profile))
    }

    @PluginMethod
    fun printText(call: PluginCall) {
        val text = call.getString("text") ?: ""
        val html = call.getString("html")?.trim() ?: ""
        // An explicit profile object wins. Otherwise the profile is looked up by printerName.
        val profile = call.getObject("profile") ?: resolveProfile(call.getString("printerName"))
        // Paper size comes from the call first, then the profile, then defaults to 80mm.
        val paperSize = call.getString("paperSize") ?: profile?.optString("paperSize", "80mm") ?: "80mm"
        val rawTemplate = call.getString("template")?.trim() ?: ""

        // Unlike printHtml and printReceipt, printText has no system-print fallback when no
        // profile is found.
        if (profile == null) {
            call.reject("PRINTER_PROFILE_REQUIRED")
            return
        }

        if (profile.optString("transport") == "android") {
            // Plain text is escaped and wrapped in <pre> so the system print path keeps line
            // breaks and cannot inject markup.
            val safeHtml = if (html.isBlank()) {
                "<html><body><pre>${escapeHtml(text)}</pre></body></html>"
            } else {
                html
            }
            printHtmlWithAndroidPrintManager(call, safeHtml, paperSize)
            return
        }

        // A forced raster print never falls back to text output.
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

        // This path runs on the plugin call thread and blocks it until the printer write ends.
        try {
            val bytes = if (rawTemplate.isNotBlank()) {
                val bitmap = renderKitchenTextBitmap(text, paperSize, profile, rawTemplate, call.getString("orderNumber") ?: "")
                try {
                    escposRasterBytes(bitmap, profile)
                } finally {
                    // Recycled in finally so the bitmap's memory is freed even when encoding
                    // fails.
                    if (!bitmap.isRecycled) bitmap.recycle()
                }
            } else {
                escposTextRasterBytes(text, paperSize)
            }
            printBytes(profile, bytes)
            call.resolve(JSObject().put("success", true))
        } catch (error: Exception) {
            // Print failures resolve with success false instead of rejecting the call.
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
        // With no profile, or an unknown transport, printing falls back to the Android print
        // dialog.
        if (profile == null || profile.optString("transport") == "android") {
            printHtmlWithAndroidPrintManager(call, html, paperSize)
            return
        }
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
        // Paper size precedence: call, then receipt, then profile, then 80mm.
        val paperSize = call.getString("paperSize")
            ?: receipt.optString("paperSize", profile?.optString("paperSize", "80mm") ?: "80mm")

        if (profile == null || profile.optString("transport") == "android") {
            // Caller-supplied HTML takes priority. Otherwise HTML is generated from the receipt
            // fields.
            val safeHtml = if (html.isNotBlank()) html else htmlReceiptForSystemPrint(receipt, paperSize)
            printHtmlWithAndroidPrintManager(call, safeHtml, paperSize)
            return
        }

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

        // Rendering and sending run off the call thread. Results return through the UI thread.
        Thread {
            try {
                val bitmap = renderStructuredReceiptBitmap(receipt, paperSize, profile)
                try {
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

        val profile = call.getObject("profile") ?: resolveProfile(call.getString("printerName"))
        val paperSize = call.getString("paperSize")
            ?: receipt.optString("paperSize", profile?.optString("paperSize", "80mm") ?: "80mm")

        Thread {
            try {
                val bitmap = renderStructuredReceiptBitmap(receipt, paperSize, profile)
                try {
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

    private fun savedProfile(): JSObject? {
        val raw = getContext()
            .getSharedPreferences(prefsName, Context.MODE_PRIVATE)
            .getString(profileKey, null)
        // Normalized again on read, so every consumer sees the same shape.
        return if (raw.isNullOrBlank()) null else normalizeProfile(JSObject(raw))
    }

    private fun listPrinterProfiles(): JSArray {
        val items = JSArray()
        // The system-print entry is always listed first, even when no hardware is found.
        items.put(
            JSObject()
                .put("name", androidSystemPrinterName)
                .put("displayName", "طابعات Android المثبتة")
                .put("transport", "android")
                .put("paperSize", "80mm")
        )

        // Only a saved LAN printer is added, because Bluetooth and USB devices are enumerated live
        // below.
        savedProfile()?.let { profile ->
            if (profile.optString("transport") == "lan") {
                items.put(profile)
            }
        }

        // The adapter is null on devices without Bluetooth, and then no Bluetooth entries are
        // listed.
        val adapter = BluetoothAdapter.getDefaultAdapter()
        adapter?.bondedDevices?.forEach { device: BluetoothDevice ->
            items.put(
                JSObject()
                    .put("name", device.name ?: device.address)
                    .put("transport", "bluetooth")
                    .put("address", device.address)
                    .put("paperSize", "80mm")
            )
        }

        // The USB "address" is the device path name, not a network address.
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

}

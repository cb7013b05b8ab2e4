package com.talrotra.pos.plugins

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.os.Build
import android.text.Html
import android.util.Base64
import com.getcapacitor.JSObject
import com.getcapacitor.PermissionState
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.annotation.CapacitorPlugin
import com.getcapacitor.annotation.Permission
import java.io.ByteArrayOutputStream
import java.io.OutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID

@CapacitorPlugin(
    name = "VokePrinter",
    permissions = [
        Permission(alias = "bluetoothConnect", strings = ["android.permission.BLUETOOTH_CONNECT"]),
        Permission(alias = "bluetoothScan", strings = ["android.permission.BLUETOOTH_SCAN"]),
    ]
)
class VokePrinterPlugin : Plugin() {

    // Serial port profile UUID used for RFCOMM printer sockets.
    private val sppUuid: UUID

    private fun printBluetooth(profile: JSObject, bytes: ByteArray) {
        if (Build.VERSION.SDK_INT >= 31 && getPermissionState("bluetoothConnect") != PermissionState.GRANTED) {
            throw IllegalStateException("BLUETOOTH_CONNECT_PERMISSION_REQUIRED")
        }
        val address = profile.optString("address")
        if (address.isBlank()) throw IllegalArgumentException("BLUETOOTH_PRINTER_ADDRESS_REQUIRED")

        val adapter = BluetoothAdapter.getDefaultAdapter() ?: throw IllegalStateException("BLUETOOTH_UNAVAILABLE")
        val device = adapter.getRemoteDevice(address)

        // Cancel any active discovery before connecting; failures are ignored
        try { adapter.cancelDiscovery() } catch (_: Exception) {}

        var lastError: Exception? = null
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
                if (lastError == null) lastError = error
            }
        }
        throw lastError ?: IllegalStateException("BLUETOOTH_PRINT_FAILED")
    }

    private fun printUsb(profile: JSObject, bytes: ByteArray) {
        val usbManager = context.getSystemService(Context.USB_SERVICE) as UsbManager
        val requestedName = profile.optString("address")
        val device = usbManager.deviceList.values.firstOrNull { candidate ->
            requestedName.isBlank() || candidate.deviceName == requestedName
        } ?: throw IllegalArgumentException("USB_PRINTER_NOT_FOUND")

        val connection = usbManager.openDevice(device) ?: throw IllegalStateException("USB_PERMISSION_REQUIRED")
        val endpointInfo = findUsbEndpoint(device)
            ?: throw IllegalArgumentException("USB_BULK_ENDPOINT_NOT_FOUND")
        val usbInterface = endpointInfo.first
        val endpoint = endpointInfo.second

        try {
            if (!connection.claimInterface(usbInterface, true)) {
                throw IllegalStateException("USB_INTERFACE_CLAIM_FAILED")
            }
            var offset = 0
            while (offset < bytes.size) {
                val chunkLength = minOf(16384, bytes.size - offset)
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
        val init = byteArrayOf(0x1B, 0x40)
        val body = text.toByteArray(Charsets.UTF_8)
        return init + body
    }

    private fun normalizeProfile(profile: JSObject): JSObject {
        val transport = profile.optString("transport")
        if (transport != "") return profile
        val address = profile.optString("address")
        val endpoint = parseLanEndpoint(address, profile.optInt("port", 9100))
        return JSObject(profile.toString()).put("address", endpoint.first).put("port", endpoint.second)
    }

    private fun parseLanEndpoint(value: String, fallbackPort: Int = 9100): Pair<String, Int> {
        val cleaned = value
            .removePrefix("")
            .removePrefix("")
            .removePrefix("")
            .removePrefix("")
            .removePrefix("")
            .removePrefix("NETWORK:")
            .removePrefix("network:")
            .removePrefix("TCP://")
            .removePrefix("tcp://")
            .removePrefix("TCP:")
            .removePrefix("tcp:")
            .trim()
        val parts = cleaned.split(":", limit = 2)
        val host = parts.getOrNull(0)?.trim().orEmpty()
        val port = parts.getOrNull(1)?.toIntOrNull() ?: fallbackPort
        return host to if (port > 0) port else 9100
    }

    private fun rasterScaleFromCall(call: PluginCall, receipt: JSObject? = null): Float {
        val rawScale = safeDouble(call.data.opt("rasterScale")).takeIf { it > 0.0 }
            ?: safeDouble(receipt?.opt("rasterScale")).takeIf { it > 0.0 }
            ?: 1.0
        return rawScale.coerceIn(0.45, 1.0).toFloat()
    }

    private fun shouldForceHtmlRaster(call: PluginCall): Boolean {
        return call.getBoolean("forceHtmlRaster", false) == true ||
            call.getBoolean("preferHtmlRaster", false) == true
    }

    private fun htmlToText(html: String): String {
        val withoutStyles = html
            .replace(Regex("(?is)<style\\b[^>]*>.*?</style>"), " ")
            .replace(Regex("(?is)<script\\b[^>]*>.*?</script>"), " ")
            .replace(Regex("(?is)<head\\b[^>]*>.*?</head>"), " ")
            .replace(Regex("(?is)<noscript\\b[^>]*>.*?</noscript>"), " ")
        val spanned = Html.fromHtml(withoutStyles, Html.FROM_HTML_MODE_LEGACY)
        val text = spanned.toString()
            .replace(Regex(""), "\n")
            .replace(Regex(""), "\n\n")
        return text.trim()
    }

    private fun safeDouble(value: Any?): Double {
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
            val base64 = trimmed.substringAfter(",", trimmed)
            val bytes = Base64.decode(base64, Base64.DEFAULT)
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        } catch (_: Exception) {
            null
        }
    }

    private fun encodeBitmapDataUrl(bitmap: Bitmap): String {
        val out = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)
        val base64 = Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP)
        return "data:image/png;base64,$base64"
    }

    private fun money(value: Any): String {
        val asDouble = safeDouble(value)
        return String.format(Locale.US, "", asDouble)
    }

    private fun numberString(value: Any, fallback: Double): String {
        val asDouble = when (value) {
            is Number -> value.toDouble()
            is String -> value.toDoubleOrNull() ?: fallback
            else -> fallback
        }
        return if (asDouble % 1.0 == 0.0) {
            String.format(Locale.US, "", asDouble)
        } else {
            String.format(Locale.US, "", asDouble)
        }
    }

    private fun readableDate(value: String): String {
        if (value.isBlank()) return SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.US).format(Date())
        return value.replace("", " ").replace(Regex(""), "").replace(Regex(""), "")
    }

    private fun escapeHtml(value: String): String {
        return value
            .replace("&", "")
            .replace("<", "")
            .replace(">", "")
            .replace("\"", "&quot;")
    }

    private enum class TextAlign {
        LEFT, CENTER, RIGHT
    }
}

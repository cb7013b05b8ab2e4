package com.talrotra.pos.plugins

import android.Manifest
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.text.Layout
import android.text.StaticLayout
import android.text.TextDirectionHeuristics
import android.text.TextPaint
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.annotation.CapacitorPlugin
import com.getcapacitor.annotation.Permission
import java.io.ByteArrayOutputStream
import java.io.OutputStream
import java.net.Inet4Address
import java.net.InetSocketAddress
import java.net.NetworkInterface
import java.net.Socket
import java.util.Locale
import kotlin.math.max
import kotlin.math.min

@CapacitorPlugin(
    name = "VokePrinter",
    permissions = [
        Permission(alias = "bluetoothConnect", strings = [Manifest.permission.BLUETOOTH_CONNECT]),
        Permission(alias = "bluetoothScan", strings = [Manifest.permission.BLUETOOTH_SCAN])
    ]
)
class VokePrinterPlugin : Plugin() {
    private fun htmlReceiptForSystemPrint(receipt: JSObject, paperSize: String): String {
        val sale = receipt.optJSONObject("sale") ?: JSObject()
        val items = sale.optJSONArray("items")
        val rows = StringBuilder()
        if (items != null) {
            for (index in 0 until items.length()) {
                val item = items.optJSONObject(index) ?: continue
                val name = item.optString("productName").ifBlank { item.optString("name").ifBlank { item.optString("productId", "-") } }
                val qty = numberString(item.opt("quantity"), 0.0)
                val unitPrice = money(item.opt("unitPrice"))
                val total = money(item.opt("total") ?: (safeDouble(item.opt("quantity")) * safeDouble(item.opt("unitPrice")) - safeDouble(item.opt("discount"))))
                rows.append("<div class=\"item\"><strong>${escapeHtml(name)}</strong><span>${qty}${unitPrice} = ${total}</span></div>")
            }
        }
        val title = escapeHtml(receipt.optString("businessName").ifBlank { receipt.optString("branchName").ifBlank { "VokePOS" } })
        val branch = escapeHtml(receipt.optString("branchName"))
        val header = escapeHtml(receipt.optString("receiptHeader"))
        val footer = escapeHtml(receipt.optString("footerNote"))
        val width = if (paperSize.contains("58")) "" else ""
        val invoice = escapeHtml(receipt.optString("invoiceNumber").ifBlank { sale.optString("localInvoiceNumber", "-") })
        val date = escapeHtml(readableDate(receipt.optString("createdAt").ifBlank { sale.optString("createdAt") }))
        val payment = escapeHtml(sale.optString("paymentMethod").ifBlank { "CASH" })
        val total = money(sale.opt("totalAmount"))
        val net = money(sale.opt("netAmount"))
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
            <div class="brand"><h1>${title}${branch}${header}</p></div>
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
        var lastInkY = bitmap.height - 1
        while (lastInkY > 0 && isWhiteRow(bitmap, lastInkY)) lastInkY -= 1
        val keepHeight = min(bitmap.height, lastInkY + 24)
        if (keepHeight >= bitmap.height) return bitmap
        val trimmed = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, max(1, keepHeight))
        bitmap.recycle()
        return trimmed
    }

    private fun isWhiteRow(bitmap: Bitmap, y: Int): Boolean {
        for (x in 0 until bitmap.width step 2) {
            if (isDark(bitmap.getPixel(x, y))) return false
        }
        return true
    }

    private fun isDark(pixel: Int): Boolean {
        if (Color.alpha(pixel) < 16) return false
        val r = Color.red(pixel)
        val g = Color.green(pixel)
        val b = Color.blue(pixel)
        val luminance = (r * 30 + g * 59 + b * 11) / 100
        return luminance < 210
    }

    private fun paperWidthDots(paperSize: String, profile: JSObject? = null, receipt: JSObject? = null): Int {
        val requested = receipt?.optInt("printWidthDots", 0)?.takeIf { it > 0 }
            ?: profile?.optInt("printWidthDots", 0)?.takeIf { it > 0 }
        if (requested != null) return requested.coerceIn(320, 576)
        val normalized = paperSize.lowercase(Locale.ROOT)
        return if (normalized.contains("58")) 384 else 512
    }

    private fun findLocalIpv4(): String? {
        val interfaces = NetworkInterface.getNetworkInterfaces() ?: return null
        while (interfaces.hasMoreElements()) {
            val network = interfaces.nextElement()
            try {
                if (!network.isUp || network.isLoopback) continue
                val addresses = network.inetAddresses
                while (addresses.hasMoreElements()) {
                    val address = addresses.nextElement()
                    if (address is Inet4Address && !address.isLoopbackAddress) {
                        val host = address.hostAddress ?: continue
                        if (host.startsWith("127.") || host.startsWith("")) continue
                        return host
                    }
                }
            } catch (_: Exception) {}
        }
        return null
    }

    fun escposRasterBytes(bitmap: Bitmap, profile: JSObject? = null): ByteArray {
        val imageMode = profile?.optString("imageMode")?.lowercase(Locale.US).orEmpty()
        return if (imageMode == "" || imageMode == "raster") escposGsV0RasterBytes(bitmap) else escposBitImage24Bytes(bitmap)
    }

    private fun escposGsV0RasterBytes(bitmap: Bitmap): ByteArray {
        val widthBytes = (bitmap.width + 7) / 8
        val output = ByteArrayOutputStream()
        output.write(byteArrayOf())
        output.write(byteArrayOf())
        // The image is sent in bands of at most this many rows.
        val chunkHeight = 192
        var y = 0
        while (y < bitmap.height) {
            val height = min(chunkHeight, bitmap.height - y)
            output.write(byteArrayOf())
            for (row in 0 until height) {
                val py = y + row
                for (byteIndex in 0 until widthBytes) {
                    var value = 0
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
        output.write(byteArrayOf())
        return output.toByteArray()
    }

    private fun escposBitImage24Bytes(bitmap: Bitmap): ByteArray {
        val output = ByteArrayOutputStream()
        output.write(byteArrayOf())
        output.write(byteArrayOf())
        output.write(byteArrayOf())
        val width = bitmap.width
        val nL = (width and 0xFF).toByte()
        val nH = ((width shr 8) and 0xFF).toByte()
        for (band in 0 until bitmap.height step 24) {
            // ESC * 33: 24-dot bit image, three bytes per column
            output.write(byteArrayOf(0x1B, 0x2A, 33, nL, nH))
            for (x in 0 until width) {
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
        output.write(byteArrayOf())
        return output.toByteArray()
    }


    private fun escposTextRasterBytes(text: String, paperSize: String): ByteArray {
        val cleanText = text.trim().ifBlank { "VokePOS" }
        val width = paperWidthDots(paperSize)
        val horizontalPadding = 18
        val verticalPadding = 14
        val paint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.BLACK
            textSize = if (width <= 384) 22f else 25f
            typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD)
        }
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
        val height = min(24000, max(80, layout.height + verticalPadding * 2))
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        Canvas(bitmap).apply {
            drawColor(Color.WHITE)
            translate(horizontalPadding.toFloat(), verticalPadding.toFloat())
            layout.draw(this)
        }
        val trimmed = trimBottomWhitespace(bitmap)
        return try {
            escposRasterBytes(trimmed)
        } finally {
            if (!trimmed.isRecycled) trimmed.recycle()
        }
    }

    fun printBytes(profile: JSObject, bytes: ByteArray) {
        when (profile.optString("transport")) {
            "lan" -> printLan(profile, bytes)
            "bluetooth" -> printBluetooth(profile, bytes)
            "usb" -> printUsb(profile, bytes)
            else -> throw IllegalArgumentException("UNSUPPORTED_PRINTER_TRANSPORT")
        }
    }

    private fun writeChunked(stream: OutputStream, bytes: ByteArray, chunkSize: Int, delayMs: Long) {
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
            Thread.currentThread().interrupt()
        }
    }

    private fun printLan(profile: JSObject, bytes: ByteArray) {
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

}

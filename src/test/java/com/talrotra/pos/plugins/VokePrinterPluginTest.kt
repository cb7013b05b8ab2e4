/*
 * Covers the printer plugin's direct paths: listing printers under the Bluetooth permission, and
 * saving and resolving a profile. It also covers ESC/POS text and receipt jobs to a LAN process,
 * Bluetooth and USB, along with previews, paper width and error results. JUnit makes a new
 * instance per test, so each test gets its own LanPrinterProcess, which stop closes.
 * assertWholeJob requires every job to start with the initialise bytes and end with the
 * feed-and-cut bytes.
 */
package com.talrotra.pos.plugins

import android.Manifest
import android.content.pm.PackageManager
import com.getcapacitor.JSObject
import com.talrotra.pos.MainActivity
import com.talrotra.pos.example.Host
import org.json.JSONArray
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import standin.Printers
import standin.RendererWebViewShadow

@RunWith(RobolectricTestRunner::class)
class VokePrinterPluginTest {
    private lateinit var activity: MainActivity
    private val lan = LanPrinterProcess()
    private val initialise = byteArrayOf(0x1B, 0x40)
    /**
     * The exact tail assertWholeJob expects, so any change to the job's closing bytes fails those
     * tests.
     */
    private val feedAndCut = byteArrayOf(0x1B, 0x64, 4, 0x1D, 0x56, 66, 0)

    @Before
    fun start() {
        activity = Host.start()
    }

    @After
    fun stop() = lan.close()

    private fun call(method: String, data: String) = Host.call(activity, "VokePrinter", method, data)

    private fun resolved(method: String, data: String): JSObject = call(method, data).first!!

    /**
     * One Espresso line of 3 at 2.5 less a discount of 1, so net 6.5 against a total of 7.5.
     */
    private val receipt = """{"businessName": "Cafe", "invoiceNumber": "INV-7", "createdAt": "2026-12-17T10:30:45.123Z",
        "sale": {"items": [{"productName": "Espresso", "quantity": 3, "unitPrice": 2.5, "discount": 1}], "totalAmount": 7.5, "netAmount": 6.5}}"""

    private fun grantBluetooth() = shadowOf(activity.application).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)

    private fun assertWholeJob(bytes: ByteArray) {
        assertArrayEquals(initialise, bytes.copyOfRange(0, 2))
        assertArrayEquals(feedAndCut, bytes.copyOfRange(bytes.size - feedAndCut.size, bytes.size))
    }

    @Test
    fun listPrintersAsksForBluetoothThenListsEveryPrinter() {
        fun transports(items: JSONArray) = (0 until items.length()).map { items.getJSONObject(it).getString("transport") }
        // Denied, in an app session of its own: the call still resolves, without the bonded Bluetooth printer.
        val deniedIn = Host.start()
        var denied: JSObject? = null
        // denied is read straight after the prompt is answered below, with no looper run in
        // between.
        deniedIn.callPluginMethod("VokePrinter", "listPrinters", JSObject()) { result, _ -> denied = result }
        val prompt = shadowOf(deniedIn).lastRequestedPermission
        deniedIn.onRequestPermissionsResult(prompt.requestCode, prompt.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals(listOf("android", "usb"), transports(denied!!.getJSONArray("items")))

        // Host.call answers its prompt with Allow, so the bonded printer appears between android
        // and usb.
        val items = resolved("listPrinters", "{}").getJSONArray("items")
        assertEquals(Manifest.permission.BLUETOOTH_CONNECT, shadowOf(activity).lastRequestedPermission.requestedPermissions.single())
        assertEquals(listOf("android", "bluetooth", "usb"), transports(items))
        assertEquals(Printers.BLUETOOTH_ADDRESS, items.getJSONObject(1).getString("address"))
        assertEquals(Printers.USB_DEVICE_NAME, items.getJSONObject(2).getString("address"))
    }

    @Test
    fun savePrinterNormalisesALanAddressThenGetSavedPrinterReturnsIt() {
        assertTrue(resolved("getSavedPrinter", "{}").isNull("profile"))
        resolved("savePrinter", """{"name": "Counter", "transport": "lan", "address": "lan://10.0.0.7:9101", "port": 9100}""")
        val saved = resolved("getSavedPrinter", "{}").getJSONObject("profile")
        assertEquals("10.0.0.7", saved.getString("address"))
        assertEquals(9101, saved.getInt("port"))
        // Given a TCP: prefix and no port in the address, the saved port is 9100.
        resolved("savePrinter", """{"transport": "lan", "address": "TCP:printer.example.com"}""")
        assertEquals(9100, resolved("getSavedPrinter", "{}").getJSONObject("profile").getInt("port"))
        // On the Bluetooth transport, the lan: text stays part of the address.
        resolved("savePrinter", """{"transport": "bluetooth", "address": "lan:AA"}""")
        assertEquals("lan:AA", resolved("getSavedPrinter", "{}").getJSONObject("profile").getString("address"))
    }

    @Test
    fun printTextSendsARasterToTheLanPrinter() {
        // A printerName of host:port sends the job to that LAN process. Rows are 64 bytes wide,
        // i.e. 512 dots.
        val result = resolved("printText", """{"text": "Hello printer", "printerName": "127.0.0.1:${lan.port}"}""")
        assertTrue(result.getBoolean("success"))
        val job = lan.nextJob()
        assertWholeJob(job)
        assertEquals(512 / 8, rasterBands(job).first().first)
    }

    @Test
    fun printTextKitchenTemplatesReachBluetoothAndUsb() {
        grantBluetooth()
        // Inside the JSON, \\n becomes a line break. On 58mm paper, every template on both
        // transports gives 48-byte rows, i.e. 384 dots.
        val text = "Kitchen\\nTable 4\\nOrder: 17\\n2 × Espresso\\n[ ] 1 × Croissant\\n====\\nVokePOS"
        for (template in listOf("classic", "compact", "bold", "boxed", "checklist", "station")) {
            for ((transport, address) in listOf("bluetooth" to Printers.BLUETOOTH_ADDRESS, "usb" to Printers.USB_DEVICE_NAME)) {
                val profile = """{"transport": "$transport", "address": "$address", "paperSize": "58mm"}"""
                val result = resolved("printText", """{"text": "$text", "template": "$template", "profile": $profile}""")
                assertTrue("$template $transport", result.getBoolean("success"))
                val job = Printers.take(transport)
                assertWholeJob(job)
                assertEquals(384 / 8, rasterBands(job).first().first)
            }
        }
    }

    @Test
    fun printReceiptPrintsEachTemplateAndTheTestReceipt() {
        grantBluetooth()
        for (template in listOf("classic", "compact", "bold_thermal", "white_ticket", "ledger")) {
            val data = JSObject(receipt).put("template", template)
            // The name BT Printer routes to the bonded Bluetooth printer. Each template's raster
            // must run past 200 rows.
            val result = resolved("printReceipt", JSObject().put("printerName", "BT Printer").put("receipt", data).toString())
            assertTrue(template, result.getBoolean("nativeReceipt"))
            assertTrue(template, rasterBands(Printers.take("bluetooth")).sumOf { it.second } > 200)
        }
        // The USB device name alone picks the USB printer. The test receipt needs no sale data.
        val test = resolved("printReceipt", """{"printerName": "${Printers.USB_DEVICE_NAME}", "receipt": {"testReceipt": true}}""")
        assertTrue(test.getBoolean("success"))
        assertWholeJob(Printers.take("usb"))
    }

    @Test
    fun renderReceiptPreviewReturnsAPngOfTheReceipt() {
        val preview = resolved("renderReceiptPreview", """{"paperSize": "58mm", "receipt": $receipt}""")
        assertTrue(preview.getString("dataUrl").startsWith("data:image/png;base64,iVBOR"))
        // With 58mm paper the preview is 384 dots wide.
        assertEquals(384, preview.getInt("width"))
        assertTrue(preview.getInt("height") > 300)
    }

    @Test
    fun rasterHeadersMatchTheReceiptBitmap() {
        val preview = resolved("renderReceiptPreview", """{"receipt": $receipt}""")
        resolved("printReceipt", """{"profile": {"transport": "usb"}, "receipt": $receipt}""")
        val bands = rasterBands(Printers.take("usb"))
        // The printed raster matches the preview bitmap. Row width is the preview width / 8, the
        // rows sum to its height, and every band but the last holds 192 rows.
        assertEquals(preview.getInt("width") / 8, bands.first().first)
        assertEquals(preview.getInt("height"), bands.sumOf { it.second })
        assertTrue(bands.dropLast(1).all { it.second == 192 })
    }

    @Test
    fun bitImageModeWhenTheProfileAsksForIt() {
        val preview = resolved("renderReceiptPreview", """{"receipt": $receipt}""")
        resolved("printReceipt", """{"profile": {"transport": "usb", "imageMode": "bitImage"}, "receipt": $receipt}""")
        val job = Printers.take("usb")
        assertWholeJob(job)
        assertArrayEquals(byteArrayOf(0x1B, 0x33, 24), job.copyOfRange(5, 8))
        // Each band: ESC * 33 nL nH (512 columns), three bytes a column, then LF.
        var bands = 0
        var index = 8
        // Counts consecutive band headers. Each band is 5 header bytes, plus 512 x 3 column bytes,
        // plus 1.
        while (job.copyOfRange(index, index + 5).contentEquals(byteArrayOf(0x1B, 0x2A, 33, 0, 2))) {
            bands++
            index += 5 + 512 * 3 + 1
        }
        // Bands are 24 rows high, rounded up. For example, a height of 500 gives (500 + 23) / 24 =
        // 21 bands.
        assertEquals((preview.getInt("height") + 23) / 24, bands)
        // The bands must end exactly where the feed-and-cut tail begins.
        assertEquals(job.size - feedAndCut.size, index)
    }

    @Test
    fun paperWidthFollowsPaperSizeAndHeldPrintWidth() {
        fun width(data: String) = resolved("renderReceiptPreview", """{"receipt": $receipt, $data}""").getInt("width")
        // 58mm gives 384 dots, and both 80mm and A4 give 512. printWidthDots is held between 320
        // and 576, so 100 becomes 320 and 900 becomes 576. When given, it wins over the paper
        // size, as 400 with 58mm shows.
        assertEquals(384, width(""""paperSize": "58mm""""))
        assertEquals(512, width(""""paperSize": "80mm""""))
        assertEquals(512, width(""""paperSize": "A4""""))
        assertEquals(320, width(""""profile": {"printWidthDots": 100}"""))
        assertEquals(576, width(""""profile": {"printWidthDots": 900}"""))
        assertEquals(400, width(""""paperSize": "58mm", "profile": {"printWidthDots": 400}"""))
    }

    @Test
    fun resolveProfileFollowsItsOrder() {
        grantBluetooth()
        val other = LanPrinterProcess()
        other.use {
            // The saved printer points at the shared LAN process, and displayName can select it by
            // name.
            resolved("savePrinter", """{"name": "Counter", "displayName": "Front desk", "transport": "lan", "address": "127.0.0.1:${lan.port}"}""")
            fun print(printerName: String, text: String = "x") = resolved("printText", """{"text": "$text", "printerName": "$printerName"}""")
            // A blank printerName uses the saved printer.
            print(" ")
            val saved = lan.nextJob()
            assertWholeJob(saved)
            RendererWebViewShadow.lastLoadedHtml = null
            // The name Android System Print goes to system print, which shows in the loaded HTML.
            print("Android System Print", "system")
            assertEquals("<html><body><pre>system</pre></body></html>", RendererWebViewShadow.lastLoadedHtml)
            // The LAN: prefix followed by host:port targets that address instead of the saved one.
            print("LAN:127.0.0.1:${other.port}")
            assertTrue(other.nextJob().isNotEmpty())
            print("BT Printer")
            assertTrue(Printers.take("bluetooth").isNotEmpty())
            print(Printers.USB_DEVICE_NAME)
            assertTrue(Printers.take("usb").isNotEmpty())
            // Each next job on the saved printer is the same "x" job, not one sent for another name.
            print("Front desk")
            assertArrayEquals(saved, lan.nextJob())
            // An unknown name also falls back to the saved printer.
            print("no such printer")
            assertArrayEquals(saved, lan.nextJob())
        }
    }

    @Test
    fun printErrorsRejectOrResolveUnsuccessful() {
        // No profile, no name and nothing saved gives a rejection.
        assertEquals("PRINTER_PROFILE_REQUIRED", call("printText", """{"text": "x"}""").second)
        assertEquals("RECEIPT_REQUIRED", call("printReceipt", "{}").second)
        assertEquals("RECEIPT_REQUIRED", call("renderReceiptPreview", "{}").second)
        // An unknown transport resolves with success false instead of rejecting.
        val unknown = resolved("printText", """{"text": "x", "profile": {"transport": "serial"}}""")
        assertFalse(unknown.getBoolean("success"))
        assertEquals("UNSUPPORTED_PRINTER_TRANSPORT", unknown.getString("error"))
        // Bluetooth permission is never granted in this test, so the print resolves with the
        // permission error.
        val bluetoothDenied = resolved("printReceipt", """{"profile": {"transport": "bluetooth", "address": "${Printers.BLUETOOTH_ADDRESS}"}, "receipt": $receipt}""")
        assertEquals("BLUETOOTH_CONNECT_PERMISSION_REQUIRED", bluetoothDenied.getString("error"))
        val port = lan.port
        // Closing the process first leaves nothing listening on the port, so the connection is
        // refused and that shows in the error.
        lan.close()
        val refused = resolved("printText", """{"text": "x", "profile": {"transport": "lan", "address": "127.0.0.1", "port": $port}}""")
        assertFalse(refused.getBoolean("success"))
        assertTrue(refused.getString("error").contains("refused", ignoreCase = true))
    }
}

/*
 * Exercises the printer plugin's HTML paths. These include rasterising a page to LAN, Bluetooth
 * and USB, bounding the measured page size, and falling back to text when rendering stalls. They
 * also cover printing through the system print path. RendererWebViewShadow's static pageSize and
 * lastLoadedHtml outlive a test, so they are reset before each app start. send and runLooper let a
 * test drive the main looper itself, for cases Host.call cannot express.
 */
package com.talrotra.pos.plugins

import android.Manifest
import android.os.Looper
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import com.getcapacitor.JSObject
import com.talrotra.pos.MainActivity
import com.talrotra.pos.example.Host
import java.time.Duration
import java.util.Collections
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
class VokePrinterHtmlTest {
    private lateinit var activity: MainActivity
    private val usb = """{"transport": "usb"}"""
    private val html = "<div class='receipt-root'><h1>Cafe</h1><p>Total 6.50</p></div>"

    @Before
    fun start() {
        RendererWebViewShadow.pageSize = null
        RendererWebViewShadow.lastLoadedHtml = null
        activity = Host.start()
    }

    private fun resolved(method: String, data: String): JSObject = Host.call(activity, "VokePrinter", method, data).first!!

    /** Starts a call and returns every answer it gives, as they come. */
    private fun send(method: String, data: String): MutableList<JSObject?> {
        val answers = Collections.synchronizedList(mutableListOf<JSObject?>())
        // Keeps every answer, not only the first, so that a second answer would show up in the
        // list.
        activity.callPluginMethod("VokePrinter", method, JSObject(data)) { result, _ -> answers.add(result) }
        return answers
    }

    /**
     * Loops until the first answer arrives or 30 s of real time pass, moving the looper clock by
     * clock on each pass. It then runs 100 more passes of 20 ms so that any late second answer or
     * write can land.
     */
    private fun runLooper(answers: List<JSObject?>, clock: Duration = Duration.ofMillis(5)) {
        val deadline = System.currentTimeMillis() + 30_000
        while (answers.isEmpty() && System.currentTimeMillis() < deadline) {
            Thread.sleep(5)
            shadowOf(Looper.getMainLooper()).idleFor(clock)
        }
        repeat(100) { Thread.sleep(2); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)) }
    }

    /** A call whose page never finishes rendering: its only answer, once the 15-second timeout has passed. */
    private fun renderTimesOut(method: String, data: String): JSObject {
        val answers = send(method, data)
        // Replacing the client leaves the page with no finish hook from the plugin. Only the
        // timeout can then answer.
        renderingWebView().webViewClient = WebViewClient()
        // Each pass moves the clock 16 s, past the 15-second timeout in a single step.
        runLooper(answers, Duration.ofSeconds(16))
        return answers.single()!!
    }

    /**
     * Returns the one WebView that is a direct child of the content view, and fails if there are
     * none or several.
     */
    private fun renderingWebView(): WebView =
        activity.findViewById<ViewGroup>(android.R.id.content)!!.let { content ->
            (0 until content.childCount).map { content.getChildAt(it) }.filterIsInstance<WebView>().single()
        }

    @Test
    fun printHtmlRastersThePageToEachTransport() {
        // Bluetooth prints need the connect permission granted up front. Each transport's first
        // band must be 64 bytes wide, which is 512 dots.
        shadowOf(activity.application).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        LanPrinterProcess().use { lan ->
            val profiles = mapOf(
                "lan" to """{"transport": "lan", "address": "127.0.0.1", "port": ${lan.port}}""",
                "bluetooth" to """{"transport": "bluetooth", "address": "${Printers.BLUETOOTH_ADDRESS}"}""",
                "usb" to usb,
            )
            for ((transport, profile) in profiles) {
                val result = resolved("printHtml", """{"html": "$html", "profile": $profile}""")
                assertTrue(transport, result.getBoolean("raster"))
                val job = if (transport == "lan") lan.nextJob() else Printers.take(transport)
                assertEquals(transport, 512 / 8, rasterBands(job).first().first)
            }
        }
    }

    @Test
    fun exactReceiptMeasurementIsHeldToItsBounds() {
        fun print(width: Int, height: Int): ByteArray {
            RendererWebViewShadow.pageSize = width to height
            val result = resolved("printText", """{"html": "$html", "forceHtmlRaster": true, "profile": $usb}""")
            assertTrue(result.getBoolean("htmlReceipt"))
            return Printers.take("usb")
        }
        // The stand-in draws a frame round the page. 20 x 20 is held to 64 x 64 and, on 512 dots, drawn
        // at twice its size: a 128-dot frame whose last row is 127, then 24 rows are kept below the ink.
        val small = print(20, 20)
        assertEquals(127 + 24, rasterBands(small).sumOf { it.second })
        // Reads the 64 bytes from offset 13 as the first raster row, as bits. Its first and last
        // set bits must span 128 dots inclusive, the doubled frame.
        val firstRow = small.copyOfRange(13, 13 + 64).joinToString("") { (it.toInt() and 0xFF).toString(2).padStart(8, '0') }
        assertEquals(128, firstRow.lastIndexOf('1') - firstRow.indexOf('1') + 1)
        // Per the expected sum, a 512 x 30000 page keeps rows up to 23999, plus the same 24 rows
        // below the ink.
        assertEquals(23999 + 24, rasterBands(print(512, 30000)).sumOf { it.second })
    }

    @Test
    fun renderTimeoutTakesTheTextFallbackOrFailsAForcedRaster() {
        // On printHtml, a timeout still prints, using text rendered to a raster, and resolves with
        // fallback and the warning set.
        val fallback = renderTimesOut("printHtml", """{"html": "$html", "profile": $usb}""")
        assertTrue(fallback.getBoolean("fallback"))
        assertEquals("HTML_RENDER_TIMEOUT", fallback.getString("warning"))
        assertTrue(rasterBands(Printers.take("usb")).isNotEmpty())

        // With preferHtmlRaster, the same timeout resolves unsuccessful with the error, and
        // nothing reaches the printer.
        val forced = renderTimesOut("printReceipt", """{"html": "$html", "preferHtmlRaster": true, "profile": $usb, "receipt": {}}""")
        assertFalse(forced.getBoolean("success"))
        assertEquals("HTML_RENDER_TIMEOUT", forced.getString("error"))
        assertTrue(Printers.take("usb").isEmpty())
    }

    @Test
    fun aPageThatFinishesTwiceResolvesOnce() {
        val answers = send("printHtml", """{"html": "$html", "profile": $usb}""")
        val webView = renderingWebView()
        // Idling first lets the page finish normally. The extra onPageFinished below then reports
        // a second finish, which must not produce a second answer.
        shadowOf(Looper.getMainLooper()).idle()
        shadowOf(webView).webViewClient.onPageFinished(webView, "about:blank")
        runLooper(answers)
        assertEquals(1, answers.size)
        assertTrue(answers.single()!!.getBoolean("success"))
    }

    @Test
    fun systemPrintForNoProfileAndTheAndroidTransport() {
        // With no profile, the call goes to system print, which loads the HTML exactly as given.
        assertTrue(resolved("printHtml", """{"html": "$html"}""").getBoolean("success"))
        assertEquals(html, RendererWebViewShadow.lastLoadedHtml)
        assertTrue(resolved("printHtml", """{"html": "<p>x</p>", "printerName": "Android System Print"}""").getBoolean("success"))
        // Missing html is a rejection, not an unsuccessful result.
        assertEquals("HTML_REQUIRED", Host.call(activity, "VokePrinter", "printHtml", "{}").second)

        // Text on the android transport is HTML-escaped and wrapped in a pre block.
        resolved("printText", """{"text": "Tea & <cake>", "profile": {"transport": "android"}}""")
        assertEquals("<html><body><pre>Tea &amp; &lt;cake&gt;</pre></body></html>", RendererWebViewShadow.lastLoadedHtml)
    }

    @Test
    fun printReceiptToTheAndroidTransportPrintsTheReceiptAsHtml() {
        val receipt = """{"businessName": "Cafe & Co", "branchName": "Downtown", "receiptHeader": "Welcome", "invoiceNumber": "INV-7",
            "createdAt": "2026-12-17T10:30:45.123+02:00", "sale": {"paymentMethod": "CARD", "totalAmount": 1507.5, "netAmount": "1,506.5",
            "items": [{"productName": "Espresso", "quantity": 3, "unitPrice": 2.5, "discount": 1}, {"name": "Cake", "quantity": 1.5, "unitPrice": 2, "total": 1500}]}}"""
        // Each line prints as quantity x unit price = line total, to two decimals. Espresso gives
        // 3 x 2.50 less discount 1 = 6.50, while Cake uses its given total of 1500. The time is
        // cut to seconds in its own offset, and the comma in "1,506.5" is dropped.
        assertTrue(resolved("printReceipt", """{"paperSize": "58mm", "profile": {"transport": "android"}, "receipt": $receipt}""").getBoolean("success"))
        val printed = RendererWebViewShadow.lastLoadedHtml!!
        assertTrue(printed.contains("<h1>Cafe &amp; Co</h1><p>Downtown</p><p>Welcome</p>"))
        assertTrue(printed.contains("body { width: 58mm;"))
        assertTrue(printed.contains("<strong>Espresso</strong><span>3 x 2.50 = 6.50</span>"))
        assertTrue(printed.contains("<strong>Cake</strong><span>1.50 x 2.00 = 1500.00</span>"))
        assertTrue(printed.contains("<strong>2026-12-17 10:30:45</strong>"))
        assertTrue(printed.contains("<strong>1507.50</strong>"))
        assertTrue(printed.contains("<strong>1506.50</strong>"))
    }

    @Test
    fun textFallbackKeepsEachLineWhole() {
        fun fallbackRows(page: String): Int {
            // The page must time out to take the text fallback. Its height is the sum of rows over
            // all bands.
            assertTrue(renderTimesOut("printHtml", """{"html": "$page", "profile": $usb}""").getBoolean("fallback"))
            return rasterBands(Printers.take("usb")).sumOf { it.second }
        }
        // Two short lines each, however many letters and blank lines: the same height on paper.
        assertEquals(fallbackRows("<p>Espresso</p><p>Bun</p>"), fallbackRows("<p>Tea  </p><br><br><br><p>  Cake</p>"))
    }
}

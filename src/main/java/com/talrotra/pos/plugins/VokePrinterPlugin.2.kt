package com.talrotra.pos.plugins

import android.Manifest
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.print.PrintAttributes
import android.print.PrintManager
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.annotation.CapacitorPlugin
import com.getcapacitor.annotation.Permission
import java.util.Locale
import kotlin.math.ceil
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
    private val androidSystemPrinterName: String

    private fun resolveProfile(printerName: String?): JSObject {
        // Order of lookup: blank, then the Android system label, then a LAN address, then listed
        // profiles by name, displayName or address. Anything unmatched uses the saved profile.
        val requested = printerName?.trim().orEmpty()
        if (requested.isBlank()) return savedProfile()
        if (requested == androidSystemPrinterName || requested == "طابعات Android المثبتة") {
            return JSObject().put("name", androidSystemPrinterName).put("displayName", "طابعات Android المثبتة").put("transport", "android").put("paperSize", "80mm")
        }
        parseLanProfile(requested)?.let { return it }
        val profiles = listPrinterProfiles()
        for (index in 0 until profiles.length()) {
            val item = profiles.getJSONObject(index)
            if (item.optString("name") == requested || item.optString("displayName") == requested || item.optString("address") == requested) {
                // Rebuilt from its JSON text, so later puts on the result do not change the listed
                // profile.
                return JSObject(item.toString())
            }
        }
        return savedProfile()
    }

    private fun parseLanProfile(value: String): JSObject? {
        val cleaned = value.removePrefix("lan://").removePrefix("LAN:").removePrefix("lan:").removePrefix("NETWORK:").removePrefix("network:").removePrefix("TCP:").removePrefix("tcp:").trim()
        // A part after the first colon is taken as the port. A missing or non-numeric port falls
        // back to 9100.
        val parts = cleaned.split(":")
        val address = parts.getOrNull(0)?.trim().orEmpty()
        val ipv4 = Regex("^(\\d{1,3}\\.){3}\\d{1,3}$").matches(address)
        val hostname = Regex("^[A-Za-z0-9.-]+\\.[A-Za-z]{2,}$").matches(address)
        // Null lets resolveProfile go on to match listed printer profiles.
        if (!ipv4 && !hostname) return null
        // name and displayName keep the caller's full string, prefix included. Only address is
        // cleaned.
        return JSObject()
            .put("name", value)
            .put("displayName", value)
            .put("transport", "lan")
            .put("address", address)
            .put("port", parts.getOrNull(1)?.toIntOrNull() ?: 9100)
            .put("paperSize", "80mm")
    }

    private fun printHtmlWithAndroidPrintManager(call: PluginCall, html: String, paperSize: String) {
        activity.runOnUiThread {
            try {
                val printManager = context.getSystemService(Context.PRINT_SERVICE) as PrintManager
                val webView = WebView(context)
                var printStarted = false
                webView.settings.defaultTextEncodingName = "utf-8"
                webView.webViewClient = object : WebViewClient() {
                    override fun onPageFinished(view: WebView, url: String?) {
                        // onPageFinished can fire more than once. The flag keeps it to one print
                        // job and one resolve per call.
                        if (printStarted) return
                        printStarted = true
                        try {
                            val adapter = view.createPrintDocumentAdapter("VokePOS-HTML-Receipt")
                            printManager.print(
                                "VokePOS Receipt",
                                adapter,
                                PrintAttributes.Builder()
                                    .setMediaSize(printAttributesFor(paperSize).mediaSize)
                                    .setMinMargins(PrintAttributes.Margins.NO_MARGINS)
                                    .build()
                            )
                            // Resolves once the job is handed to PrintManager, not when paper
                            // comes out.
                            call.resolve(JSObject().put("success", true))
                        } catch (error: Exception) {
                            call.resolve(JSObject().put("success", false).put("error", error.message ?: "ANDROID_PRINT_MANAGER_FAILED"))
                        }
                    }
                }
                webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null)
            } catch (error: Exception) {
                call.resolve(JSObject().put("success", false).put("error", error.message ?: "ANDROID_PRINT_MANAGER_FAILED"))
            }
        }
    }

    internal fun printAttributesFor(paperSize: String): PrintAttributes {
        val normalized = paperSize.lowercase(Locale.ROOT)
        val size = when {
            // MediaSize is in mils. 2280 mils is about 57.9 mm and 3150 is about 80 mm, each 11
            // inches long. "58" is tested before "80", and any other value gets A4.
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

    private fun printHtmlAsEscposRaster(
        call: PluginCall,
        html: String,
        paperSize: String,
        profile: JSObject,
        exactReceipt: Boolean = false,
        allowTextFallback: Boolean = true,
        rasterScale: Float = 1.0f
    ) {
        activity.runOnUiThread {
            val renderHandler = Handler(Looper.getMainLooper())
            try {
                // Lets draw() capture the whole document rather than only the visible part. It
                // must run before any WebView is created.
                WebView.enableSlowWholeDocumentDraw()
            } catch (_: Exception) {
            }
            val webView = WebView(context)
            var finished = false
            var timeoutRunnable: Runnable? = null
            fun cleanupWebView(webView: WebView) {
                try {
                    (webView.parent as? ViewGroup)?.removeView(webView)
                    webView.destroy()
                } catch (_: Exception) {
                }
            }

            // finish and failOrFallback share the finished flag, so only the first of page render,
            // timeout or error resolves the call. Both cancel the timeout and detach the view.
            fun finish(result: JSObject) {
                if (finished) return
                finished = true
                timeoutRunnable?.let { renderHandler.removeCallbacks(it) }
                cleanupWebView(webView)
                call.resolve(result)
            }

            fun failOrFallback(error: Exception) {
                if (finished) return
                finished = true
                timeoutRunnable?.let { renderHandler.removeCallbacks(it) }
                cleanupWebView(webView)
                if (!allowTextFallback) {
                    call.resolve(
                        JSObject()
                            .put("success", false)
                            .put("error", error.message ?: "HTML_RECEIPT_PRINT_FAILED")
                            .put("htmlReceipt", exactReceipt)
                    )
                    return
                }
                // Text fallback rendering and printing run off the UI thread. Results are posted
                // back to it.
                Thread {
                    try {
                        val text = htmlToText(html)
                        val fallback = renderDesignedTextFallbackBitmap(text, paperSize, profile)
                        try {
                            printBytes(profile, escposRasterBytes(fallback, profile))
                        } finally {
                            // The fallback bitmap is recycled even when printing throws.
                            if (!fallback.isRecycled) fallback.recycle()
                        }
                        activity.runOnUiThread {
                            call.resolve(JSObject().put("success", true).put("fallback", true).put("warning", error.message ?: "RASTER_PRINT_FALLBACK_TEXT"))
                        }
                    } catch (fallbackError: Exception) {
                        activity.runOnUiThread {
                            call.resolve(JSObject().put("success", false).put("error", fallbackError.message ?: error.message ?: "HTML_PRINT_FAILED"))
                        }
                    }
                }.start()
            }

            try {
                val targetWidth = paperWidthDots(paperSize, profile)
                webView.settings.defaultTextEncodingName = "utf-8"
                webView.settings.javaScriptEnabled = true
                webView.settings.loadWithOverviewMode = false
                webView.settings.useWideViewPort = false
                webView.setBackgroundColor(Color.WHITE)
                // A software layer lets draw() paint into a plain Canvas.
                webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null)
                // The view must be attached to lay out and draw. Shifting it a paper width plus 64
                // px left keeps it off screen.
                webView.translationX = -(targetWidth.toFloat() + 64f)
                webView.translationY = 0f
                activity.addContentView(webView, FrameLayout.LayoutParams(targetWidth, 8000))
                timeoutRunnable = Runnable { failOrFallback(IllegalStateException("HTML_RENDER_TIMEOUT")) }
                // If no render completes within 15 s, the timeout takes the fallback path.
                renderHandler.postDelayed(timeoutRunnable!!, 15000L)
                webView.webViewClient = object : WebViewClient() {
                    override fun onPageFinished(view: WebView, url: String?) {
                        if (finished) return
                        // The 800 ms wait gives the page time to lay out before it is measured.
                        renderHandler.postDelayed({
                            try {
                                if (finished) return@postDelayed
                                val widthSpec = View.MeasureSpec.makeMeasureSpec(targetWidth, View.MeasureSpec.EXACTLY)
                                val heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
                                view.measure(widthSpec, heightSpec)
                                // Adds 24 px below the content and clamps to 128..30000 px.
                                val measuredHeight = maxOf(128, minOf(view.measuredHeight + 24, 30000))
                                view.layout(0, 0, targetWidth, measuredHeight)
                                val renderWidth = if (exactReceipt) {
                                    targetWidth
                                } else {
                                    // Wider documents are captured at up to three paper widths and
                                    // scaled down later. For a 576-dot target that is 576..1728.
                                    view.measuredWidth.coerceIn(targetWidth, targetWidth * 3).takeIf { it > 0 } ?: targetWidth
                                }
                                val bitmap = renderWebViewBitmap(view, targetWidth, renderWidth, measuredHeight, rasterScale)
                                val commands = escposRasterBytes(bitmap, profile)
                                if (!bitmap.isRecycled) bitmap.recycle()
                                printBytes(profile, commands)
                                finish(JSObject().put("success", true))
                            } catch (error: Exception) {
                                failOrFallback(error)
                            }
                        }, 800L)
                    }
                }
                // An exact receipt keeps its own device-width layout. Other HTML is forced to the
                // paper width.
                val rasterHtml = if (exactReceipt) prepareReceiptHtmlForRaster(html) else prepareHtmlForRaster(html, targetWidth)
                webView.loadDataWithBaseURL(null, rasterHtml, "text/html", "UTF-8", null)
            } catch (error: Exception) {
                failOrFallback(error)
            }
        }
    }

    private fun prepareHtmlForRaster(html: String, targetWidth: Int): String {
        // The rules sit under @media screen, which the off-screen WebView renders with. Print
        // styling is left as it was.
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
        // The styles go in front of every </head> match. A fragment without one is wrapped as a
        // body.
        return if (html.contains("</head>", ignoreCase = true)) {
            html.replace(Regex("</head>", RegexOption.IGNORE_CASE), "$styles</head>")
        } else {
            "<!doctype html><html><head>$styles</head><body>$html</body></html>"
        }
    }

    private fun prepareReceiptHtmlForRaster(html: String): String {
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

    internal fun renderWebViewBitmap(
        view: WebView,
        targetWidth: Int,
        documentWidth: Int,
        documentHeight: Int,
        rasterScale: Float = 1.0f
    ): Bitmap {
        // Fits the document width to the paper, never enlarging more than 2x. For example, target
        // 576 with document 1152 gives 0.5, and document 288 gives 2.0.
        val rawScale = if (documentWidth > 0) min(2.0f, targetWidth.toFloat() / documentWidth.toFloat()) else 1f
        val safeRasterScale = rasterScale.coerceIn(0.45f, 1.0f)
        // rasterScale is held to 0.45..1, and the product is held between 0.30 and rawScale. With
        // rawScale 0.5 and rasterScale 0.45, 0.225 is raised to 0.30.
        val scale = (safeRasterScale * rawScale).coerceIn(0.30f, rawScale)
        val outputWidth = targetWidth
        // A document 2000 px tall at scale 0.5 gives 1000 + 24 = 1024 px, then clamped to
        // 64..30000.
        val scaledHeight = ceil(documentHeight * scale).toInt() + 24
        val outputHeight = maxOf(64, minOf(scaledHeight, 30000))
        // Re-measured at the full document size so draw() covers the whole page rather than the
        // earlier paper-width layout.
        view.measure(
            View.MeasureSpec.makeMeasureSpec(documentWidth, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(documentHeight, View.MeasureSpec.EXACTLY)
        )
        view.layout(0, 0, documentWidth, documentHeight)
        val bitmap = Bitmap.createBitmap(outputWidth, outputHeight, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        canvas.drawColor(Color.WHITE)
        val scaledWidth = documentWidth * scale
        // Narrower content is centred on the paper. Wider content starts at the left edge.
        val offsetX = max(0f, (outputWidth - scaledWidth) / 2f)
        canvas.translate(offsetX, 0f)
        canvas.scale(scale, scale)
        view.draw(canvas)
        return trimBottomWhitespace(bitmap)
    }

}

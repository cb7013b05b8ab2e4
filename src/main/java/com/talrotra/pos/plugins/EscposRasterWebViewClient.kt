package com.talrotra.pos.plugins

import android.os.Build
import android.os.Handler
import android.webkit.WebView
import android.webkit.WebViewClient
import com.getcapacitor.JSObject
import com.getcapacitor.PluginCall
import kotlin.jvm.internal.Ref
import kotlin.math.max
import kotlin.math.min

/**
 * Measures the loaded HTML, renders it to a bitmap and prints it as ESC/POS raster data. Every
 * path ends through the finish or fail/fallback helpers.
 */
class EscposRasterWebViewClient(
    private val finished: Ref.BooleanRef,
    private val exactReceipt: Boolean,
    private val targetWidth: Int,
    private val outer: VokePrinterPlugin,
    private val rasterScale: Float,
    private val profile: JSObject,
    private val timeoutTask: Ref.ObjectRef<Runnable?>,
    private val call: PluginCall,
    private val handler: Handler,
    private val webView: WebView,
    private val allowTextFallback: Boolean,
    private val html: String,
    private val paperSize: String,
) : WebViewClient() {

    override fun onPageFinished(view: WebView, url: String?) {
        // Once finished is set by completion, failure or the timeout, later loads and callbacks do
        // nothing.
        if (finished.element) return
        // Measurement waits after load: 1000 ms on Android 8.1 and older, 550 ms otherwise.
        view.postDelayed(
            {
                if (finished.element) return@postDelayed
                // Exact receipts measure the first receipt container with a non-zero box, else the
                // body. Otherwise the whole document is measured, never narrower than targetWidth.
                // Both report at least 64 px.
                val measureScript = if (exactReceipt) """
(function() {
  var nodes = [
    document.querySelector('.receipt-root'),
    document.querySelector('.kitchen-receipt'),
    document.querySelector('.sheet'),
    document.querySelector('.ticket'),
    document.querySelector('.box'),
    document.body
  ].filter(Boolean);
  var target = nodes.find(function(el) {
    var rect = el.getBoundingClientRect();
    return rect.width > 0 && rect.height > 0;
  }) || document.body || document.documentElement;
  var rect = target.getBoundingClientRect();
  var body = document.body || {};
  var doc = document.documentElement || {};
  return JSON.stringify({
    width: Math.ceil(Math.max(rect.width || 0, target.scrollWidth || 0, body.offsetWidth || 0, 64)),
    height: Math.ceil(Math.max(rect.height || 0, target.scrollHeight || 0, body.scrollHeight || 0, body.offsetHeight || 0, doc.scrollHeight || 0, 64))
  });
})();
                                """.trimIndent() else """
                                (function() {
                                  var body = document.body || {};
                                  var doc = document.documentElement || {};
                                  return JSON.stringify({
                                    width: Math.ceil(Math.max(body.scrollWidth || 0, body.offsetWidth || 0, doc.scrollWidth || 0, doc.offsetWidth || 0, $targetWidth)),
                                    height: Math.ceil(Math.max(body.scrollHeight || 0, body.offsetHeight || 0, doc.scrollHeight || 0, doc.offsetHeight || 0, 64))
                                  });
                                })();
                            """.trimIndent()
                view.evaluateJavascript(measureScript) { raw ->
                    if (finished.element) return@evaluateJavascript
                    try {
                        // The script result arrives as a quoted, escaped JSON string.
                        val clean = raw?.trim('"')?.replace("\\\"", "\"") ?: "{}"
                        val metrics = JSObject(clean)
                        val geometryWidth = if (exactReceipt) {
                            // Exact width is clamped to 64..4096, so a measured 5000 becomes 4096.
                            metrics.optInt("width", targetWidth).coerceIn(64, 4096)
                        } else {
                            max(1, metrics.optInt("width", targetWidth))
                        }
                        // Height is clamped to 64..24000, so 30000 becomes 24000 and 20 becomes
                        // 64.
                        val capturedHeight = max(64, min(metrics.optInt("height", view.contentHeight), 24000))
                        val bitmap = outer.renderWebViewBitmap(
                            webView = view,
                            layoutWidth = targetWidth,
                            captureWidth = geometryWidth,
                            captureHeight = capturedHeight,
                            scale = rasterScale,
                        )
                        // Rendering stays on this callback thread. Encoding and printing run on a
                        // worker, and results are posted back to the UI thread.
                        Thread {
                            try {
                                val data = outer.escposRasterBytes(bitmap, profile)
                                outer.printBytes(profile, data)
                                outer.activity.runOnUiThread {
                                    val result = JSObject()
                                        .put("success", true)
                                        .put("raster", true)
                                        .put("htmlReceipt", exactReceipt)
                                    printHtmlAsEscposRasterFinish(finished, timeoutTask, call, handler, webView, result)
                                }
                            } catch (error: Exception) {
                                outer.activity.runOnUiThread {
                                    printHtmlAsEscposRasterFailOrFallback(finished, timeoutTask, allowTextFallback, call, exactReceipt, handler, webView, outer, html, paperSize, profile, error)
                                }
                            } finally {
                                // Runs after success or failure. Nothing touches the bitmap once
                                // the worker ends.
                                bitmap.recycle()
                            }
                        }.start()
                    } catch (error: Exception) {
                        // Parse and render errors take the same fail-or-fallback path as print
                        // errors.
                        printHtmlAsEscposRasterFailOrFallback(finished, timeoutTask, allowTextFallback, call, exactReceipt, handler, webView, outer, html, paperSize, profile, error)
                    }
                }
            },
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.O_MR1) 1000L else 550L,
        )
    }
}

/*
 * Prints an HTML page that has been loaded into an off-screen WebView by measuring it, drawing it
 * to a bitmap and sending the bytes from escposRasterBytes to the printer. The client waits after
 * the page finishes, runs a measuring script, and renders on the UI thread. Conversion and
 * printing then run on a worker thread, which posts the result back to the UI thread. A shared
 * finished flag lets only the first of the success, failure or timeout paths tear down the WebView
 * and resolve the call. The failure path can instead print a text-only bitmap built from the same
 * HTML.
 */
package com.talrotra.pos.plugins

import android.os.Build
import android.os.Handler
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import com.getcapacitor.JSObject
import com.getcapacitor.PluginCall
import kotlin.jvm.internal.Ref
import kotlin.math.max
import kotlin.math.min

/**
 * finished and timeoutTask are shared with the code that posted the timeout runnable on handler,
 * so every path checks and sets the same flag and cancels the same runnable.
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
        // Once any path has set the flag, later page-finished events do nothing.
        if (finished.element) return
        // Waits 1000 ms on API 27 and below, and 550 ms on newer versions, before measuring.
        view.postDelayed(
            {
                // The timeout may have fired during the delay, so the flag is checked again.
                if (finished.element) return@postDelayed
                // In exact mode the script measures the first listed container with a non-zero
                // box, or the body if none has one, and never reports less than 64. Otherwise the
                // width never drops below targetWidth and the height never drops below 64.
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
                // The callback runs on the UI thread, so the bitmap below is drawn there.
                view.evaluateJavascript(measureScript) { raw ->
                    if (finished.element) return@evaluateJavascript
                    try {
                        // The script result arrives as a quoted, escaped JSON string.
                        val clean = raw?.trim('"')?.replace("\\\"", "\"") ?: "{}"
                        // A null result becomes "{}", so both sizes fall back to their defaults.
                        // Malformed text throws and is caught below.
                        val metrics = JSObject(clean)
                        // An exact width is clamped to 64..4096, so 5000 becomes 4096 and 10
                        // becomes 64. A non-exact width is only kept at 1 or more.
                        val geometryWidth = if (exactReceipt) {
                            metrics.optInt("width", targetWidth).coerceIn(64, 4096)
                        } else {
                            max(1, metrics.optInt("width", targetWidth))
                        }
                        // The height is clamped to 64..24000, so 30000 becomes 24000. A missing
                        // value uses view.contentHeight.
                        val capturedHeight = max(64, min(metrics.optInt("height", view.contentHeight), 24000))
                        val bitmap = outer.renderWebViewBitmap(
                            view = view,
                            targetWidth = targetWidth,
                            documentWidth = geometryWidth,
                            documentHeight = capturedHeight,
                            rasterScale = rasterScale,
                        )
                        // Byte conversion and printing run off the UI thread because printBytes
                        // may block.
                        Thread {
                            try {
                                val data = outer.escposRasterBytes(bitmap, profile)
                                outer.printBytes(profile, data)
                                // The helpers touch the WebView and the handler, so they are
                                // called back on the UI thread.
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
                                // The bitmap is freed whether printing succeeded or failed. Only
                                // the bytes are needed after escposRasterBytes returns.
                                bitmap.recycle()
                            }
                        }.start()
                    } catch (error: Exception) {
                        // Parse and render errors that happen before the worker starts take the
                        // same failure path, directly on the UI thread.
                        printHtmlAsEscposRasterFailOrFallback(finished, timeoutTask, allowTextFallback, call, exactReceipt, handler, webView, outer, html, paperSize, profile, error)
                    }
                }
            },
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.O_MR1) 1000L else 550L,
        )
    }
}

/**
 * The WebView is detached from its parent before it is destroyed. Errors are swallowed so that
 * teardown never stops the call from resolving.
 */
private fun cleanupWebView(webView: WebView) {
    try {
        (webView.parent as? ViewGroup)?.removeView(webView)
        webView.destroy()
    } catch (_: Exception) {
    }
}

/**
 * The first caller wins: it sets the flag, removes the pending timeout from the handler, tears
 * down the WebView and then resolves the call with result.
 */
internal fun printHtmlAsEscposRasterFinish(
    finished: Ref.BooleanRef,
    timeoutRunnable: Ref.ObjectRef<Runnable?>,
    call: PluginCall,
    renderHandler: Handler,
    webView: WebView,
    result: JSObject,
) {
    if (finished.element) return
    finished.element = true
    timeoutRunnable.element?.let { renderHandler.removeCallbacks(it) }
    cleanupWebView(webView)
    call.resolve(result)
}

/**
 * This path shares the finish guard. Without the text fallback, the call is resolved with success
 * false rather than rejected.
 */
internal fun printHtmlAsEscposRasterFailOrFallback(
    finished: Ref.BooleanRef,
    timeoutRunnable: Ref.ObjectRef<Runnable?>,
    allowTextFallback: Boolean,
    call: PluginCall,
    exactReceipt: Boolean,
    renderHandler: Handler,
    webView: WebView,
    outer: VokePrinterPlugin,
    html: String,
    paperSize: String,
    profile: JSObject,
    error: Exception,
) {
    if (finished.element) return
    finished.element = true
    timeoutRunnable.element?.let { renderHandler.removeCallbacks(it) }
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
    // The fallback extracts plain text, renders it with renderDesignedTextFallbackBitmap and
    // prints it, all on a worker thread.
    Thread {
        try {
            val text = outer.htmlToText(html)
            val fallback = outer.renderDesignedTextFallbackBitmap(text, paperSize, profile)
            try {
                outer.printBytes(profile, outer.escposRasterBytes(fallback, profile))
            } finally {
                // The fallback bitmap is freed even if conversion or printing throws.
                if (!fallback.isRecycled) fallback.recycle()
            }
            outer.activity.runOnUiThread {
                // Success is reported with fallback true, and the raster error is passed on as the
                // warning.
                call.resolve(JSObject().put("success", true).put("fallback", true).put("warning", error.message ?: "RASTER_PRINT_FALLBACK_TEXT"))
            }
        } catch (fallbackError: Exception) {
            outer.activity.runOnUiThread {
                // The message is taken from the fallback error first, then from the original
                // error, then a fixed code.
                call.resolve(JSObject().put("success", false).put("error", fallbackError.message ?: error.message ?: "HTML_PRINT_FAILED"))
            }
        }
    }.start()
}

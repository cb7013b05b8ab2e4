// Stand-in for the WebView engine, a renderer that Robolectric does not have: there a WebView
// loads no page, runs no script and gives no print adapter. Under this shadow a load finishes
// (onPageStarted, then onPageFinished, on the UI thread), a script is answered with the page's
// size as a JSON string, and createPrintDocumentAdapter returns an adapter that lays out one page
// and writes nothing. HTML is not rendered: the page is drawn as a black frame round its measured
// size, so a raster of it shows the size that the page was given.
package standin

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.CancellationSignal
import android.os.ParcelFileDescriptor
import android.print.PageRange
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintDocumentInfo
import android.webkit.ValueCallback
import android.webkit.WebView
import org.json.JSONObject
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowWebView

@Implements(WebView::class)
class RendererWebViewShadow : ShadowWebView() {
    companion object {
        /** The page size (width to height) that a script reports; null: the view's width and 64. */
        @JvmStatic
        var pageSize: Pair<Int, Int>? = null

        /** The HTML of the last page loaded into any WebView. */
        @JvmStatic
        var lastLoadedHtml: String? = null
    }

    @RealObject
    private lateinit var webView: WebView

    @Implementation
    override fun loadDataWithBaseURL(baseUrl: String?, data: String?, mimeType: String?, encoding: String?, historyUrl: String?) {
        super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl)
        lastLoadedHtml = data
        val url = baseUrl ?: "about:blank"
        Handler(Looper.getMainLooper()).post {
            webViewClient?.onPageStarted(webView, url, null)
            webViewClient?.onPageFinished(webView, url)
        }
    }

    @Implementation
    override fun evaluateJavascript(script: String?, callback: ValueCallback<String>?) {
        super.evaluateJavascript(script, callback)
        val (width, height) = pageSize ?: ((webView.layoutParams?.width ?: webView.width) to 64)
        val answer = JSONObject().put("width", width).put("height", height).toString()
        Handler(Looper.getMainLooper()).post { callback?.onReceiveValue(JSONObject.quote(answer)) }
    }

    @Implementation
    protected fun onDraw(canvas: Canvas) {
        val paint = Paint().apply { color = Color.BLACK; style = Paint.Style.STROKE; strokeWidth = 4f }
        canvas.drawRect(2f, 2f, webView.measuredWidth - 2f, webView.measuredHeight - 2f, paint)
    }

    @Implementation
    fun createPrintDocumentAdapter(documentName: String): PrintDocumentAdapter = object : PrintDocumentAdapter() {
        override fun onLayout(
            oldAttributes: PrintAttributes?,
            newAttributes: PrintAttributes?,
            cancellationSignal: CancellationSignal?,
            callback: LayoutResultCallback,
            extras: Bundle?,
        ) {
            callback.onLayoutFinished(PrintDocumentInfo.Builder(documentName).setPageCount(1).build(), true)
        }

        override fun onWrite(
            pages: Array<out PageRange>?,
            destination: ParcelFileDescriptor?,
            cancellationSignal: CancellationSignal?,
            callback: WriteResultCallback,
        ) {
            callback.onWriteFinished(arrayOf(PageRange.ALL_PAGES))
        }
    }
}

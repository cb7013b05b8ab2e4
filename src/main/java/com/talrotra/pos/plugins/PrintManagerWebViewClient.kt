/*
 * Sends a loaded WebView page to the Android print framework. On the first page-finished event it
 * creates a print adapter and starts a job named with the current time, using the attributes for
 * paperSize.
 */
package com.talrotra.pos.plugins

import android.print.PrintManager
import android.webkit.WebView
import android.webkit.WebViewClient
import com.getcapacitor.JSObject
import com.getcapacitor.PluginCall
import kotlin.jvm.internal.Ref

class PrintManagerWebViewClient(
    private val resolved: Ref.BooleanRef,
    private val printManager: PrintManager,
    private val outer: VokePrinterPlugin,
    private val paperSize: String,
    private val call: PluginCall,
) : WebViewClient() {

    override fun onPageFinished(view: WebView, url: String?) {
        // The flag stops a second print job if the page fires finished again.
        if (resolved.element) return
        resolved.element = true
        val jobName = "SampleShop Receipt ${System.currentTimeMillis()}"
        val adapter = view.createPrintDocumentAdapter(jobName)
        printManager.print(jobName, adapter, outer.printAttributesFor(paperSize))
        // The call resolves as soon as the job is handed to PrintManager, before anything is
        // printed.
        call.resolve(JSObject().put("success", true).put("fallback", true))
    }
}

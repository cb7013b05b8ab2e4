// The start: does the web layer's part. It launches MainActivity under Robolectric and sends the
// calls listed in a JSON file (-Dcalls=FILE, each entry {"plugin", "method", "data"}) through the
// bridge in order, printing one line per call: plugin.method, then the resolved JSON or the
// rejection. What the Bluetooth and USB printers receive is appended to target/printers/.
// Run: mvn -B -q test -Dtest=HostExample -Dcalls=example/calls.json
package com.talrotra.pos.example

import android.content.pm.PackageManager
import android.os.Looper
import com.getcapacitor.BridgeActivity
import com.getcapacitor.JSObject
import com.talrotra.pos.MainActivity
import java.io.File
import java.time.Duration
import java.util.concurrent.atomic.AtomicReference
import org.json.JSONArray
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import standin.Printers

@RunWith(RobolectricTestRunner::class)
class HostExample {
    @Test
    fun run() {
        val calls = JSONArray(File(System.getProperty("calls") ?: "example/calls.json").readText())
        val activity = Host.start()
        for (index in 0 until calls.length()) {
            val entry = calls.getJSONObject(index)
            val name = entry.getString("plugin") + "." + entry.getString("method")
            val (result, error) = Host.call(activity, entry.getString("plugin"), entry.getString("method"), entry.optJSONObject("data")?.toString() ?: "{}")
            println(name + " " + (result?.toString() ?: "rejected: $error"))
            for (transport in listOf("bluetooth", "usb")) {
                val bytes = Printers.take(transport)
                if (bytes.isNotEmpty()) File("target/printers").apply { mkdirs() }.resolve("$transport.bin").appendBytes(bytes)
            }
        }
    }
}

object Host {
    /** Starts the app on a device with a paired Bluetooth printer and a USB printer plugged in. */
    fun start(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get().also { Printers.install(it) }

    /**
     * Sends one call and waits for its answer, running the main looper (with its clock kept in step
     * with real time) so that work posted to the UI thread runs. A permission prompt is answered
     * with Allow, as a user would.
     */
    fun call(activity: BridgeActivity, plugin: String, method: String, data: String, timeoutMs: Long = 60_000): Pair<JSObject?, String?> {
        val outcome = AtomicReference<Pair<JSObject?, String?>>()
        activity.callPluginMethod(plugin, method, JSObject(data)) { result, error -> outcome.compareAndSet(null, result to error) }
        val deadline = System.currentTimeMillis() + timeoutMs
        while (outcome.get() == null) {
            check(System.currentTimeMillis() < deadline) { "$plugin.$method did not answer" }
            answerPermissionPrompt(activity)
            Thread.sleep(5)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5))
        }
        return outcome.get()
    }

    private var answeredPrompt: Any? = null

    private fun answerPermissionPrompt(activity: BridgeActivity) {
        val request = shadowOf(activity).lastRequestedPermission ?: return
        if (request === answeredPrompt) return
        answeredPrompt = request
        val permissions = request.requestedPermissions
        shadowOf(activity.application).grantPermissions(*permissions)
        activity.onRequestPermissionsResult(request.requestCode, permissions, IntArray(permissions.size) { PackageManager.PERMISSION_GRANTED })
    }
}

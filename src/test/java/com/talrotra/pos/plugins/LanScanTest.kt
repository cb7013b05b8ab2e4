/*
 * Checks the printer plugin's LAN scan through the bridge. A 200 ms scan must find exactly one
 * printer on port 9100, at another address in the local IP's subnet. With both lan links taken
 * down, the scan must resolve with LOCAL_IP_NOT_FOUND and no items.
 */
package com.talrotra.pos.plugins

import com.talrotra.pos.example.Host
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Runs in the test JVM's own network namespace (stubs/netns/bin/java), where a printer listens on port 9100. */
@RunWith(RobolectricTestRunner::class)
class LanScanTest {
    private fun scan() = Host.call(Host.start(), "VokePrinter", "scanLanPrinters", """{"timeoutMs": 200}""").first!!

    /**
     * Runs the ip tool for lan0 and lan1 and waits for each process to finish; their exit codes
     * are not checked.
     */
    private fun links(state: String) {
        for (link in listOf("lan0", "lan1")) ProcessBuilder("ip", "link", "set", link, state).start().waitFor()
    }

    @Test
    fun scanLanPrintersFindsThePrinterOnTheLocalNetwork() {
        val result = scan()
        val localIp = result.getString("localIp")
        val printer = result.getJSONArray("items").getJSONObject(0)
        assertEquals(1, result.getJSONArray("items").length())
        assertNotEquals(localIp, printer.getString("address"))
        assertTrue(printer.getString("address").startsWith(localIp.substringBeforeLast(".") + "."))
        assertEquals(9100, printer.getInt("port"))
        assertEquals("lan", printer.getString("transport"))
    }

    @Test
    fun scanWithOnlyLoopbackFindsNoLocalAddress() {
        links("down")
        try {
            val result = scan()
            assertEquals("LOCAL_IP_NOT_FOUND", result.getString("error"))
            assertEquals(0, result.getJSONArray("items").length())
        } finally {
            // Runs in finally so that a failed assertion still brings the links back up for the
            // other tests.
            links("up")
        }
    }
}

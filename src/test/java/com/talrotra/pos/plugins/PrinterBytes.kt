package com.talrotra.pos.plugins

import java.io.Closeable
import java.io.File
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

/** The LAN printer stand-in (stubs/lan-printer) run as its own process on a free port of 127.0.0.1. */
class LanPrinterProcess : Closeable {
    private val file = File.createTempFile("lan-printer", ".bin")
    private val process = ProcessBuilder(
        System.getProperty("java.home") + "/bin/java", "stubs/lan-printer/LanPrinter.java", file.path, "0",
    ).redirectErrorStream(true).start()
    private val output = process.inputStream.bufferedReader()
    val port = output.readLine().substringAfterLast(":").toInt()
    private val received = LinkedBlockingQueue<Int>()
    private var read = 0

    init {
        thread(isDaemon = true) { output.lineSequence().forEach { received.add(it.split(" ")[1].toInt()) } }
    }

    /** The bytes of the next connection, once it has closed; fails if none closes within 5 seconds. */
    fun nextJob(): ByteArray {
        val size = received.poll(5, TimeUnit.SECONDS) ?: throw AssertionError("no job reached the LAN printer on port $port")
        return file.readBytes().copyOfRange(read, read + size).also { read += size }
    }

    override fun close() {
        process.destroy()
        process.waitFor()
        file.delete()
    }
}

/** The GS v 0 bands of an ESC/POS job: bytes per row of each band and the rows it holds. */
fun rasterBands(bytes: ByteArray): List<Pair<Int, Int>> {
    fun at(index: Int) = bytes[index].toInt() and 0xFF
    val bands = mutableListOf<Pair<Int, Int>>()
    var index = 0
    while (index + 8 <= bytes.size) {
        if (at(index) == 0x1D && at(index + 1) == 0x76 && at(index + 2) == 0x30) {
            val widthBytes = at(index + 4) + 256 * at(index + 5)
            val rows = at(index + 6) + 256 * at(index + 7)
            bands.add(widthBytes to rows)
            index += 8 + widthBytes * rows
        } else {
            index++
        }
    }
    return bands
}

// Stand-ins for receipt printers, which are devices: a bonded Bluetooth printer and a USB printer,
// on Robolectric's shadows of the Bluetooth adapter, device and socket and of the USB manager and
// connection. What each printer receives is kept in memory per transport ("bluetooth", "usb").
// A Bluetooth printer takes a new connection for every job, and a USB printer takes every byte
// that bulkTransfer sends.
package standin

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket
import android.content.Context
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.hardware.usb.IUsbSerialReader
import java.io.ByteArrayOutputStream
import java.io.OutputStream
import java.util.UUID
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.shadows.ShadowBluetoothSocket
import org.robolectric.shadows.ShadowUsbDeviceConnection

object Printers {
    const val BLUETOOTH_ADDRESS = "00:11:22:33:44:55"
    const val USB_DEVICE_NAME = "/dev/bus/usb/001/002"
    private val received = mutableMapOf<String, ByteArrayOutputStream>()

    /** Pairs a Bluetooth printer and plugs in a USB printer with one bulk OUT endpoint, both with nothing received. */
    fun install(context: Context) {
        synchronized(received) { received.clear() }
        val adapter = BluetoothAdapter.getDefaultAdapter()
        val printer = adapter.getRemoteDevice(BLUETOOTH_ADDRESS)
        shadowOf(printer).setName("BT Printer")
        shadowOf(adapter).setBondedDevices(setOf(printer))

        val endpoint = UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)
        val usbInterface = UsbInterface(0, 0, "printer", UsbConstants.USB_CLASS_PRINTER, 1, 2)
        usbInterface.setEndpoints(arrayOf(endpoint))
        val configuration = UsbConfiguration(1, "printer", 0, 50)
        configuration.setInterfaces(arrayOf(usbInterface))
        val device = UsbDevice.Builder(
            USB_DEVICE_NAME, 0x0416, 0x5011, 0, 0, 0, "POS", "USB Receipt Printer", "1.0",
            arrayOf(configuration), "SN1", false, false, false, false, false,
        ).build(object : IUsbSerialReader.Stub() {
            override fun getSerial(packageName: String?) = "SN1"
        })
        shadowOf(context.getSystemService(UsbManager::class.java)).addOrUpdateUsbDevice(device, true)
    }

    /** What the printer of that transport has received since the last take. */
    fun take(transport: String): ByteArray = synchronized(received) { received.remove(transport)?.toByteArray() ?: ByteArray(0) }

    internal fun write(transport: String, bytes: ByteArray, offset: Int, length: Int) = synchronized(received) {
        received.getOrPut(transport) { ByteArrayOutputStream() }.write(bytes, offset, length)
    }
}

@Implements(BluetoothDevice::class)
class BluetoothPrinterDeviceShadow : ShadowBluetoothDevice() {
    @Implementation
    override fun createRfcommSocketToServiceRecord(uuid: UUID): BluetoothSocket = Shadow.newInstanceOf(BluetoothSocket::class.java)
}

@Implements(BluetoothSocket::class)
class BluetoothPrinterSocketShadow : ShadowBluetoothSocket() {
    @Implementation
    override fun getOutputStream(): OutputStream = object : OutputStream() {
        override fun write(b: Int) = write(byteArrayOf(b.toByte()), 0, 1)

        override fun write(b: ByteArray, off: Int, len: Int) = Printers.write("bluetooth", b, off, len)
    }
}

@Implements(UsbDeviceConnection::class)
class UsbPrinterConnectionShadow : ShadowUsbDeviceConnection() {
    @Implementation
    override fun bulkTransfer(endpoint: UsbEndpoint, buffer: ByteArray, offset: Int, length: Int, timeout: Int): Int {
        Printers.write("usb", buffer, offset, length)
        return length
    }
}

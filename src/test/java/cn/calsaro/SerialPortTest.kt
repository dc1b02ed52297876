/*
 * Integration tests run SerialPort over a socat pseudo-terminal pair. Each test opens the port on
 * target/dev and acts as the device through target/host. Setup waits for socat to create both
 * links, and teardown kills socat and waits for it to exit. Bytes passed to onData build up in
 * mReceived. The assertions read it after a fixed sleep rather than waiting for a signal.
 */
package cn.calsaro

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// The test is the device, on target/host of a socat pair; the port opens target/dev.
@RunWith(RobolectricTestRunner::class)
class SerialPortTest : SerialPort.DataCallback {
    private lateinit var mSocat: Process
    private val mReceived = StringBuffer()

    @Before
    fun startPair() {
        mSocat = ProcessBuilder("socat", "pty,raw,echo=0,link=target/dev", "pty,raw,echo=0,link=target/host").start()
        // socat creates the links asynchronously, so opening before they exist would fail.
        while (!File("target/dev").exists() || !File("target/host").exists()) Thread.sleep(10)
    }

    @After
    fun stopPair() {
        mSocat.destroy()
        mSocat.waitFor()
    }

    private fun open(path: String = "target/dev", speed: Int = 9600) = SerialPort(path, speed, SerialPort.DataBits.CS8,
        SerialPort.StopBits.B2, SerialPort.Parity.None, SerialPort.FlowControl.Software, true, true, this)

    override fun onData(data: ByteArray) = data.forEach { mReceived.append(it.toInt().toChar()) }

    /**
     * Reads only what is already buffered after one second. If nothing arrived, available() is
     * zero, reading into the empty buffer returns zero, and the result is an empty string.
     */
    private fun FileInputStream.readFor(): String {
        Thread.sleep(1000)
        val buffer = ByteArray(available())
        return String(buffer, 0, read(buffer))
    }

    @Test
    fun configuresLine() {
        open(speed = 115200)
        val stty = ProcessBuilder("stty", "-F", "target/dev", "-a").start().inputStream.reader().readText()
        // cstopb comes from StopBits.B2, and ixon with ixoff comes from Software flow control. The
        // split on spaces, newlines and semicolons isolates stty's tokens.
        assertTrue(stty, stty.split(' ', '\n', ';').containsAll(listOf("115200", "cstopb", "-crtscts", "ixon", "ixoff")))
    }

    @Test
    fun receives() {
        open()
        FileOutputStream("target/host").write("hello".toByteArray())
        Thread.sleep(1000)
        assertEquals("hello", "$mReceived")
    }

    @Test
    fun sendsInOrder() {
        val port = open()
        for (c in "0123456789abcdefghij") port.write(byteArrayOf(c.code.toByte()))
        assertEquals("0123456789abcdefghij", FileInputStream("target/host").readFor())
    }

    @Test
    fun nothingPassesAfterClose() {
        val host = FileInputStream("target/host")
        val port = open()
        port.close()
        Thread.sleep(100)
        port.write("x".toByteArray())
        FileOutputStream("target/host").write("y".toByteArray())
        assertEquals("", host.readFor())
        assertEquals("", "$mReceived")
    }

    @Test
    fun closesWhenUnplugged() {
        Thread.setDefaultUncaughtExceptionHandler { _, e -> mReceived.append(e) }
        val port = open()
        // This removes the pty from under the open port. The test expects no uncaught exception
        // from any thread, and none is recorded in mReceived.
        stopPair()
        port.write("x".toByteArray())
        Thread.sleep(100)
        assertEquals("", "$mReceived")
    }

    @Test
    fun reportsByte14() {
        open("target/none/dev")
        open(File.createTempFile("plain", "").path)
        open(speed = 12345)
        // Each failed open counts once: a missing directory, a plain file and an unsupported speed
        // of 12345. Each is expected to deliver one byte 14 to the callback, giving three in
        // total.
        assertEquals("\u000e\u000e\u000e", "$mReceived")
    }
}

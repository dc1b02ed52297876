/*
 * Manual check: opens the port at 9600 baud with eight data bits, one stop bit and no parity or
 * flow control, then prints each chunk as signed decimal bytes, so 0xC8 shows as -56.
 */
package cn.calsaro

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// Sends -Dtext to -Dport and prints the bytes that arrive
@RunWith(RobolectricTestRunner::class)
class Example {
    @Test
    fun run() {
        val port = SerialPort(System.getProperty("port"), 9600, SerialPort.DataBits.CS8, SerialPort.StopBits.B1,
            SerialPort.Parity.None, SerialPort.FlowControl.None, true, true, object : SerialPort.DataCallback {
                override fun onData(data: ByteArray) = println(data.joinToString(" "))
            })
        port.write(System.getProperty("text").toByteArray())
        // Only data that arrives during these two seconds is printed before the port closes.
        Thread.sleep(2000)
        port.close()
    }
}

/*
 * Opens a serial device path, passes its settings to a native routine, and runs one background
 * thread that forwards incoming bytes to a callback and drains queued writes. Callers queue data
 * with write. The thread sends queued entries in key order, then flushes and removes them. close
 * only drops the shared queue; the thread notices this on its next loop pass and then releases the
 * streams and descriptor.
 */
package cn.calsaro

import android.os.ParcelFileDescriptor
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.util.UUID
import java.util.concurrent.ConcurrentSkipListMap
import java.util.concurrent.atomic.AtomicLong
import kotlin.concurrent.thread

class SerialPort(
    path: String,
    speed: Int,
    dataBits: DataBits,
    stopBits: StopBits,
    parity: Parity,
    flowControl: FlowControl,
    rts: Boolean,
    dtr: Boolean,
    callback: DataCallback?,
) {
    /**
     * Keys have zero high bits and the counter as low bits, so the skip-list sorts them by call
     * order (first write key 1, second key 2). After close the map is null, so data is silently
     * dropped.
     */
    fun write(data: ByteArray) {
        mByteArrayMap?.set(UUID(0, mWriteCount.incrementAndGet()), data)
    }

    // Pending writes, drained by the I/O thread; null once the port is closed
    @Volatile
    private var mByteArrayMap: ConcurrentSkipListMap<UUID, ByteArray>? = ConcurrentSkipListMap()
    private val mWriteCount = AtomicLong()
    fun close() {
        // Only clears the reference. Shutdown happens on the I/O thread once its current read
        // returns.
        mByteArrayMap = null
    }

    interface DataCallback {
        fun onData(data: ByteArray)
    }

    enum class DataBits {
        CS5,
        CS6,
        CS7,
        CS8,
    }

    enum class StopBits {
        B1,
        B2,
    }

    enum class Parity {
        None,
        Odd,
        Even,
        Mark,
        Space,
    }

    enum class FlowControl {
        None,
        Hardware,
        Software,
        Custom,
    }

    init {
        System.loadLibrary("comm1")
        try {
            val opened = ParcelFileDescriptor.open(File(path), ParcelFileDescriptor.MODE_READ_WRITE)
            // detachFd moves ownership of the descriptor out of opened, so closing opened does not
            // close it.
            val fd = opened.detachFd()
            try {
                opened.close()
            } catch (_: Throwable) {
            }
            // A descriptor of -1 reaches the throw below, which the outer catch turns into the
            // error byte.
            fd.takeIf { -1 != it }?.let {
                // Enum ordinals are passed as raw ints, so reordering enum constants changes what
                // the native side receives.
                applyConfig(
                    it,
                    speed,
                    dataBits.ordinal,
                    stopBits.ordinal,
                    parity.ordinal,
                    flowControl.ordinal,
                    if (rts) 1 else 0,
                    if (dtr) 1 else 0
                )
                val pfd = ParcelFileDescriptor.adoptFd(it)
                val fileDescriptor = pfd.fileDescriptor
                thread {
                    // The map is captured once here. The loop checks the field to detect close,
                    // but drains this local copy.
                    mByteArrayMap?.let { byteArrayMap ->
                        val ous = FileOutputStream(fileDescriptor)
                        val ins = FileInputStream(fileDescriptor)
                        val buffer = ByteArray(256)
                        while (true) {
                            mByteArrayMap ?: break
                            // A read failure closes the port and yields -1, which sleeps 5 ms; the
                            // next pass then exits. Queued writes go out only after each read
                            // returns.
                            when (val length = try { ins.read(buffer) } catch (_: Throwable) { close(); -1 }) {
                                -1 -> Thread.sleep(5)
                                else -> callback?.onData(buffer.copyOf(length))
                            }
                            when (byteArrayMap.isEmpty()) {
                                true -> continue
                                else -> {
                                    // Ascending key order sends buffers in the order write was
                                    // called. A failed write closes the port, but the remaining
                                    // entries are still attempted and removed.
                                    val iterator = byteArrayMap.entries.iterator()
                                    while (iterator.hasNext()) {
                                        iterator.next().value.let { byteArray ->
                                            try { ous.write(byteArray) } catch (_: Throwable) { close() }
                                            iterator.remove()
                                        }
                                    }
                                    ous.flush()
                                }
                            }
                        }
                        // Discards writes still queued at close, then releases both streams and
                        // the adopted descriptor.
                        byteArrayMap.clear()
                        try {
                            ins.close()
                        } catch (_: Throwable) {
                        }
                        try {
                            ous.close()
                        } catch (_: Throwable) {
                        }
                        try {
                            pfd.close()
                        } catch (_: Throwable) {
                        }
                    }
                }
            } ?: throw Throwable()
        } catch (e: Throwable) {
            // A single byte 14 reports that the port could not be opened or configured
            callback?.onData(byteArrayOf(14))
        }
    }

    private external fun applyConfig(
        fd: Int,
        speed: Int,
        dataBits: Int,
        stopBits: Int,
        parity: Int,
        flowControl: Int,
        rts: Int,
        dtr: Int,
    )
}

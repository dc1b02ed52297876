// Stand-in: Robolectric 4.18.1 lacks ParcelFileDescriptor.detachFd; this hands out the descriptor
// and keeps the file from closing it.
package cn.calsaro

import android.os.ParcelFileDescriptor
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowParcelFileDescriptor

@Implements(ParcelFileDescriptor::class)
class ShadowDetachFd : ShadowParcelFileDescriptor() {
    @Implementation
    protected fun detachFd(): Int {
        // Unlike Android's detachFd, no already-closed check here, so repeat calls aren't
        // rejected.
        val fd = getFd()
        val descriptor = fileDescriptor
        val type = descriptor.javaClass
        type.getDeclaredMethod("unregisterCleanup").apply { isAccessible = true }.invoke(descriptor)
        type.getDeclaredField("fd").apply { isAccessible = true }.setInt(descriptor, -1)
        return fd
    }
}

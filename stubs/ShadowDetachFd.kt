// Stand-in for the host's gap: Robolectric 4.18.1 lacks ParcelFileDescriptor.detachFd. This hands out
// the descriptor of the file Robolectric opened and keeps that file from closing it.
package cn.calsaro

import android.os.ParcelFileDescriptor
import java.io.FileDescriptor
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowParcelFileDescriptor

@Implements(ParcelFileDescriptor::class)
class ShadowDetachFd : ShadowParcelFileDescriptor() {
    @Implementation
    protected fun detachFd(): Int {
        val fd = getFd()
        val descriptor = getFileDescriptor()
        val type = FileDescriptor::class.java
        type.getDeclaredMethod("unregisterCleanup").apply { isAccessible = true }.invoke(descriptor)
        type.getDeclaredField("fd").apply { isAccessible = true }.setInt(descriptor, -1)
        return fd
    }
}

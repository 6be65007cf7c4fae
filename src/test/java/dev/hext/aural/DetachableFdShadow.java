package dev.hext.aural;

import android.os.ParcelFileDescriptor;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowParcelFileDescriptor;

/**
 * Robolectric's descriptors wrap a RandomAccessFile; detachFd hands out its real file descriptor
 * number, which the caller then owns, as on a device.
 */
@Implements(ParcelFileDescriptor.class)
public class DetachableFdShadow extends ShadowParcelFileDescriptor {
    /** Detached descriptors stay reachable, so that nothing closes them behind their owner. */
    private static final List<Object> detached = new ArrayList<>();

    @Implementation
    protected int detachFd() {
        detached.add(this);
        return getFd();
    }
}

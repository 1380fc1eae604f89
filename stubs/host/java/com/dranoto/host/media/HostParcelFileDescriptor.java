/*
 * Host stand-in, for running the app under Robolectric: android.os.ParcelFileDescriptor.detachFd, a shadow
 * extending Robolectric's ShadowParcelFileDescriptor (whose descriptors are files opened in the JVM, and whose
 * detachFd reaches Android's own code, which calls a FileDescriptor method the JVM lacks). It hands out the raw
 * descriptor number as on a device; from then on the descriptor belongs to the caller: closing the
 * ParcelFileDescriptor leaves it open, and it stays open for the rest of the run (Java cannot close a raw number;
 * on Linux it can be reached as /proc/self/fd/NUMBER). Needs the JVM option --add-opens java.base/java.io=ALL-UNNAMED,
 * as Robolectric's own descriptor code does.
 */
package com.dranoto.host.media;

import android.os.ParcelFileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowParcelFileDescriptor;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

@Implements(ParcelFileDescriptor.class)
public class HostParcelFileDescriptor extends ShadowParcelFileDescriptor {

    /** The open files of detached descriptors, kept from being closed when collected. */
    private static final List<RandomAccessFile> DETACHED = new ArrayList<>();

    private boolean detached;

    @Implementation
    protected int detachFd() {
        int fd = getFd();
        synchronized (DETACHED) {
            DETACHED.add((RandomAccessFile) field(this, "file"));
        }
        detached = true;
        // a descriptor that wraps another (as the content resolver hands them out) detaches that one too
        Object wrapped = field(field(this, "realObject"), "mWrapped");
        if (wrapped != null) {
            ((HostParcelFileDescriptor) Shadow.extract(wrapped)).detached = true;
        }
        return fd;
    }

    private static Object field(Object object, String name) {
        try {
            Class<?> type = object instanceof ShadowParcelFileDescriptor ? ShadowParcelFileDescriptor.class
                    : ParcelFileDescriptor.class;
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(object);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    @Implementation
    protected void close() throws IOException {
        if (!detached) {
            super.close();
        }
    }
}

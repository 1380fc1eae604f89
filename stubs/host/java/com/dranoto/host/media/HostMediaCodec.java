/*
 * Host stand-in, for running the app under Robolectric: android.media.MediaCodec, a shadow extending Robolectric's
 * ShadowMediaCodec (which passes each queued input buffer through to an output buffer with the same time and
 * flags). What it adds is the output surface: a decoder configured with a Surface made from a SurfaceTexture
 * reports each buffer released with render=true to that SurfaceTexture's OnFrameAvailableListener, as the
 * device's decoder does once the frame reaches the texture. Nothing is decoded or drawn. HostMedia.install
 * registers the decoders (CODECS) with input buffers big enough for real samples; each output buffer holds one
 * byte per frame (the frame itself would go to the surface).
 */
package com.dranoto.host.media;

import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.media.MediaCrypto;
import android.view.Surface;

import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.util.ReflectionHelpers;

import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;

@Implements(MediaCodec.class)
public class HostMediaCodec extends ShadowMediaCodec {

    /** The MIME types that get decoders with room for real samples. */
    static final String[] CODECS = {"video/avc", "video/hevc", "video/mp4v-es", "video/3gpp", "audio/mp4a-latm"};

    /** Input buffer size of those decoders: larger than any sample of the test media. */
    static final int INPUT_BUFFER_SIZE = 2 * 1024 * 1024;

    static void registerDecoders() {
        for (String mime : CODECS) {
            // Output buffers are 16 bytes, enough for the one byte per frame that process writes;
            // a device's decoder sizes its output buffers for whole decoded frames.
            ShadowMediaCodec.addDecoder(mime, new CodecConfig(INPUT_BUFFER_SIZE, 16, HostMediaCodec::process));
        }
    }

    /** A frame for every non-empty input; nothing for the empty end-of-stream buffer. */
    private static void process(ByteBuffer in, ByteBuffer out) {
        if (in.hasRemaining()) {
            in.position(in.limit());
            out.put((byte) 0);
        }
    }

    private Surface surface;

    @Override
    @Implementation(minSdk = 27)
    protected void native_configure(String[] keys, Object[] values, Surface surface, MediaCrypto crypto,
                                    @ClassName("android.os.IHwBinder") Object descramblerBinder, int flags) {
        this.surface = surface;
        super.native_configure(keys, values, surface, crypto, descramblerBinder, flags);
    }

    @Override
    @Implementation
    protected void releaseOutputBuffer(int index, boolean render) {
        super.releaseOutputBuffer(index, render);
        if (render) {
            frameAvailable();
        }
    }

    @Override
    @Implementation
    protected void releaseOutputBuffer(int index, long renderTimestampNs) {
        super.releaseOutputBuffer(index, renderTimestampNs);
        frameAvailable();
    }

    /** Does for the surface's SurfaceTexture what its native part does when a frame arrives. */
    private void frameAvailable() {
        if (surface == null) {
            return;
        }
        // found through HostSurfaceTexture: the Surface's shadow differs between the graphics modes
        WeakReference<SurfaceTexture> texture = HostSurfaceTexture.of(surface);
        if (texture != null) {
            ReflectionHelpers.callStaticMethod(SurfaceTexture.class, "postEventFromNative",
                    ReflectionHelpers.ClassParameter.from(WeakReference.class, texture));
        }
    }
}

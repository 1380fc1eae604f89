/*
 * Host stand-in, for running the app under Robolectric: android.graphics.SurfaceTexture, a shadow extending
 * Robolectric's ShadowSurfaceTexture (which adds nothing). It keeps each texture made, by its name, so that the
 * SurfaceTexture of a Surface made from one can be found in both graphics modes: the Surface takes the texture's
 * name (Surface.mName) in both, while only the legacy mode's ShadowSurface keeps the texture itself
 * (ShadowNativeSurface does not). HostMediaCodec reaches a decoder's output texture through it.
 */
package com.dranoto.host.media;

import android.graphics.SurfaceTexture;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSurfaceTexture;
import org.robolectric.util.ReflectionHelpers;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

@Implements(SurfaceTexture.class)
public class HostSurfaceTexture extends ShadowSurfaceTexture {

    /** The textures made, by name, as the weak references that their native part posts events with. */
    private static final Map<String, WeakReference<SurfaceTexture>> BY_NAME = new ConcurrentHashMap<>();

    @RealObject
    private SurfaceTexture texture;

    /**
     * Ignores every argument but weakSelf and builds no native buffer queue, unlike Android's
     * nativeInit.
     */
    @Implementation
    protected void nativeInit(boolean isDetached, int texName, boolean singleBufferMode,
                              WeakReference<SurfaceTexture> weakSelf) {
        BY_NAME.put(texture.toString(), weakSelf);
    }

    /** The SurfaceTexture that surface was made from (as a weak reference), or null. */
    static WeakReference<SurfaceTexture> of(Surface surface) {
        String name = ReflectionHelpers.getField(surface, "mName");
        return name == null ? null : BY_NAME.get(name);
    }
}

/*
 * Host stand-in, for running the app under Robolectric: the window surface of android.view.SurfaceView, a shadow
 * extending Robolectric's ShadowSurfaceView (whose holder has no Surface and no frame, and never reports the
 * surface as created). As on a device, the holder gives a valid Surface (an ImageReader's, valid in both graphics
 * modes: one made from a SurfaceTexture is not valid under NATIVE) with the view's size as its frame, and once
 * the view is attached to a window its callbacks get surfaceCreated and
 * surfaceChanged (posted, as the device does after the first layout). EGL window surfaces made on it are
 * Robolectric's; nothing is shown. It extends ShadowSurfaceView through ShadowVideoView (whose methods only concern
 * VideoView) so that the VideoView stand-in HostVideoView can extend it: Robolectric needs the shadow of a
 * subclass to extend the shadow of its superclass.
 */
package com.dranoto.host.media;

import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.media.ImageReader;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowVideoView;

import java.util.ArrayList;

@Implements(SurfaceView.class)
public class HostSurfaceView extends ShadowVideoView {

    @RealObject
    private SurfaceView view;

    private final Holder holder = new Holder();

    @Override
    @Implementation
    protected SurfaceHolder getHolder() {
        return holder;
    }

    @Override
    public FakeSurfaceHolder getFakeSurfaceHolder() {
        return holder;
    }

    @Override
    @Implementation
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // No surfaceDestroyed follows detaching, unlike Android; the Surface is kept and reused
        // when the view is attached again.
        view.post(() -> {
            if (holder.surface != null) {
                return;
            }
            Rect frame = holder.getSurfaceFrame();
            holder.reader = ImageReader.newInstance(frame.width(), frame.height(), PixelFormat.RGBA_8888, 2);
            holder.surface = holder.reader.getSurface();
            for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
                callback.surfaceCreated(holder);
                callback.surfaceChanged(holder, PixelFormat.RGBA_8888, frame.width(), frame.height());
            }
        });
    }

    /** The holder of the view's surface: the Surface while the view is in a window, framed by the view's size. */
    private class Holder extends FakeSurfaceHolder {
        private volatile Surface surface;
        private ImageReader reader;

        @Override
        public Surface getSurface() {
            return surface;
        }

        @Override
        public Rect getSurfaceFrame() {
            return new Rect(0, 0, Math.max(1, view.getWidth()), Math.max(1, view.getHeight()));
        }

        /**
         * Always false, unlike Android, whose holder reports true while the surfaceCreated
         * callbacks run.
         */
        @Override
        public boolean isCreating() {
            return false;
        }
    }
}

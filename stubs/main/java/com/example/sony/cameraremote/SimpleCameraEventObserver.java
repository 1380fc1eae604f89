/*
 * A small replacement for the camera remote-API client, written for this project: watches the
 * camera's status and storage id.
 *
 * Once started it polls getEvent (see SimpleRemoteApi) every half second on its own thread and
 * reports each value to the listener on the main thread, only when it differs from the value
 * reported before (a new listener or activate() reports the current values again).
 */
package com.example.sony.cameraremote;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;

public class SimpleCameraEventObserver {
    private static final String TAG = SimpleCameraEventObserver.class.getName();

    private static final long POLL_INTERVAL_MS = 500;

    /**
     * Camera events, called on the main thread.
     */
    public interface ChangeListener {
        void onCameraStatusChanged(String status);

        void onStorageIdChanged(String storageId);
    }

    /**
     * A listener whose events do nothing unless overridden.
     */
    public abstract static class ChangeListenerTmpl implements ChangeListener {
        @Override
        public void onCameraStatusChanged(String status) {
        }

        @Override
        public void onStorageIdChanged(String storageId) {
        }
    }

    private final Handler handler;
    private final SimpleRemoteApi remoteApi;

    private volatile ChangeListener listener;
    private volatile boolean active = false;
    private volatile String lastStatus;
    private volatile String lastStorageId;
    private Thread pollThread;

    public SimpleCameraEventObserver(Context context, SimpleRemoteApi remoteApi) {
        this.handler = new Handler(context.getMainLooper());
        this.remoteApi = remoteApi;
    }

    public void setEventChangeListener(ChangeListener listener) {
        this.listener = listener;
        lastStatus = null;
        lastStorageId = null;
    }

    /**
     * Makes the observer ready to start; the next poll reports the current values.
     */
    public void activate() {
        active = true;
        lastStatus = null;
        lastStorageId = null;
    }

    /**
     * Starts polling; does nothing unless activated or when already polling.
     */
    public synchronized boolean start() {
        if (!active) {
            return false;
        }
        if (pollThread != null) {
            return true;
        }
        pollThread = new Thread(new Runnable() {
            @Override
            public void run() {
                poll(Thread.currentThread());
            }
        }, "camera.event.observer");
        pollThread.start();
        return true;
    }

    /**
     * Stops polling. May be called from any thread, also from a listener.
     */
    public synchronized void stop() {
        Thread thread = pollThread;
        pollThread = null;
        if (thread != null && thread != Thread.currentThread()) {
            thread.interrupt();
        }
    }

    /**
     * Stops polling and drops the listener; events still queued are not delivered.
     */
    public void release() {
        stop();
        active = false;
        listener = null;
    }

    private synchronized boolean isPolling(Thread thread) {
        return pollThread == thread;
    }

    private void poll(Thread self) {
        while (isPolling(self)) {
            try {
                // This stub sleeps POLL_INTERVAL_MS between plain getEvent calls. The camera
                // remote-API client instead asks getEvent to long-poll, so its calls wait at the
                // camera until a value changes.
                JSONObject reply = remoteApi.getEvent();
                if (!SimpleRemoteApi.isErrorReply(reply)) {
                    JSONObject state = reply.getJSONArray("result").getJSONObject(0);
                    String status = state.has("cameraStatus") ? state.getString("cameraStatus") : null;
                    String storageId = state.has("storageId") ? state.getString("storageId") : null;
                    if (status != null && !status.equals(lastStatus)) {
                        lastStatus = status;
                        deliverStatus(status);
                    }
                    if (storageId != null && !storageId.equals(lastStorageId)) {
                        lastStorageId = storageId;
                        deliverStorageId(storageId);
                    }
                }
            } catch (IOException | JSONException e) {
                Log.w(TAG, "::poll: " + e.getMessage());
            }
            try {
                Thread.sleep(POLL_INTERVAL_MS);
            } catch (InterruptedException e) {
                break;
            }
        }
    }

    private void deliverStatus(final String status) {
        final ChangeListener target = listener;
        if (target == null) {
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener == target) {
                    target.onCameraStatusChanged(status);
                }
            }
        });
    }

    private void deliverStorageId(final String storageId) {
        final ChangeListener target = listener;
        if (target == null) {
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener == target) {
                    target.onStorageIdChanged(storageId);
                }
            }
        });
    }
}

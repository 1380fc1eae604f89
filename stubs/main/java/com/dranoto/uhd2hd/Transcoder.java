/*
 * Stand-in for the UHD-to-HD video transcoder, which cannot be had. It does not re-encode: a
 * "transcode" copies the input file to the output file the caller names, reporting progress on the
 * way, so the code around it runs. prepare() only checks that it is given the sample clip.
 * Callbacks come on a thread of the transcoder.
 */
package com.dranoto.uhd2hd;

import android.content.res.AssetFileDescriptor;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Transcoder {
    private static final String TAG = Transcoder.class.getName();

    private static final EncoderMode[] SUPPORTED_MODES = {EncoderMode.NORMAL_1080P, EncoderMode.NORMAL_720P};

    private ITranscoderListener listener;
    private volatile boolean prepared = false;
    private volatile boolean running = false;
    private volatile boolean stopped = false;

    public Transcoder() {
    }

    /**
     * Reports transcoderReady on the transcoder's thread: true when a sample was given.
     * The sample's descriptor is closed.
     */
    public void prepare(final ITranscoderListener listener, final AssetFileDescriptor sample) {
        this.listener = listener;
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The stand-in does not use the sample; it only has to be there.
                boolean ready = sample != null;
                if (sample != null) {
                    try {
                        sample.close();
                    } catch (Exception e) {
                        Log.w(TAG, "::prepare: " + e.getMessage());
                    }
                }
                prepared = ready;
                listener.transcoderReady(ready);
            }
        }, "transcoder.prepare").start();
    }

    /**
     * The modes transcode() accepts; none before a successful prepare().
     */
    public EncoderMode[] getSupportedModes() {
        return prepared ? SUPPORTED_MODES.clone() : new EncoderMode[0];
    }

    /**
     * Starts writing out from in on the transcoder's thread and returns at once.
     *
     * @return false when it cannot start (not prepared, already running, a mode not supported);
     * then no callback follows
     */
    public synchronized boolean transcode(final String in, final String out, final EncoderMode mode) {
        if (!prepared || running || listener == null || !isSupported(mode)) {
            return false;
        }
        running = true;
        stopped = false;
        final ITranscoderListener target = listener;
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The mode is only checked, never passed on, so the output is the input's bytes at
                // the input's size rather than the 1920x1080 or 1280x720 the mode names.
                ETranscoderErrors error = copy(in, out, target);
                running = false;
                if (error == null) {
                    target.transcodingSucess();
                } else {
                    new File(out).delete();
                    target.transcodingFailed(error);
                }
            }
        }, "transcoder.transcode").start();
        return true;
    }

    /**
     * Ends a running transcode (it then reports STOPPED); may be called from the callbacks.
     */
    public void stop() {
        if (running) {
            stopped = true;
        }
    }

    private static boolean isSupported(EncoderMode mode) {
        for (EncoderMode supported : SUPPORTED_MODES) {
            if (supported == mode) {
                return true;
            }
        }
        return false;
    }

    /**
     * @return null on success, else the error
     */
    private ETranscoderErrors copy(String in, String out, ITranscoderListener target) {
        File input = new File(in);
        long length = input.length();
        long done = 0;
        int lastPercent = -1;
        try (InputStream input0 = new FileInputStream(input);
             OutputStream output = new FileOutputStream(out)) {
            byte[] buffer = new byte[64 * 1024];
            int n;
            while ((n = input0.read(buffer)) > 0) {
                if (stopped) {
                    return ETranscoderErrors.STOPPED;
                }
                output.write(buffer, 0, n);
                done += n;
                int percent = length > 0 ? (int) (done * 100 / length) : 100;
                if (percent != lastPercent) {
                    lastPercent = percent;
                    target.transcoderProgressUpdated(percent);
                }
            }
            if (lastPercent != 100) {
                target.transcoderProgressUpdated(100);
            }
            return null;
        } catch (IOException | RuntimeException e) {
            Log.w(TAG, "::copy: " + e.getMessage());
            return ETranscoderErrors.IO_ERROR;
        }
    }
}

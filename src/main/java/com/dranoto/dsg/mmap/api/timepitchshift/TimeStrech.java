package com.dranoto.dsg.mmap.api.timepitchshift;

import java.nio.ByteBuffer;

/**
 * Variation on RubberBandStretcher that does the necessary buffering to allow you to push the number of
 * sample frames you want and pull out what you need.
 */
@SuppressWarnings("FieldCanBeLocal")
public class TimeStrech {
    /**
     * Different stretcher behaviour options
     */
    private static final int DefaultOptions = 0x00000000;

    ///< Not Real Time
    private static final int OptionProcessOffline = 0x00000000;
    /**
     * Only OptionProcessRealTime and OptionWindowLong are actually passed to native code; the
     * other option constants are unused here.
     */
    private static final int OptionProcessRealTime = 0x00000001;

    ///< Default rate
    private static final int OptionStretchElastic = 0x00000000;

    ///< At cost of CPU
    private static final int OptionStretchPrecise = 0x00000010;
    private static final int OptionTransientsMixed = 0x00000100;

    ///< Preserves, as much a possible, transients
    private static final int OptionTransientsCrisp = 0x00000000;
    private static final int OptionTransientsSmooth = 0x00000200;

    private static final int OptionDetectorCompound = 0x00000000;

    ///< For drums, plucked strings and sharp clicks
    private static final int OptionDetectorPercussive = 0x00000400;
    private static final int OptionDetectorSoft = 0x00000800;

    private static final int OptionPhaseLaminar = 0x00000000;
    private static final int OptionPhaseIndependent = 0x00002000;

    /**
     * Process times and thread counts separately for each channel.
     * This generally produces better results, in terms of preserving
     * separation in the output, than processing all channels together
     * using one thread.  However it may cause a noticeable wobble in the
     * stereo image.
     */
    private static final int OptionChannelsApart = 0x00000000;

    /**
     * Process times and thread counts for all channels together.  This
     * generally produces better quality for low time ratios with timbrally
     * simple material.
     */
    private static final int OptionChannelsTogether = 0x10000000;
    private static final int OptionFormantShifted = 0x00000000;

    /**
     * keep spectral envelope constant for pitchshift
     */
    private static final int OptionFormantPreserved = 0x01000000;
    private static final int OptionPitchHighSpeed = 0x00000000;
    private static final int OptionPitchHighQuality = 0x02000000;
    private static final int OptionPitchHighConsistency = 0x04000000;

    private static final int OptionSmoothingOff = 0x00000000;
    private static final int OptionSmoothingOn = 0x00800000;

    private static final int OptionWindowStandard = 0x00000000;

    ///< ~10ms at 44100Hz
    private static final int OptionWindowShort = 0x00100000;

    ///< ~100ms at 44100Hz
    private static final int OptionWindowLong = 0x00200000;
    private static final int OptionThreadingAuto = 0x00000000;

    ///< Everything in one thread, unless offline
    private static final int OptionThreadingNever = 0x00010000;
    private static final int OptionThreadingAlways = 0x00020000;

    // Recommended options for percussive audio
    static private final int PercussiveOptions =
            OptionWindowShort
                    | OptionPhaseIndependent;

    static {
        System.loadLibrary("mmap_jni");
    }

    public int init(TimeStrechInitParams initParams) {
        // Options are fixed to real-time processing with a long window; the option fields of the
        // init params are not consulted.
        return nativeInit(initParams.sampleRate, initParams.channels, OptionProcessRealTime | OptionWindowLong,
                initParams.sampleDuration, initParams.timeshiftratio, initParams.pitchshiftratio);
    }


    public int putData(ByteBuffer buffer, boolean flush) {
        // The flush flag crosses JNI as an int, 1 for true and 0 for false.
        return nativePutData(buffer, flush ? 1 : 0);
    }

    /**
     * Returns stereo frames
     * Get and process each frame
     */
    public ByteBuffer getData() {
        // Returns a buffer owned by native code; whether it may be null when no output is ready is
        // decided there.
        return nativeGetData();
    }

    public int uninit() {
        return nativeUninit();
    }

    native private int nativeInit(int audioSampleRate, int numChannels,
                                  int options,
                                  int msPerChannel,
                                  double timeShiftRatio, double pitchShiftRatio);

    native private int nativeUninit();

    native private int nativePutData(ByteBuffer inDataBuffer, int flushData);

    native private ByteBuffer nativeGetData();

}

package com.dranoto.dsg.mmap.api.videoeditor.pregen;

import com.dranoto.dsg.mmapcodec.CodecFrameParams;
import com.dranoto.dsg.mmapcodec.CodecInitParams;

/**
 * Serves preview frames generated ahead of time from a cache folder. Nothing starts a
 * pre-generation, so no frame is ever served and decoding always runs.
 */
public class PreGeneratorEngine {

    /**
     * Eagerly built single instance; the private constructor keeps any other from existing.
     */
    private static final PreGeneratorEngine ENGINE = new PreGeneratorEngine();

    private volatile String videoCacheFolder;

    private PreGeneratorEngine() {
    }

    public static PreGeneratorEngine getEngine() {
        return ENGINE;
    }

    /** True only while pre-generated frames exist. */
    public boolean isSupport() {
        // Always false, so callers take the decoding path.
        return false;
    }

    /** True if the frame at inTimeStampUs of this source was pre-generated. */
    public boolean usePreGeneratored(long inTimeStampUs, CodecInitParams codecInitParams) {
        return false;
    }

    /** Fills frameParams with the pre-generated frame; unchanged when there is none. */
    public CodecFrameParams getCodecFrameParams(CodecFrameParams frameParams, CodecInitParams codecInitParams) {
        // Returns the very object it was given, so callers may keep using their own reference.
        return frameParams;
    }

    /** Stops a running pre-generation; none runs. */
    public void cancelCurrentProcess() {
    }

    public void setVideoCacheFolder(String videoCacheFolder) {
        this.videoCacheFolder = videoCacheFolder;
    }
}

package com.dranoto.dsg.mmapcodec;

/**
 * Status and type codes shared by the codecs and the native engine.
 */
public interface CodecConstants {

    enum EMvCodecStatus {
        MV_CS_OK,
        MV_CS_FAIL,
        MV_CS_EXCEPTION,
        MV_CS_BUSY,
        MV_CS_EOF
    }

    /**
     * NONE decodes on from the current position; PREVIOUS and NEXT reposition to that sync frame.
     */
    enum EMvCodecSeekMode {
        MV_CSM_NONE,
        MV_CSM_PREVIOUS,
        MV_CSM_NEXT
    }

    enum EMvMediaCodecType {
        MV_MEDIA_CODEC_H264("video/avc"),
        MV_MEDIA_CODEC_MPEG("video/mp4v-es");

        private final String mimeType;

        EMvMediaCodecType(String mimeType) {
            this.mimeType = mimeType;
        }

        public String getMimeType() {
            return mimeType;
        }
    }

    enum EMvBufferDataType {
        MV_BDT_QCOMNV12,
        MV_BDT_CFGHDR,
        MV_BDT_H264
    }

    enum EMvMediaType {
        MV_MEDIA_TYPE_VIDEO
    }

    /**
     * Which codec implementation a native reader or saver should pick; passed on as getCode().
     */
    enum EMvCodecSelections {
        MV_CODEC_SELECTION_DEFAULT;

        public int getCode() {
            return ordinal();
        }
    }
}

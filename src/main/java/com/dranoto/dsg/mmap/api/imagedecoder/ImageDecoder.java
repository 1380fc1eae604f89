/*
 * Forwards image decoding to native code using the shared codec parameter types. initCodec passes
 * init and frame parameters, getNextFrame passes a frame-parameter object per call, and closeCodec
 * ends decoding. Each of the three drops its native status code.
 */
package com.dranoto.dsg.mmap.api.imagedecoder;

import com.dranoto.dsg.mmapcodec.CodecFrameParams;
import com.dranoto.dsg.mmapcodec.CodecInitParams;

public class ImageDecoder {
	private static final String TAG = ImageDecoder.class.getCanonicalName();

	static {
		System.loadLibrary("mmap_jni");
	}

	public void initCodec(CodecInitParams initParam, CodecFrameParams frameParam) {
		nativeInitCodec(initParam, frameParam);
	}

	public void closeCodec() {
		nativeCloseCodec();
	}

	public void getNextFrame(CodecFrameParams frameParam) {
		nativeGetNextFrame(frameParam);
	}
	
	private native int nativeInitCodec(CodecInitParams initParam,
			CodecFrameParams frameParam);

	private native int nativeCloseCodec();

	private native int nativeGetNextFrame(CodecFrameParams frameParam);
}

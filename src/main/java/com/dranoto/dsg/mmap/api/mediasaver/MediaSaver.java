/*
 * Writes an output media file through native calls. Init passes the output path with audio and
 * video parameters, and its second form also passes a codec selection code and type. addAudioFrame
 * and addVideoFrame pass ByteBuffers with times. setFrameType, finishSaving and obtainState act on
 * or report the writer, and Close ends it. No Java fields are kept, so any writer state is native.
 */
package com.dranoto.dsg.mmap.api.mediasaver;

import com.dranoto.dsg.mmapcodec.CodecConstants;

import java.nio.ByteBuffer;

public class MediaSaver {

	private static final String TAG = MediaSaver.class.getCanonicalName();

	static {
		System.loadLibrary("mmap_jni");
	}

	public void Init(String strOutputPath, AudioParams audioParams,
			VideoParams videoParams) {
		nativeInit(strOutputPath, audioParams, videoParams);
	}

	public int Init(String strOutputPath, AudioParams audioParams,
			VideoParams videoParams, CodecConstants.EMvCodecSelections eMvCodecSelections,
			int nCodecType) {
		// Only this Init form returns the native status. getCode() on a null selection throws
		// NullPointerException before native code runs.
		return nativeInitO(strOutputPath, audioParams, videoParams,
				eMvCodecSelections.getCode(), nCodecType);
	}

	public void Close() {
		nativeClose();
	}

	public void addAudioFrame(ByteBuffer inputData, int inputLen, int inputTime) {
		// Audio passes its byte count as a separate argument next to the buffer, while
		// addVideoFrame passes only the buffer and time.
		nativeAddAudioFrame(inputData, inputLen,
				inputTime);
	}

	public void addVideoFrame(ByteBuffer inputData, int inputTime) {
		nativeAddVideoFrame(inputData, inputTime);
	}

	public void setFrameType(int frameType) {
		nativeSetFrameType(frameType);
	}

	public void finishSaving(int lValue) {
		nativeFinishSaving(lValue);
	}

	public PauseState obtainState() {
		// A fresh PauseState is allocated on each call and handed to native code, and that same
		// object is returned.
		PauseState state = new PauseState();
		nativeObtainState(state);
		return state;
	}

	public void restoreState(PauseState state) {
	}

	private native int nativeInit(String strOutputPath,
			AudioParams audioParams, VideoParams videoParams);

	private native int nativeInitO(String strOutputPath,
			AudioParams audioParams, VideoParams videoParams, int lValue,
			int nCodecType);

	private native int nativeClose();

	private native int nativeAddAudioFrame(ByteBuffer inputData, int inputLen,
			int inputTime);

	private native int nativeAddVideoFrame(ByteBuffer inputData, int inputTime);

	private native int nativeSetFrameType(int frameType);

	private native int nativeFinishSaving(int lValue);

	private native int nativeObtainState(PauseState state);

	private native int nativeRestoreState(PauseState state);

}

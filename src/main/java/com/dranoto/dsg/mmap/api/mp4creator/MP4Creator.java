/*
 * Writes MP4 output through native calls, with the same methods as MediaSaver but only one Init
 * form and no codec selection. Init takes the output path and audio and video parameters. Frames
 * are added as ByteBuffers with times, setFrameType and finishSaving pass ints, and Close ends the
 * writer. No method here returns a native status code.
 */
package com.dranoto.dsg.mmap.api.mp4creator;

import java.nio.ByteBuffer;

public class MP4Creator {

	private static final String TAG = "MP4Creator";

	static {
		// This load runs once, when the class is first initialized. If mmap_jni cannot be loaded,
		// UnsatisfiedLinkError is thrown at that point and the class is unusable.
		System.loadLibrary("mmap_jni");
	}

	public void Init(String strOutputPath, AudioParams audioParams,
			VideoParams videoParams) {
		nativeInit(strOutputPath, audioParams, videoParams);
	}

	public void Close() {
		nativeClose();
	}

	public void addAudioFrame(ByteBuffer inputData, int inputLen, int inputTime) {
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
		PauseState state = new PauseState();
		nativeObtainState(state);
		return state;
	}

	public void restoreState(PauseState state) {
	}

	private native int nativeInit(String strOutputPath,
			AudioParams audioParams, VideoParams videoParams);

	private native int nativeClose();

	private native int nativeAddAudioFrame(ByteBuffer inputData, int inputLen,
			int inputTime);

	private native int nativeAddVideoFrame(ByteBuffer inputData, int inputTime);

	private native int nativeSetFrameType(int frameType);

	private native int nativeFinishSaving(int lValue);

	private native int nativeObtainState(PauseState state);

	private native int nativeRestoreState(PauseState state);

}

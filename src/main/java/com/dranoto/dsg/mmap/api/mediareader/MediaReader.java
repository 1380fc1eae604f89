/*
 * Reads a media file through native calls. The Java object has no fields, so any reader state is
 * native. init opens a path with a StreamInfo, and its second form also passes a codec selection
 * code and type. getStreamInfo takes its own path plus an nIsAudio int. Frame, sync-table, seek
 * and sync-frame stepping methods then work through parameter objects, and Close ends the reader.
 */
package com.dranoto.dsg.mmap.api.mediareader;

import com.dranoto.dsg.mmapcodec.CodecConstants;

public class MediaReader {

	private static final String TAG = MediaReader.class.getCanonicalName();

	static {
		System.loadLibrary("mmap_jni");
	}

	public int getStreamInfo(String strVideoFilePath,
			StreamInfo streamInfo, int nIsAudio) {
		return nativeGetStreamInfo(strVideoFilePath, streamInfo, nIsAudio);
	}

	public int init(String strVideoFilePath, StreamInfo aStreamInfo) {
		return nativeInit(strVideoFilePath, aStreamInfo);
	}

	public int init(String strVideoFilePath,
			StreamInfo aStreamInfo, CodecConstants.EMvCodecSelections eMvCodecSelections,
			int nCodecType) {
		// getCode() runs before the native call, so a null selection throws NullPointerException
		// in Java.
		return nativeInitO(strVideoFilePath, aStreamInfo,
				eMvCodecSelections.getCode(), nCodecType);
	}

	public int Close() {
		return nativeClose();
	}

	public boolean is3DStream() {
		int nResult = nativeIs3DStream();
		// Any nonzero native result counts as true, so both 1 and -1 report a 3D stream.
		return (nResult != 0) ? true : false;
	}

	public int getVideoFrame(MediaReaderGetVideoFrameParams getVideoFrameParams) {
		return nativeGetVideoFrame(getVideoFrameParams);
	}

	public int getAudioFrame(MediaReaderGetAudioFrameParams getAudioFrameParams) {
		return nativeGetAudioFrame(getAudioFrameParams);
	}

	public int[] getVideoSyncTable() {
		return nativeGetVideoSyncTable();
	}

	public int seekToTime(int nTime) {
		// The time travels in and out through a params object. The result is the time field after
		// the native call: a seek to 5000 returns 5000 unless native code rewrote it.
		MediaReaderSeekToParams seekToParam = new MediaReaderSeekToParams();
		seekToParam.time = nTime;
		nativeSeekToTime(seekToParam);
		return seekToParam.time;
	}

	public void goToNextSyncFrame() {
		nativeGoToNextSyncFrame();
	};

	public void goToPrevSyncFrame() {
		nativeGoToPrevSyncFrame();
	};

	private native int nativeClose();

	private native int nativeGetStreamInfo(String strVideoFilePath,
			StreamInfo aStreamInfo, int nIsAudio);

	private native int nativeInit(String strVideoFilePath,
			StreamInfo aStreamInfo);

	private native int nativeInitO(String strVideoFilePath,
			StreamInfo aStreamInfo, int lValue, int nCodecType);

	private native int nativeIs3DStream();

	private native int nativeGetVideoFrame(
			MediaReaderGetVideoFrameParams getVideoFrameParams);

	private native int nativeGetAudioFrame(
			MediaReaderGetAudioFrameParams getAudioFrameParams);

	private native int[] nativeGetVideoSyncTable();

	private native int nativeSeekToTime(MediaReaderSeekToParams seekToParam);

	private native int nativeGoToNextSyncFrame();

	private native int nativeGoToPrevSyncFrame();

}

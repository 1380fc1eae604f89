/*
 * Drives a native defish job over a video file. init passes the input path, the output location
 * and the defish and time-interval parameters; getFrame hands over a parameter object; save runs
 * with a progress listener; cancel and unInit end the work. Only getFrame returns the native
 * status.
 */
package com.dranoto.dsg.mmap.api.defish;

public class Defish {
	private static final String TAG = Defish.class.getCanonicalName();

	static {
		System.loadLibrary("mmap_jni");
	}

	public void init(String strVideoPath, String strOutputFileFolder,
			final DefishParams defishParams,
			final TimeIntervalParams timeIntervalParams) {
		// init is void and drops nativeInit's int result, so callers cannot tell from here whether
		// setup worked.
		nativeInit(strVideoPath, strOutputFileFolder,
				defishParams, timeIntervalParams);
	}

	public void unInit() {
		nativeUnInit();
	}

	public int getFrame(DefishGetFrameParams defishGetFrameParams) {
		return nativeGetFrame(defishGetFrameParams);
	}

	public void save(OnProgressUpdateListener onProgressUpdateListener) {
		nativeSave(onProgressUpdateListener);
	}

	public void cancel() {
		nativeCancel();
	}

	private native int nativeInit(String strVideoPath,
			String strOutputFileFolderPathIncludeName,
			final DefishParams defishParams,
			final TimeIntervalParams timeIntervalParams);

	private native int nativeGetFrame(DefishGetFrameParams defishGetFrameParams);

	private native int nativeUnInit();

	private native int nativeSave(
			OnProgressUpdateListener onProgressUpdateListener);
	
	private native int nativeCancel();

}

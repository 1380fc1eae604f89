/*
 * Static wrappers that pass source and destination frame descriptors to the native mmap_jni
 * library, either to convert one frame into the other's format or to ask for a frame's size. The
 * class holds no state of its own.
 */
package com.dranoto.dsg.mmap.api.colorconverter;

public class ColorConverter {
	private static final String TAG = ColorConverter.class.getCanonicalName();

	static {
		System.loadLibrary("mmap_jni");
	}

	public static void convert(
			final ColorConverterFrameParam srcFrameParam,
			final ColorConverterFrameParam dstFrameParam, boolean upsideDown) {
		// The native int result is dropped here, so convert gives the caller no status.
		nativeConvert(srcFrameParam, dstFrameParam, upsideDown);
	}
	
	public static int getFrameSize(
			final ColorConverterFrameParam frameParam) {
		return nativeGetFrameSize(frameParam);
	}

	private native static int nativeConvert(
			final ColorConverterFrameParam srcFrameParam,
			final ColorConverterFrameParam dstFrameParam, boolean upsideDown);
	
	private native static int nativeGetFrameSize(
			final ColorConverterFrameParam srcFrameParam);

}

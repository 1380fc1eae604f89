/*
 * Builds GIF output through native calls. gIFInit passes the parameters, and addFrame passes
 * source frames. getGif and getGifHeader each allocate an empty GIFFrame for the native side and
 * return what it hands back, and gIFClose ends encoding.
 */
package com.dranoto.dsg.mmap.api.gifencoder;

public class GifEncoder {

	private static final String TAG = GifEncoder.class.getCanonicalName();

	static {
		System.loadLibrary("mmap_jni");
	}

	public void gIFInit(GIFParameters gifParam) {
		nativeGIFInit(gifParam);
	}

	public void gIFClose() {
		nativeGIFClose();
	}

	public void addFrame(Frame srcFrame) {
		nativeAddFrame(srcFrame);
	}

	public GIFFrame getGif() {
		GIFFrame gifFrame = new GIFFrame();
		// The native result replaces the local variable, so the caller gets whatever object native
		// code returns, not necessarily the one allocated above.
		gifFrame = nativeGetGif(gifFrame);
		return gifFrame;
	}
	
	public GIFFrame getGifHeader() {
		GIFFrame gifFrame = new GIFFrame();
		gifFrame = nativeGetGifHeader(gifFrame);
		return gifFrame;
	}


	private native int nativeGIFInit(GIFParameters gifParam);

	private native int nativeGIFClose();

	private native int nativeAddFrame(Frame srcFrame);

	private native GIFFrame nativeGetGif(GIFFrame gifFrame);
	
	private native GIFFrame nativeGetGifHeader(GIFFrame gifFrame);

}

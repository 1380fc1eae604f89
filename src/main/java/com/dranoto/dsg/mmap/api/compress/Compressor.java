/*
 * Each method forwards its argument to a native counterpart and returns that call's int result
 * unchanged. The Java object has no fields, so any compression state lives on the native side.
 */
package com.dranoto.dsg.mmap.api.compress;

import java.nio.ByteBuffer;

public class Compressor {
	static {
		System.loadLibrary("mmap_jni");
	}

	public int init(String usParam) {
		return nativeInit(usParam);
	}

	public int addData(ByteBuffer usParam) {
		return nativeAddData(usParam);
	}

	public int uninit() {
		return nativeUninit();
	}

	private native int nativeInit(String usParam);

	private native int nativeAddData(ByteBuffer usParam);

	private native int nativeUninit();
}

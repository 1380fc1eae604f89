/*
 * Mirrors Compressor: init and uninit return native int codes, and getData returns the ByteBuffer
 * produced by native code. No fields are kept in Java.
 */
package com.dranoto.dsg.mmap.api.compress;

import java.nio.ByteBuffer;

public class Decompressor {
	static {
		System.loadLibrary("mmap_jni");
	}

	public int init(String usParam) {
		return nativeInit(usParam);
	}
	
	public ByteBuffer getData() {
		return nativeGetData();
	}

	public int uninit() {
		return nativeUninit();
	}

	private native int nativeInit(String usParam);

	private native ByteBuffer nativeGetData();

	private native int nativeUninit();
}

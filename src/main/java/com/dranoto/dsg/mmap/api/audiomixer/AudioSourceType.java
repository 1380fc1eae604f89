package com.dranoto.dsg.mmap.api.audiomixer;

/**
 * Handed to the native mixer with a source list; no constant is used on the Java side.
 */
public enum AudioSourceType {
}

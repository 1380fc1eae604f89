package com.dranoto.dsg.mmap.api.mediareader;

/**
 * Handed to the native reader as it is; no field is read on the Java side.
 */
public class MediaReaderGetVideoFrameParams {
}

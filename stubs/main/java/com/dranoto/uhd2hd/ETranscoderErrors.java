/*
 * Stand-in for the UHD-to-HD video transcoder, which cannot be had: why a transcode failed.
 */
package com.dranoto.uhd2hd;

public enum ETranscoderErrors {
    /** transcode() could not start (not prepared, already running, or an unsupported mode). */
    START_FAILED,
    /** Reading the input or writing the output failed. */
    IO_ERROR,
    /** stop() was called while the transcode was running. */
    STOPPED
}

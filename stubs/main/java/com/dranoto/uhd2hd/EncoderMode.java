/*
 * Stand-in for the UHD-to-HD video transcoder, which cannot be had: the output modes the
 * transcoder offers.
 */
package com.dranoto.uhd2hd;

public enum EncoderMode {
    /** 1920x1080. */
    NORMAL_1080P,
    /** 1280x720. */
    NORMAL_720P
}

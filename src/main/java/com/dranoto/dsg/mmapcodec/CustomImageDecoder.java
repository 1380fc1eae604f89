package com.dranoto.dsg.mmapcodec;

/**
 * Decoder object handed to the native JPEG reader with each request.
 */
public class CustomImageDecoder {
}

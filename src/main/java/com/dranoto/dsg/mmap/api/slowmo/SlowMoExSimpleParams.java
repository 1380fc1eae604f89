package com.dranoto.dsg.mmap.api.slowmo;

/**
 * Handed to the native engine as it is; no field is read on the Java side.
 */
public class SlowMoExSimpleParams {
}

package com.dranoto.dsg.mmap.api.mediasaver;

/**
 * Handed to the native engine as it is; no field is read on the Java side.
 */
public class PauseState {
}

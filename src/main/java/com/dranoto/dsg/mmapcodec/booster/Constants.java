package com.dranoto.dsg.mmapcodec.booster;

/**
 * Constants of the decoder booster.
 */
public interface Constants {
}

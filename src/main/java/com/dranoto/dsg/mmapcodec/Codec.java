package com.dranoto.dsg.mmapcodec;

/**
 * A decoder or encoder the native engine drives frame by frame: init once, getNextFrame per
 * frame, closeCodec at the end. Results come back in the parameter objects.
 */
public abstract class Codec {

    public abstract CodecInitParams init(CodecInitParams initParams);

    public abstract CodecFrameParams getNextFrame(CodecFrameParams frameParams);

    public abstract void closeCodec();
}

/*
 * Stand-in for the UHD-to-HD video transcoder, which cannot be had: the transcoder's callbacks.
 * They come on the transcoder's own thread, never on the thread that called it.
 */
package com.dranoto.uhd2hd;

public interface ITranscoderListener {
    void transcoderReady(boolean result);

    /** @param progress 0 to 100 */
    void transcoderProgressUpdated(double progress);

    void transcodingSucess();

    void transcodingFailed(ETranscoderErrors error);
}

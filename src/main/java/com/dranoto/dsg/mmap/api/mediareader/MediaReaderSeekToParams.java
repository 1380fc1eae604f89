package com.dranoto.dsg.mmap.api.mediareader;

/**
 * One object carries both request and result, so reread time after seeking.
 */
public class MediaReaderSeekToParams {
    /** In: the time to seek to; out: the time reached. */
    public int time;

    public MediaReaderSeekToParams() {
    }
}

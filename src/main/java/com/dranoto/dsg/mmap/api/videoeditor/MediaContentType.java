package com.dranoto.dsg.mmap.api.videoeditor;

/**
 * Only user-picked content is declared; no other content kind exists here.
 */
public enum MediaContentType {
    /** Media the user picked. */
    MV_MVVE_USER_CONTENT,
}

/*
 * Two constants telling video media apart from still images.
 */
package com.dranoto.dsg.mmap.api.videoeditor;

public enum MediaType {
    MV_MVVE_MEDIA_VIDEO,
    MV_MVVE_MEDIA_IMAGE,
}

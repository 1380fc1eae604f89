package com.dranoto.dsg.mmap.api.videoeditor;

/**
 * Only the box mode is declared, so no crop or stretch choice exists.
 */
public enum MediaAspectRatio {
    /** Fit the whole frame into the output, with bars where the shapes differ. */
    MV_MVVE_ASPECT_RATIO_BOX,
}

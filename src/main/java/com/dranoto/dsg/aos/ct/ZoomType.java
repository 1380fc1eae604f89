/*
 * Zoom choices read by getRectForFrame; NO_ZOOM skips the zoom step.
 */
package com.dranoto.dsg.aos.ct;

public enum ZoomType {
    NO_ZOOM,
    ZOOM_IN,
    ZOOM_OUT,
}

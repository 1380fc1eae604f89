package com.dranoto.dsg.mmap.api.videoeditor;

/**
 * Manual is the only timeline kind declared, so edl intervals set the timeline.
 */
public enum TimelineType {
    /** The timeline follows the edl intervals the caller gave. */
    E_MVVE_TIMELINE_MANUAL,
}

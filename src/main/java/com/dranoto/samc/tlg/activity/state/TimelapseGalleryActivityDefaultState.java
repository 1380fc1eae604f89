/*
 * Adds no behaviour of its own; it inherits the back-button wiring of
 * TimelapseGalleryActivityState unchanged.
 */
package com.dranoto.samc.tlg.activity.state;

public class TimelapseGalleryActivityDefaultState extends TimelapseGalleryActivityState {
}

/*
 * Horizontal pan choices read by getRectForFrame; NO_PAN skips the pan step.
 */
package com.dranoto.dsg.aos.ct;

public enum PanType {
	NO_PAN,
	PAN_LEFT,
	PAN_RIGHT,
}

/*
 * Plain holder for an output frame rate and a duration in microseconds.
 */
package com.dranoto.dsg.aos.ct;

public class OutputParams {
    public int frameRate;
	public long durationUs;
}

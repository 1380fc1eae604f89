/*
 * Start and end of an item on the output timeline in microseconds; the millisecond getters
 * truncate by integer division.
 */
package com.dranoto.dsg.aos.ct;

public class IntervalUs implements CTConstants {
	public long startUs;

	public long endUs;

	@Override
	public String toString() {
        return "IntervalUs [startUs="+startUs+", endUs="+endUs+"]";
	}

	public long getStartMs() {
		return (startUs / 1000);
	}

	public long getEndMs() {
        return (endUs / 1000);
	}

	public long getDurationMs() {
        return (endUs-startUs)/1000;
	}
}

package com.dranoto.samc.item;

/**
 * A time span of a media item, start and end in milliseconds. Not the engine's
 * com.dranoto.dsg.mmap.api.videoeditor.Interval.
 */
public class Interval {

	private long startTimeMs;
	private long endTimeMs;

	/**
	 * Both times start at 0, an empty span.
	 */
	public Interval() {
	}

	/**
	 * There is no check that start is not after end.
	 */
	public Interval(long startTimeMs, long endTimeMs) {
		this.startTimeMs = startTimeMs;
		this.endTimeMs = endTimeMs;
	}

	public long getStartTimeMs() {
		return startTimeMs;
	}

	public void setStartTimeMs(long startTimeMs) {
		this.startTimeMs = startTimeMs;
	}

	public long getEndTimeMs() {
		return endTimeMs;
	}

	public void setEndTimeMs(long endTimeMs) {
		this.endTimeMs = endTimeMs;
	}

	/**
	 * end - start, in milliseconds.
	 */
	public long getDuration() {
		// Negative when end is before start, e.g. 5,000 to 3,000 gives -2,000.
		return endTimeMs - startTimeMs;
	}

	/**
	 * The copy is independent; setters on one do not change the other.
	 */
	public Interval copy() {
		return new Interval(startTimeMs, endTimeMs);
	}

	@Override
	public String toString() {
		return "Interval [startTimeMs=" + startTimeMs + ", endTimeMs=" + endTimeMs + "]";
	}
}

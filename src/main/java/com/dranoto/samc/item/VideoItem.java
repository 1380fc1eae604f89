/*
 * Holds one video clip's metadata and edit settings, and converts between source times and
 * timeline times when parts of the clip are time-remapped. The trim interval gives the source span
 * in use, and each TimeRemap replaces its own source duration with a timeline duration, which is
 * how getTimelineDuration gets its total. getDurationFraction maps a timeline position to a
 * fraction of the trimmed source. getTimelineDurationAt maps a fraction of the split interval back
 * to a timeline position. Both walk the remap list in order and treat the gaps between remaps as
 * unscaled. Orientation is kept as a rotation and a flip value that the two toggle methods switch.
 */
package com.dranoto.samc.item;

import android.net.Uri;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class VideoItem {

	private static final String TAG = VideoItem.class.getName();
	private long id;
	private int index;
	private String videoPath;
	/**
	 * Source span in ms behind getTimelineDuration and getDurationFraction; getTimelineDuration
	 * accepts null, but getDurationFraction dereferences it.
	 */
	private Interval trimInterval;
	private int videoDuration;
	private int originalVideoDuration;
	private int videoWidth;
	private int videoHeight;
	private boolean isPortrait;
	private int rotation;
	private int flip;
	/**
	 * Remapped sections in list order; it starts empty, the getter returns this same list, and the
	 * setter stores the given reference.
	 */
	private List<TimeRemap> timeRemapPositionsAndValue = new ArrayList<TimeRemap>();
	/**
	 * Source span for getTimelineDurationAt, whose fPlayTime argument is a fraction of it.
	 */
	private Interval splitInterval;
	private int videoFps;
	private Date dateTaken;
	private int nativeFileDescriptor;
	private Uri videoURI;

	public VideoItem() {

	}

	public VideoItem(String videoPath) {
		this.videoPath = videoPath;
	}

	public void setId(long id) {
		this.id = id;
	}

	public long getId() {
		return id;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public int getIndex() {
		return index;
	}

	public String getVideoPath() {
		return videoPath;
	}

	public void setVideoPath(String videoPath) {
		this.videoPath = videoPath;
	}

	public Interval getTrimInterval() {
		return trimInterval;
	}

	public void setTrimInterval(Interval trimInterval) {
		this.trimInterval = trimInterval;
	}

	public int getVideoDuration() {
		return videoDuration;
	}

	public void setVideoDuration(int videoDuration) {
		this.videoDuration = videoDuration;
	}

	public int getOriginalVideoDuration() {
		return originalVideoDuration;
	}

	public void setOriginalVideoDuration(int originalVideoDuration) {
		this.originalVideoDuration = originalVideoDuration;
	}

	public int getVideoWidth() {
		return this.videoWidth;
	}

	public void setVideoWidth(int videoWidth) {
		this.videoWidth = videoWidth;
	}

	public int getVideoHeight() {
		return videoHeight;
	}

	public void setVideoHeight(int videoHeight) {
		this.videoHeight = videoHeight;
	}

	public boolean getIsPortrait() {
		return isPortrait;
	}

	public void setIsPortrait(boolean isPortrait) {
		this.isPortrait = isPortrait;
	}

	public int getRotation() {
		return rotation;
	}

	public void setRotation(int rotation) {
		this.rotation = rotation;
	}

	/**
	 * Only 0 and 180 are switched; any other rotation set through setRotation is left unchanged.
	 */
	public void toggleRotation() {
		switch (rotation) {
			case 0:
				rotation = 180;
				break;
			case 180:
				rotation = 0;
				break;
		}
	}

	public int getFlip() {
		return flip;
	}

	public void setFlip(int flip) {
		this.flip = flip;
	}

	/**
	 * Flip moves between -1 and 1; any other value, including the default 0, becomes -1.
	 */
	public void toggleFlip() {
		switch (flip) {
			case -1:
				flip = 1;
				break;
			case 1:
				flip = -1;
				break;
			default:
				flip = -1;
		}
	}

	public List<TimeRemap> getTimeRemapPositionsAndValue() {
		return timeRemapPositionsAndValue;
	}

	public void setTimeRemapPositionsAndValue(List<TimeRemap> timeRemapPositionsAndValue) {
		this.timeRemapPositionsAndValue = timeRemapPositionsAndValue;
	}

	public Interval getSplitInterval() {
		return splitInterval;
	}

	public void setSplitInterval(Interval splitInterval) {
		this.splitInterval = splitInterval;
	}

	/**
	 * Starts from the trim duration (0 without a trim interval) and, only when that is positive,
	 * swaps each remap's getDuration for its getTimelineDuration; e.g. a 10000 ms trim with one
	 * remap of duration 2000 and timeline duration 4000 gives 10000 - 2000 + 4000 = 12000.
	 */
	public long getTimelineDuration() {
		long duration = 0L;

		if (trimInterval != null) {
			duration = trimInterval.getDuration();
		}

		if (duration > 0) {
			for (int i = 0; i < timeRemapPositionsAndValue.size(); i++) {
				TimeRemap timeRemap = timeRemapPositionsAndValue.get(i);
				duration = (long) (duration - timeRemap.getDuration()) + timeRemap.getTimelineDuration();
			}
		}

		return duration;
	}


	/*
	 * A video item can have multiple time remaps;
	 * We need to calculate the duration fraction of a frame at time fPlayTime
	 * */
	public double getDurationFraction(int fPlayTime) {
		double durationFraction = 0;
		Interval videoInterval = this.getTrimInterval();
		// Divisor for every fraction below.
		long videoDuration = videoInterval.getDuration();
		long zeroBasedPlayTime = fPlayTime;

		if (timeRemapPositionsAndValue.isEmpty()) {
			// Without remaps timeline and source run 1:1, so 2500 of a 10000 ms trim gives 0.25.
			durationFraction = (zeroBasedPlayTime * 1.0 / videoDuration);
		}
		else {
			// Segments are checked in order: the unscaled lead-in up to the first remap, each
			// remap followed by the unscaled gap to the next, then the tail to the trim end;
			// boundaries are inclusive, so a time on a boundary goes to the earlier segment.
			long timeOfDuration = videoInterval.getStartTimeMs();
			// source time where the current segment ends
			long unTimeRemappedDuration = (long) timeRemapPositionsAndValue.get(0).getStartTimeMs();
			// timeline time where the current segment ends
			long duration = unTimeRemappedDuration - timeOfDuration;

			long playTime = zeroBasedPlayTime;

			if (playTime >= 0 && playTime <= duration) {
				// The lead-in runs 1:1, so this reduces to playTime; with a trim from 0 and a
				// first remap at 2000, playTime 1000 gives 1000 / 10000 = 0.1.
				long fDuration =
						(long) (timeOfDuration + (duration - 0L) * 1.0 * (playTime - 0L) / (
								duration - 0L)) - videoInterval.getStartTimeMs();
				durationFraction = 1.0 * fDuration / videoDuration;

				return durationFraction;
			}

			for (int intRemap = 0; intRemap < timeRemapPositionsAndValue.size(); intRemap++) {
				TimeRemap timeRemap = timeRemapPositionsAndValue.get(intRemap);
				long remapStartTime = (long) timeRemap.getStartTimeMs();
				long remapEndTime = (long) timeRemap.getEndTimeMs();
				long remapTimelineEnd = duration + timeRemap.getTimelineDuration();

				if (playTime >= duration && playTime <= remapTimelineEnd) {
					// Linear map from the remap's timeline span onto its source span; a remap over
					// 2000–4000 with timeline duration 4000 starts at timeline 2000 and ends at
					// 6000, so playTime 4000 gives 2000 + 2000 * 2000 / 4000 = 3000, fraction 0.3.
					long fDuration = (long) (remapStartTime + (remapEndTime - remapStartTime) * 1.0
							* (playTime - duration) / (remapTimelineEnd - duration))
							- videoInterval.getStartTimeMs();
					durationFraction = 1.0 * fDuration / videoDuration;

					return durationFraction;
				}

				if (intRemap + 1 < timeRemapPositionsAndValue.size()) {
					TimeRemap timeRemap2 = timeRemapPositionsAndValue.get(intRemap + 1);

					unTimeRemappedDuration = (long) timeRemap2.getStartTimeMs();
					// The gap after this remap is unscaled, so it lasts nextStart - remapEnd on
					// the timeline too.
					duration = remapTimelineEnd + unTimeRemappedDuration - remapEndTime;
					if (playTime >= remapTimelineEnd && playTime <= duration) {
						long fDuration = (long) (remapEndTime + (unTimeRemappedDuration
								- remapEndTime) * 1.0 * (playTime - remapTimelineEnd) / (duration
								- remapTimelineEnd)) - videoInterval.getStartTimeMs();
						durationFraction = 1.0 * fDuration / videoDuration;
						return durationFraction;
					}
				}
				else {
					// After the last remap both boundaries move to its end, where the tail check
					// below begins.
					unTimeRemappedDuration = remapEndTime;
					duration = remapTimelineEnd;
				}
			}

			long trimEndTime = getTrimInterval().getEndTimeMs();
			long timelineDuration = getTimelineDuration();

			// The tail spreads the rest of the timeline, up to getTimelineDuration, over the
			// source up to the trim end; in the example playTime 9000 gives 4000 + 6000 * 3000 /
			// 6000 = 7000, fraction 0.7. Times outside every segment fall through and return 0.
			if (playTime >= duration && playTime <= timelineDuration) {
				long fDuration = (long) (unTimeRemappedDuration + (trimEndTime - unTimeRemappedDuration) * 1.0
						* (playTime - duration) / (timelineDuration - duration)) - videoInterval.getStartTimeMs();
				durationFraction = 1.0 * fDuration / videoDuration;
				return durationFraction;
			}
		}

		return durationFraction;
	}


	/*
	 * A video item can have multiple time remaps;
	 * We need to convert split time/thumbnail time (fPlayTime) to timeline time
	 * */
	public long getTimelineDurationAt(float fPlayTime) {
		//check fPlayTime parameter is relative time (relative to the beginning of the video to be split)
		Interval videoInterval = this.getSplitInterval();
		// The product is truncated to long; without remaps it is returned directly as the timeline
		// position.
		long videoDuration = (long) (fPlayTime * videoInterval.getDuration());


		if (timeRemapPositionsAndValue.isEmpty()) {
			return videoDuration;
		}
		else {
			// Absolute source time of the requested point, compared against remap start and end
			// times below.
			long playTime = videoDuration + videoInterval.getStartTimeMs();
			long playPreviousTime = videoInterval.getStartTimeMs();

			// source time where the current segment ends
			long previousTime = (long) timeRemapPositionsAndValue.get(0).getStartTimeMs();
			// timeline time where the current segment starts
			long duration = previousTime - playPreviousTime;

			if (playTime >= playPreviousTime && playTime <= previousTime) {
				// The lead-in is unscaled, so this equals playTime minus the split start.
				return (long) (0L + (duration - 0L) * 1.0 * (playTime - playPreviousTime) / duration);
			}

			for (int intRemap = 0; intRemap < timeRemapPositionsAndValue.size(); intRemap++) {
				TimeRemap timeRemap = timeRemapPositionsAndValue.get(intRemap);
				long remapStartTime = (long) timeRemap.getStartTimeMs();
				previousTime = (long) timeRemap.getEndTimeMs();
				long previousDuration = duration + timeRemap.getTimelineDuration();

				if (playTime >= remapStartTime && playTime <= previousTime) {
					// Inverse of the remap step in getDurationFraction: with a split 0–10000 and a
					// remap 2000–4000 of timeline duration 4000, fPlayTime 0.3 gives source 3000
					// and timeline 2000 + 4000 * 1000 / 2000 = 4000.
					return (long) (duration + (previousDuration - duration) * 1.0 * (playTime - remapStartTime)
							/ (previousTime - remapStartTime));
				}

				if (intRemap + 1 < timeRemapPositionsAndValue.size()) {
					long nextStartTime = (long) timeRemapPositionsAndValue.get(intRemap + 1).getStartTimeMs();

					duration = previousDuration + nextStartTime - previousTime;

					if (playTime >= previousTime && playTime <= nextStartTime) {
						return (long) (previousDuration
								+ (duration - previousDuration) * 1.0 * (playTime - previousTime) / (nextStartTime
								- previousTime));
					}
					previousTime = nextStartTime;
				}
				else {
					duration = previousDuration;
				}
			}

			// extend to split end.
			long endTime = videoInterval.getEndTimeMs();
			long timelineDuration = getTimelineDuration();

			// The tail spreads the source from the last remap end to the split end over the
			// timeline up to getTimelineDuration, which is computed from the trim interval, not
			// the split; points outside all segments return 0.
			if ((playTime >= previousTime) && (playTime <= endTime)) {
				return (long) (duration + (timelineDuration - duration) * 1.0 * (playTime - previousTime)
						/ (endTime - previousTime));
			}
		}


		return 0;
	}


	public int getVideoFps() {
		return videoFps;
	}

	public void setVideoFps(int videoFps) {
		this.videoFps = videoFps;
	}

	public Date getDateTaken() {
		return this.dateTaken;
	}

	public void setDateTaken(Date dateTaken) {
		this.dateTaken = dateTaken;
	}

	public boolean exists() {
		// new File throws NullPointerException for a null path, so a path must be set; the stored
		// URI plays no part in this check.
		return (new File(getVideoPath())).exists();
	}

	public int getNativeFileDescriptor() {
		return nativeFileDescriptor;
	}

	public void setNativeFileDescriptor(int nativeFileDescriptor) {
		this.nativeFileDescriptor = nativeFileDescriptor;
	}

	public Uri getVideoURI() {
		return videoURI;
	}

	public void setVideoURI(Uri videoURI) {
		this.videoURI = videoURI;
	}
}

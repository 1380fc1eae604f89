/*
 * Chooses which decoded video samples become output frames by driving an android MediaExtractor
 * through a FrameTime.Iterator. createIterator seeks the extractor and resets the selector's
 * fields. The caller then calls next while hasNext holds, and next returns a sample time in
 * microseconds to keep, or -1 to skip. SingleFrameTime picks one frame near a Time,
 * ConsecutiveFrameTime picks a run of frames from a start Time with an optional stride, and
 * FrameCountFrameTime picks a set number of frames spread evenly over a range. Each iterator reads
 * and writes its owning instance's fields, so one instance drives one iteration at a time.
 */
package com.dranoto.dsg.mmap.api.videoframegenerator;

import android.media.MediaExtractor;

import java.util.ArrayList;
import java.util.List;

public abstract class FrameTime {

    private static final String TAG = FrameTime.class.getName();

    public static class Time {
        /**
         * The three *_SYNC modes only choose the seek mode and accept the sample reached; NEXT,
         * CLOSEST and PREVIOUS seek to the previous sync point and then scan forward to the
         * target.
         */
        public enum Mode {
            CLOSEST,
            NEXT,
            PREVIOUS,
            CLOSEST_SYNC,
            NEXT_SYNC,
            PREVIOUS_SYNC,
        }

        /**
         * Milliseconds; the selectors multiply this by 1000 to compare it against the extractor's
         * microsecond sample times.
         */
        private long timeStampMs = 0;
        private Mode mode = Mode.CLOSEST_SYNC;

        public Time() {
        }

        public Time(long timeStampMs) {
            this.timeStampMs = timeStampMs;
        }

        public Time(long timeStampMs, Mode mode) {
            this.timeStampMs = timeStampMs;
            this.mode = mode;
        }

        public long getTimeStampMs() {
            return timeStampMs;
        }

        public Mode getMode() {
            return mode;
        }
    }

    /**
     * Callers call next repeatedly while hasNext is true; next returns the chosen sample time in
     * microseconds, or -1 when the current sample is not output.
     */
    public interface Iterator{
        boolean hasNext();
        long next(MediaExtractor extractor);
        long getInTimeMs();
    }


    public static class SyncFrameTime {
        public enum Mode {
            CLOSEST_SYNC,
            NEXT_SYNC,
            PREVIOUS_SYNC
        }

        private long timeStampMs = 0;
        private Mode mode = Mode.CLOSEST_SYNC;

        public SyncFrameTime() {
        }

        public SyncFrameTime(long timeStampMs) {
            this.timeStampMs = timeStampMs;
        }

        public SyncFrameTime(long timeStampMs, Mode mode) {
            this.timeStampMs = timeStampMs;
            this.mode = mode;
        }

        public long getTimeStampMs() {
            return timeStampMs;
        }

        public Mode getMode() {
            return mode;
        }
    }

    /**
     * videoTotalDuration is read only by FrameCountFrameTime; the other selectors ignore it.
     */
    public abstract Iterator createIterator(MediaExtractor extractor, long videoTotalDuration);


    public static class SingleFrameTime extends FrameTime {

        private Time time = new Time();
        private long lastFrameTimeStamp;
        /**
         * firstNext makes the first next() after prepare read the sample the seek landed on
         * instead of advancing past it.
         */
        private boolean firstNext = false;
        private boolean hasNext = false;

        public SingleFrameTime() {
        }

        public SingleFrameTime(Time time) {
            this.time = time;
        }

        public boolean hasNext() {
            return hasNext;
        }

        /**
         * Returns -1 for samples that must be skipped; hasNext stays true until a frame is chosen
         * or the stream ends.
         * Sync modes take the first sample after the seek as it is.
         */
        public long next(MediaExtractor extractor) {
            if (firstNext) {
                firstNext = false;
            } else {
                extractor.advance();
            }
            long sampleTime = extractor.getSampleTime();
            // getSampleTime returns -1 once the extractor runs out of samples, which ends
            // iteration without a frame.
            if (sampleTime < 0) {
                hasNext = false;
                return -1;
            }
            long timeUs = time.timeStampMs * 1000;
            switch (time.mode) {
                case NEXT:
                    if (sampleTime >= timeUs) {
                        hasNext = false;
                        return sampleTime;
                    }
                    hasNext = true;
                    return -1;
                case CLOSEST:
                    // Example: a target of 1000 ms gives timeUs 1,000,000, and samples at 980,000
                    // and then 1,020,000 are each 20,000 away, so the earlier 980,000 is returned.
                    if (sampleTime >= timeUs) {
                        hasNext = false;
                        long lastFrameTimeStamp = this.lastFrameTimeStamp;
                        // Ties pick the earlier frame. If the first sample already reaches the
                        // target, lastFrameTimeStamp is 0.
                        if (sampleTime - timeUs >= timeUs - lastFrameTimeStamp) {
                            return lastFrameTimeStamp;
                        } else {
                            return sampleTime;
                        }
                    }
                    hasNext = true;
                    lastFrameTimeStamp = sampleTime;
                    return -1;
                case PREVIOUS:
                    // If the first sample read is already at or past the target, this returns 0,
                    // the value that prepare reset lastFrameTimeStamp to.
                    if (sampleTime >= timeUs) {
                        hasNext = false;
                        return lastFrameTimeStamp;
                    }
                    hasNext = true;
                    lastFrameTimeStamp = sampleTime;
                    return -1;
                default:
                    hasNext = false;
                    return sampleTime;
            }
        }

        public void prepare(MediaExtractor extractor) {
            long timeUs = time.timeStampMs * 1000;
            switch (time.mode) {
                case NEXT_SYNC:
                    extractor.seekTo(timeUs, MediaExtractor.SEEK_TO_NEXT_SYNC);
                    break;
                case CLOSEST_SYNC:
                    extractor.seekTo(timeUs, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
                    break;
                // CLOSEST, NEXT and PREVIOUS also land here, so decoding starts at or before the
                // target and next() walks forward to it.
                default:
                    extractor.seekTo(timeUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
                    break;
            }
            firstNext = true;
            hasNext=true;
            lastFrameTimeStamp = 0;
        }

        public long getInTimeMs() {
            return time.timeStampMs;
        }

        @Override
        public Iterator createIterator(MediaExtractor extractor, long videoTotalDuration) {
            prepare(extractor);
            return new Iterator() {
                @Override
                public boolean hasNext() {
                    return SingleFrameTime.this.hasNext();
                }

                @Override
                public long next(MediaExtractor extractor) {
                    return SingleFrameTime.this.next(extractor);
                }

                @Override
                public long getInTimeMs() {
                    return SingleFrameTime.this.getInTimeMs();
                }
            };
        }
    }

    public static class ConsecutiveFrameTime extends FrameTime {
        private Time startTime = new Time();
        private int numberOfConsecutiveFrames = 8;
        /**
         * selectFrameInterval k keeps one of every k counted samples; count tallies each sample
         * counted from the first one at or after the target.
         */
        private int selectFrameInterval = 1;
        /**
         * CLOSEST state: 0 until the first frame is chosen; -1 if the sample before the target was
         * chosen, so later outputs lag one sample behind; 1 if the sample at or after the target
         * was chosen.
         */
        private int firstFrame;
        private long lastFrameTimeStamp;
        private int count = 0;
        private boolean firstNext = false;

        public ConsecutiveFrameTime() {
        }

        public ConsecutiveFrameTime(Time startTime) {
            this.startTime = startTime;
        }

        public ConsecutiveFrameTime(Time startTime, int numberOfConsecutiveFrames) {
            this.startTime = startTime;
            this.numberOfConsecutiveFrames = numberOfConsecutiveFrames;
        }

        public ConsecutiveFrameTime(Time startTime, int numberOfConsecutiveFrames, int selectFrameInterval) {
            this.startTime = startTime;
            this.numberOfConsecutiveFrames = numberOfConsecutiveFrames;
            this.selectFrameInterval = selectFrameInterval;
        }

        public boolean hasNext() {
            // Example: 8 frames with interval 2 keep counts 1, 3, …, 15, and at count 16, 16/2 = 8
            // stops iteration after exactly 8 outputs.
            return count / selectFrameInterval < numberOfConsecutiveFrames;
        }

        public long next(MediaExtractor extractor) {
            if (firstNext) {
                firstNext = false;
            } else {
                extractor.advance();
            }
            long sampleTime = extractor.getSampleTime();
            long timeUs = startTime.timeStampMs * 1000;
            if (sampleTime < 0) {
                // Forcing count to the limit makes hasNext false at end of stream.
                count = numberOfConsecutiveFrames * selectFrameInterval;
                return -1;
            }

            switch (startTime.mode) {
                case NEXT:
                    if (sampleTime >= timeUs) {
                        count++;
                        // Samples before the target are not counted; (count - 1) % k == 0 outputs
                        // the 1st, (k+1)th, (2k+1)th counted sample.
                        if ((count - 1) % selectFrameInterval == 0) {
                            return sampleTime;
                        }

                    }
                    return -1;
                case CLOSEST:
                    if (sampleTime >= timeUs) {
                        count++;
                        switch (firstFrame) {
                            case -1:
                                // Once the earlier sample has been chosen, each call returns the
                                // sample seen on the previous call and stores the current one,
                                // which keeps the one-sample lag.
                                long lastFrameTimeStamp = this.lastFrameTimeStamp;
                                this.lastFrameTimeStamp = sampleTime;
                                if ((count - 1) % selectFrameInterval == 0) {
                                    return lastFrameTimeStamp;
                                } else {
                                    return -1;
                                }
                            case 1:
                                if ((count - 1) % selectFrameInterval == 0) {
                                    return sampleTime;
                                } else {
                                    return -1;
                                }
                            // Deciding the first frame needs no interval check because count is 1
                            // here.
                            case 0:
                                lastFrameTimeStamp = this.lastFrameTimeStamp;
                                if (sampleTime - timeUs >= timeUs - lastFrameTimeStamp) {
                                    firstFrame = -1;
                                    this.lastFrameTimeStamp = sampleTime;
                                    return lastFrameTimeStamp;
                                } else {
                                    firstFrame = 1;
                                    return sampleTime;
                                }

                        }
                    }
                    // Reached only for samples before the target, because the inner switch returns
                    // for every value firstFrame can hold.
                    lastFrameTimeStamp = sampleTime;
                    return -1;
                case PREVIOUS:
                    // PREVIOUS outputs with a one-sample lag: the first output is the last sample
                    // before the target, or 0 if none was read.
                    if (sampleTime >= timeUs) {
                        count++;
                        long lastFrameTimeStamp = this.lastFrameTimeStamp;
                        this.lastFrameTimeStamp = sampleTime;
                        if ((count - 1) % selectFrameInterval == 0) {
                            return lastFrameTimeStamp;
                        } else {
                            return -1;
                        }
                    }
                    lastFrameTimeStamp = sampleTime;
                    return -1;
                default:
                    // Sync modes count every sample from the seek point, including any that fall
                    // before the start time.
                    count++;
                    if ((count - 1) % selectFrameInterval == 0) {
                        return sampleTime;
                    } else {
                        return -1;
                    }
            }
        }


        public void prepare(MediaExtractor extractor) {
            long timeUs = startTime.timeStampMs * 1000;
            // Resets all per-run state, so prepare, run through createIterator, must happen before
            // next.
            firstFrame = 0;
            count = 0;
            lastFrameTimeStamp = 0;
            switch (startTime.mode) {
                case NEXT_SYNC:
                    extractor.seekTo(timeUs, MediaExtractor.SEEK_TO_NEXT_SYNC);
                    break;
                case CLOSEST_SYNC:
                    extractor.seekTo(timeUs, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
                    break;
                default:
                    extractor.seekTo(timeUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
                    break;
            }
            firstNext = true;
        }

        public long getInTimeMs() {
            return startTime.timeStampMs;
        }

        @Override
        public Iterator createIterator(MediaExtractor extractor, long videoTotalDuration) {
            prepare(extractor);
            return new Iterator() {
                @Override
                public boolean hasNext() {
                    return ConsecutiveFrameTime.this.hasNext();
                }

                @Override
                public long next(MediaExtractor extractor) {
                    return ConsecutiveFrameTime.this.next(extractor);
                }

                @Override
                public long getInTimeMs() {
                    return ConsecutiveFrameTime.this.getInTimeMs();
                }
            };
        }
    }


    public static class FrameCountFrameTime extends FrameTime {
        private long startTime =0;
        private long endTime = -1;

        /**
         * current indexes the next of numberOfFrame evenly spaced targets; outputSyncTimes holds
         * the sync sample time found for each target.
         */
        private int current = 0;
        private long lastSeekUs = 0;
        private boolean needToAdvance;
        private int numberOfFrame = 10;
        private List<Long> outputSyncTimes = new ArrayList<>();
        /**
         * Cleared when extractor.advance() reports that no more samples remain.
         */
        boolean hasNext=true;

        public FrameCountFrameTime() {
        }

        public FrameCountFrameTime(int numberOfFrame) {
            this.numberOfFrame = numberOfFrame;
        }

        public FrameCountFrameTime(int numberOfFrame, long startTime, long endTime) {
            this.numberOfFrame = numberOfFrame;
            this.startTime = startTime;
            this.endTime = endTime;
        }

        @Override
        public Iterator createIterator(final MediaExtractor recoder, long videoTotalDuration) {
            // startTime, endTime and videoTotalDuration are used in the extractor's microsecond
            // units; endTime counts only when it is positive and below the total.
            long duartion = videoTotalDuration - startTime;
            if (endTime > 0 && endTime < videoTotalDuration) {
                duartion = endTime - startTime;
            }
            current = 0;
            recoder.seekTo(startTime, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);

            // Record the sync sample time reached for each evenly spaced target time
            outputSyncTimes.clear();
            // Example: a total of 10,000,000, start 0 and 10 frames give targets 0, 1,000,000, …,
            // 9,000,000; each target plus one is seeked to its previous sync point, and that sync
            // time is stored.
            for (int i = 0; i < numberOfFrame; i++) {
                recoder.seekTo(startTime + i * duartion / numberOfFrame + 1, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
                outputSyncTimes.add(recoder.getSampleTime());
            }
            // -1 makes the first next() seek, unless the first recorded sync time is also -1.
            lastSeekUs = -1;
            hasNext=true;
            final long finalDuartion = duartion;
            return new Iterator() {
                @Override
                public boolean hasNext() {
                    return FrameCountFrameTime.this.hasNext && current < numberOfFrame;
                }

                @Override
                public long next(MediaExtractor extractor) {
                    long targetTime = 0;
                    long lastSeekUs = FrameCountFrameTime.this.lastSeekUs;
                    // Neighbouring targets that share a sync point skip the re-seek and keep
                    // decoding forward from the current position.
                    if (lastSeekUs != outputSyncTimes.get(current)) {
                        FrameCountFrameTime.this.lastSeekUs = outputSyncTimes.get(current);
                        extractor.seekTo(FrameCountFrameTime.this.lastSeekUs, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
                        // After a seek, the sync sample itself is examined before any advance.
                        needToAdvance = false;
                    }
                    if (needToAdvance) {
                        // When advance() returns false, hasNext is cleared; the -1 sample time
                        // read next is below any target, so this call returns -1.
                        hasNext=extractor.advance();
                    }
                    long sampleTimeUs = extractor.getSampleTime();
                    // The first sample at or past target number current is output and moves on to
                    // the next target; earlier samples return -1 and set needToAdvance.
                    if (sampleTimeUs >= startTime + finalDuartion * current / numberOfFrame) {
                        current++;
                        targetTime=sampleTimeUs;
                    } else {
                        needToAdvance = true;
                        targetTime=-1;
                    }
                    return targetTime;
                }

                @Override
                public long getInTimeMs() {
                    return 0;
                }
            };
        }

    }
}

/*
 * Singleton that, for each source in a project, records the time spans covered by fast motion
 * effects, narrowed to sync samples. It then answers whether a timestamp of a source falls inside
 * one of them. prepare builds one Media per descriptor at the same index, and useBooster looks it
 * up by mSourceId. Before prepare or after clear, useBooster returns false. prepare sets support
 * and clear resets it, but useBooster does not read it.
 */
package com.dranoto.dsg.mmapcodec.booster;

import android.content.Context;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.util.Log;

import com.dranoto.dsg.mmap.api.videoeditor.EffectParam;
import com.dranoto.dsg.mmap.api.videoeditor.Interval;
import com.dranoto.dsg.mmap.api.videoeditor.MediaDescriptor;
import com.dranoto.dsg.mmap.api.videoeditor.MotionEffectsDescriptor;
import com.dranoto.dsg.mmap.api.videoeditor.ParamIds;
import com.dranoto.dsg.mmapcodec.CodecInitParams;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 *
 * Whether using booster?
 *
 */
public class DecoderBoosterEngine implements Constants {

    private final static String TAG = DecoderBoosterEngine.class.getName();
    private final static DecoderBoosterEngine ENGINE
            = new DecoderBoosterEngine();
    private Media[] medias;
    private boolean support = false;
    /**
     * A speed of 800 or more counts as fast; the default speed of 100 from getSpeedValue never
     * qualifies.
     */
    private static final int MIN_SPEED = 800;

    private DecoderBoosterEngine() {
    }

    public static DecoderBoosterEngine getEngine() {
        return ENGINE;
    }

    /**
     * Each descriptor gets its own extractor, used only to map effect intervals onto sync sample
     * times. An IOException leaves that source's Media with an empty list, and the loop goes on to
     * the next descriptor.
     */
    public void prepare(Context context, MediaDescriptor[] mediaDescriptors) {
        Log.i(TAG, String.format("::prepare: %s", "+"));
        support = true;
        medias = new Media[mediaDescriptors.length];
        for (int i = 0; i < mediaDescriptors.length; i++) {
            Media media = new Media();
            medias[i] = media;
            try {
                MediaExtractor extractor = new MediaExtractor();
                String mediaPath = mediaDescriptors[i].mediaPath;
                // A uri takes precedence over mediaPath.
                if (mediaDescriptors[i].uri != null) {
                    extractor.setDataSource(context, mediaDescriptors[i].uri, null);
                } else {
                    extractor.setDataSource(mediaPath);
                }
                int trackCount = extractor.getTrackCount();
                // Only the first video track is selected, so later seeks and sample times refer to
                // that track.
                for (int j = 0; j < trackCount; j++) {
                    MediaFormat format = extractor.getTrackFormat(j);
                    String mime = format.getString(MediaFormat.KEY_MIME);
                    if (mime.startsWith("video/")) {
                        extractor.selectTrack(j);
                        break;
                    }
                }
                if (mediaDescriptors[i].motionEffects != null) {
                    for (int j = 0; j < mediaDescriptors[i].motionEffects.length; j++) {
                        MotionEffectsDescriptor motionEffectsDescriptor
                                = mediaDescriptors[i].motionEffects[j];
                        int speedValue = getSpeedValue(motionEffectsDescriptor);
                        Log.i(TAG, String.format("::prepare: %d", speedValue));
                        boolean isFastMotion = speedValue >= MIN_SPEED;
                        if (isFastMotion) {
                            IntervalUs intervalUs = new IntervalUs();
                            Interval fastMotionEffectsInterval = motionEffectsDescriptor.effectInterval;
                            // Milliseconds become microseconds. The start moves forward to the
                            // next sync sample and the end back to the previous one, so the span
                            // sits inside the effect. With sync samples every 1.5 s, an effect
                            // from 2000 to 5000 ms gives the span [3,000,000, 4,500,000).
                            extractor.seekTo(fastMotionEffectsInterval.startTimeMSec * 1000L,
                                    MediaExtractor.SEEK_TO_NEXT_SYNC);
                            intervalUs.startUs = extractor.getSampleTime();
                            extractor.seekTo(fastMotionEffectsInterval.endTimeMSec * 1000L,
                                    MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
                            intervalUs.endUs = extractor.getSampleTime();
                            // If no sync sample falls inside the effect, startUs is not below
                            // endUs, and useBooster never matches this span.
                            media.motionEffects.add(intervalUs);
                        }
                    }
                }
                extractor.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Log.i(TAG, String.format("::prepare: %s", "-"));
    }

    /**
     *
     * Returns the speed param value of the effect, or 100 if none is set.
     *
     */
    private int getSpeedValue(MotionEffectsDescriptor motionEffectsDescriptor) {
        // Returns the first segment's value of the first param whose id equals the EUniform_Speed
        // ordinal; later matching params are ignored.
        if (motionEffectsDescriptor.paramList != null) {
            for (EffectParam effectParam : motionEffectsDescriptor.paramList) {
                if (effectParam.paramId == ParamIds.MVVEMotionEffects_Uniform.EUniform_Speed.ordinal()) {
                    return effectParam.seg[0].value;
                }
            }
        }
        return 100;
    }

    public void clear() {
        medias = null;
        support = false;
    }

    /**
     * True when us lies in the half-open range [startUs, endUs) of any fast span for the source.
     * An mSourceId at or past the prepared count gives false.
     */
    public boolean useBooster(long us, CodecInitParams codecInitParams) {
        if (medias != null) {
            // mSourceId is a long; it is bounds-checked before the cast to int.
            if (codecInitParams.mSourceId < medias.length) {
                Media media = medias[(int) codecInitParams.mSourceId];
                if (media.motionEffects != null) {
                    for (int i = 0; i < media.motionEffects.size(); i++) {
                        IntervalUs intervalUs = media.motionEffects.get(i);
                        if (us >= intervalUs.startUs && us < intervalUs.endUs) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    public boolean isSupport() {
        return support;
    }

    /**
     * Both bounds are extractor sample times in microseconds.
     */
    private static class IntervalUs {

        long startUs;
        long endUs;
    }

    private static class Media {

        List<IntervalUs> motionEffects = new ArrayList<>();
    }

}

/*
 * Builds the editing timeline for the current timelapse project and drives the video editor to
 * seek, play a preview with audio, or export. seekTo and playPreview remove any of their tasks
 * still waiting on the "engine.thread" looper and post a new one. That task reports -1 on the
 * surface's UI thread, runs seek or startPrview, and then reports -2, or -3 if a RuntimeException
 * escapes. Every path calls prepareAndSetMedia first, which turns the CTEngine image list into
 * timed media, a crop animation and optional music; only export adds credit header and footer
 * clips. export runs save on an AsyncTask thread-pool thread with the same -1, -2 and -3
 * reporting.
 */
package com.dranoto.samc.engine;

import com.dranoto.samc.SamcConstants;
import android.content.Context;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import com.dranoto.dsg.aos.ct.CTEngine;
import com.dranoto.dsg.aos.ct.ImageItem;
import com.dranoto.dsg.mmap.api.os.util.LooperThread;
import com.dranoto.dsg.mmap.api.videoeditor.AnimSeg;
import com.dranoto.dsg.mmap.api.videoeditor.AudioOutCallback;
import com.dranoto.dsg.mmap.api.videoeditor.EffectID;
import com.dranoto.dsg.mmap.api.videoeditor.EffectParam;
import com.dranoto.dsg.mmap.api.videoeditor.EffectsDescriptor;
import com.dranoto.dsg.mmap.api.videoeditor.Interval;
import com.dranoto.dsg.mmap.api.videoeditor.MediaDescriptor;
import com.dranoto.dsg.mmap.api.videoeditor.MediaType;
import com.dranoto.dsg.mmap.api.videoeditor.MusicDescriptor;
import com.dranoto.dsg.mmap.api.videoeditor.OnProgressUpdateListener;
import com.dranoto.dsg.mmap.api.videoeditor.ParamIds;
import com.dranoto.dsg.mmap.api.videoeditor.PreviewParam;
import com.dranoto.dsg.mmap.api.videoeditor.PreviewSurface;
import com.dranoto.dsg.mmap.api.videoeditor.SaveParam;
import com.dranoto.dsg.mmap.api.videoeditor.VideoEditor;
import com.dranoto.dsg.sdk.Engine;
import com.dranoto.samc.credit.CreditDetail;
import com.dranoto.samc.item.MusicItem;
import com.dranoto.samc.item.Pointer;
import com.dranoto.samc.item.TimelapseProject;
import com.dranoto.samc.item.VideoItem;
import com.dranoto.samc.util.SamcUtil;
import com.dranoto.studio.view.MmsaGLSurfaceView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SamcEngineTimelapseStrategy extends SamcEngineStrategy {
    private final static String TAG = SamcEngineTimelapseStrategy.class.getName();

    /**
     * The latest task posted by seekTo or playPreview. Both methods share this field, so a new
     * request of either kind removes an older one that has not started yet; a task already running
     * is not stopped.
     */
    private Runnable runnablePreview;
    /**
     * Returned to the editor from getMaximumAudioOutprogressDifferent during preview playback.
     */
    private static int AUDIO_DROP_FRAME_INTERVAL = 50;

    /**
     * Tells prepareAndSetMedia which caller is building the timeline; only EXPORT adds the credit
     * header and footer clips.
     */
    private enum FromAction {
        PREVIEW,
        EXPORT,
        SEEK
    }

    /**
     * This strategy produces no thumbnails, so the listener is never called.
     */
    @Override
    public void getAllThumbnails(String clipPath,
                                 int viewWidth,
                                 int viewHeight,
                                 int countPerSecond,
                                 boolean isFitWidth,
                                 long startTrimSec,
                                 long endTrimSec, SamcEngine.ThumbnailUpdateListener thumbnailUpdateListener) {
        //do nothing
    }

    @Override
    public void recycleThumbnailBitmap() {
        //do nothing
    }

    /**
     * Runs seek on the engine thread and reports its state to onProgressUpdateListener, always
     * through surfaceView.post so the listener runs on the UI thread.
     */
    @Override
    public void seekTo(final Pointer pointer, final MmsaGLSurfaceView surfaceView, final VideoEditor videoEditor, final OnProgressUpdateListener onProgressUpdateListener) {
        // Cancels queued seek and preview work first, so only the newest request runs when the
        // engine thread becomes free.
        LooperThread.getHandler("engine.thread").removeCallbacks(runnableSeekVideo);
        LooperThread.getHandler("engine.thread").removeCallbacks(runnablePreview);
        runnablePreview = new Runnable() {
            @Override
            public void run() {
                surfaceView.post(new Runnable() {
                    @Override
                    public void run() {
                        // -1 marks the start of the work, before any editor setup.
                        onProgressUpdateListener.onProgressUpdate(-1, 0f);
                    }
                });

                try {
                    seek(pointer, surfaceView, videoEditor, new OnProgressUpdateListener() {
                        @Override
                        public void onProgressUpdate(final int currentTask, final float percentage) {
                            // Only task codes 0, 1 and -4 from the editor are forwarded; all other
                            // codes are dropped here.
                            if(currentTask == 0 ||currentTask == 1||currentTask == -4) {
                                surfaceView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        onProgressUpdateListener.onProgressUpdate(currentTask, percentage);
                                    }
                                });
                            }
                        }
                    });
                    surfaceView.post(new Runnable() {
                        @Override
                        public void run() {
                            // -2 is sent after seek returns normally.
                            onProgressUpdateListener.onProgressUpdate(-2, 0f);
                        }
                    });
                } catch (RuntimeException e) {
                    // Only RuntimeException is caught; it is reported to the listener as -3.
                    e.printStackTrace();
                    surfaceView.post(new Runnable() {
                        @Override
                        public void run() {
                            onProgressUpdateListener.onProgressUpdate(-3, 0f);
                        }
                    });
                }
            }
        };
        LooperThread.post("engine.thread", runnablePreview);
    }

    /**
     * Same flow as seekTo, but it runs startPrview for playback with audio. -4 from the first
     * rendered frame reaches the listener through the filter below.
     */
    @Override
    public void playPreview(final Pointer pointer, final MmsaGLSurfaceView surfaceView, final VideoEditor videoEditor, final OnProgressUpdateListener onProgressUpdateListener) {
        LooperThread.getHandler("engine.thread").removeCallbacks(runnableSeekVideo);
        LooperThread.getHandler("engine.thread").removeCallbacks(runnablePreview);
        runnablePreview = new Runnable() {
            @Override
            public void run() {
                surfaceView.post(new Runnable() {
                    @Override
                    public void run() {
                        onProgressUpdateListener.onProgressUpdate(-1, 0f);
                    }
                });

                try {
                    startPrview(pointer, surfaceView, videoEditor, new OnProgressUpdateListener() {
                        @Override
                        public void onProgressUpdate(final int currentTask, final float percentage) {
                            // The same filter as in seekTo; -4 is the first-swap signal raised
                            // inside startPrview.
                            if (currentTask == 0 || currentTask == 1|| currentTask == -4) {
                                surfaceView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        onProgressUpdateListener.onProgressUpdate(currentTask, percentage);
                                    }
                                });
                            }
                        }
                    });
                    surfaceView.post(new Runnable() {
                        @Override
                        public void run() {
                            onProgressUpdateListener.onProgressUpdate(-2, 0f);
                        }
                    });
                } catch (RuntimeException e) {
                    e.printStackTrace();
                    surfaceView.post(new Runnable() {
                        @Override
                        public void run() {
                            onProgressUpdateListener.onProgressUpdate(-3, 0f);
                        }
                    });
                }
            }
        };
        LooperThread.post("engine.thread", runnablePreview);
    }

    /**
     * Returns the project's total time in ms, or 0 when no timelapse project is selected.
     */
    @Override
    public long getOutputVideoDuration(){
        TimelapseProject timelapseProject = samcApplication.getItemStore().getCurrentTimelapseProject();
        if(timelapseProject != null){
            return timelapseProject.getTotalTimeMs();
        }else{
            return 0;
        }
    }

    /**
     * Requires a current timelapse project and a non-empty media list from CTEngine, since both
     * are dereferenced without checks. Image clips start at offset start: 0, or the header length
     * on export. Each effect and the music are placed on the same timeline offsets.
     */
    private void prepareAndSetMedia(Context context, VideoEditor videoEditor, FromAction fromAction) {
        TimelapseProject timelapseProject = samcApplication.getItemStore().getCurrentTimelapseProject();
        File fProject = new File(timelapseProject.folder);
        Log.i(TAG, "::currentTimelapseProject:" + timelapseProject.folder);
        CTEngine ctEngine = new CTEngine(context);
        // On Android Q and later, CTEngine receives only the folder name; on older releases it
        // receives the absolute path.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ctEngine.setTimelapseFolderPathQ(fProject.getName());
        } else {
            ctEngine.setTimelapseFolderPath(fProject.getAbsolutePath());
        }
        ctEngine.setPan(timelapseProject.panType);
        ctEngine.setZoom(timelapseProject.zoomType);
        ctEngine.setTrim(timelapseProject.trimLeft, timelapseProject.trimRight);
        List<ImageItem> imageItems = ctEngine.getMediaList();
        // Stores the computed list on the project so other code can read the same frames.
        timelapseProject.mediaList = imageItems;
        // start is where the first image begins on the timeline; end becomes the timeline end of
        // the last image.
        long start = 0;
        long end = 0;
        List<MediaDescriptor> listMD = new ArrayList<>();
        // The header is added only when exporting and a credit detail exists. Preview and seek
        // always start images at 0.
        if (samcApplication.getCreditStore().getExportCreditDetail() != null && fromAction == FromAction.EXPORT) {
            CreditDetail credit = samcApplication.getCreditStore().getExportCreditDetail();
            VideoItem headerItem = new VideoItem(credit.headerFilePath);
            SamcUtil.getVideoMetaData(headerItem);
            MediaDescriptor headerDescriptor = new MediaDescriptor();
            headerDescriptor.mediaPath = headerItem.getVideoPath();
            headerDescriptor.type = MediaType.MV_MVVE_MEDIA_VIDEO;
            long headerDuration = headerItem.getVideoDuration();
            // The header plays in full from timeline 0; its duration is narrowed to int for
            // Interval.
            headerDescriptor.setMediaInterval(new Interval(0, (int) headerDuration));
            headerDescriptor.setEdlInterval(new Interval(0, (int) headerDuration));
            headerDescriptor.volumeLevel = 100;
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
                headerDescriptor.fileDescriptor = -1;
            }
            listMD.add(headerDescriptor);
            // Adds a fade over the header's last 700 ms. The descriptor is already in listMD by
            // reference, so adding the effect afterwards still takes effect.
            addFadeOutEffect(headerDescriptor, credit.color);
            // Shifts every image by the header length. For example, a 3000 ms header puts an image
            // whose interval is 0..500 ms at 3000..3500 on the timeline.
            start = headerDuration;
        }
        // Each image plays its own 0..duration range and is placed at start plus its interval
        // offsets. The loop leaves end at start plus the last item's end time.
        for (int i = 0, len = imageItems.size(); i < len; i++) {
            ImageItem currentItem = imageItems.get(i);
            MediaDescriptor mediaDescriptor = new MediaDescriptor();
            mediaDescriptor.type = MediaType.MV_MVVE_MEDIA_IMAGE;
            mediaDescriptor.mediaPath = currentItem.imagePath;
            mediaDescriptor.mediaInterval = new Interval(0, (int) currentItem.intervalUs.getDurationMs());
            end = start + currentItem.intervalUs.getEndMs();
            mediaDescriptor.edlInterval = new Interval((int) (start + currentItem.intervalUs.getStartMs()), (int) end);
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
                mediaDescriptor.fileDescriptor = -1;
            }
            listMD.add(mediaDescriptor);
        }
        // The footer is appended under the same export-and-credit condition as the header.
        if (samcApplication.getCreditStore().getExportCreditDetail() != null && fromAction == FromAction.EXPORT) {
            CreditDetail credit = samcApplication.getCreditStore().getExportCreditDetail();
            VideoItem footerItem = new VideoItem(credit.footerFilePath);
            SamcUtil.getVideoMetaData(footerItem);
            MediaDescriptor footerDescriptor = new MediaDescriptor();
            footerDescriptor.mediaPath = footerItem.getVideoPath();
            footerDescriptor.type = MediaType.MV_MVVE_MEDIA_VIDEO;
            long footerDuration = footerItem.getVideoDuration();
            footerDescriptor.setMediaInterval(new Interval(0, (int) footerDuration));
            // The footer starts exactly where the last image ends. With end 13000 and a 2000 ms
            // footer, it spans 13000..15000.
            footerDescriptor.setEdlInterval(new Interval((int) end, (int) (end + footerDuration)));
            footerDescriptor.volumeLevel = 100;
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
                footerDescriptor.fileDescriptor = -1;
            }
            listMD.add(footerDescriptor);
            // Adds a fade over the footer's first 700 ms.
            addFadeInEffect(footerDescriptor, credit.color);
        }

        videoEditor.setMedia(listMD.toArray(new MediaDescriptor[listMD.size()]));

        // One crop effect covers only the image span start..end, so the credit clips are not
        // cropped.
        EffectsDescriptor ed = new EffectsDescriptor();
        ed.effectID = EffectID.E_MVVE_CROP_EFFECT;
        ed.edlInterval = new Interval((int) start, (int) end);
        // Four animated parameters: the X0 and Y0 corner and the X3 and Y3 corner of the crop.
        int len = 4;
        ed.paramList = new EffectParam[len];
        ImageItem firstItem = imageItems.get(0);
        ImageItem lastItem = imageItems.get(imageItems.size() - 1);
        // The first item's start frame and the last item's end frame are converted to percentages
        // of each item's original rect, giving the crop at the two ends.
        Rect crop_first = calculateValue(firstItem.startFrame, firstItem.originalRect);
        Rect crop_last = calculateValue(lastItem.endFrame, lastItem.originalRect);

        // Each parameter moves from the first crop at time 0 to the last crop at time 1000. The
        // fades below use the same pair over a 700 ms span.
        ed.paramList[0] = new EffectParam(ParamIds.MVVEEffects_CropParams.ECrop_TexPosX0.ordinal(), 2, new AnimSeg[]{new AnimSeg(), new AnimSeg()});
        ed.paramList[0].seg[0].time = 0;
        ed.paramList[0].seg[0].value = crop_first.left;
        ed.paramList[0].seg[1].time = 1000;
        ed.paramList[0].seg[1].value = crop_last.left;

        ed.paramList[1] = new EffectParam(ParamIds.MVVEEffects_CropParams.ECrop_TexPosY0.ordinal(), 2, new AnimSeg[]{new AnimSeg(), new AnimSeg()});
        ed.paramList[1].seg[0].time = 0;
        ed.paramList[1].seg[0].value = crop_first.top;
        ed.paramList[1].seg[1].time = 1000;
        ed.paramList[1].seg[1].value = crop_last.top;

        ed.paramList[2] = new EffectParam(ParamIds.MVVEEffects_CropParams.ECrop_TexPosX3.ordinal(), 2, new AnimSeg[]{new AnimSeg(), new AnimSeg()});
        ed.paramList[2].seg[0].time = 0;
        ed.paramList[2].seg[0].value = crop_first.right;
        ed.paramList[2].seg[1].time = 1000;
        ed.paramList[2].seg[1].value = crop_last.right;

        ed.paramList[3] = new EffectParam(ParamIds.MVVEEffects_CropParams.ECrop_TexPosY3.ordinal(), 2, new AnimSeg[]{new AnimSeg(), new AnimSeg()});
        ed.paramList[3].seg[0].time = 0;
        ed.paramList[3].seg[0].value = crop_first.bottom;
        ed.paramList[3].seg[1].time = 1000;
        ed.paramList[3].seg[1].value = crop_last.bottom;

        // Passes this crop as the only entry in the video effects array.
        videoEditor.setVideoEffects(new EffectsDescriptor[]{ed});

        MusicItem musicItem = samcApplication.getItemStore().getCurrentProjectMusicItem();
        //set music
        MusicDescriptor musicDescriptor = null;
        if (musicItem != null) {
            musicDescriptor = new MusicDescriptor();
            musicDescriptor.mediaPath = musicItem.getData();
            // Music is cut to the shorter of the image span and the trimmed music. For example, an
            // image span of 10000 ms with a trim of 4000..20000 gives 10000, so the media range is
            // 4000..14000 and the timeline range is start..start+10000.
            long durationToSet = Math.min(end - start, musicItem.getTrimInterval().getDuration());
            musicDescriptor.setMediaInterval(new Interval((int) musicItem.getTrimInterval().getStartTimeMs(), (int) (musicItem.getTrimInterval().getStartTimeMs() + durationToSet)));
            musicDescriptor.setEdlInterval(new Interval((int) start, (int) (start + durationToSet)));
            musicDescriptor.volumeLevel = calculateVoluemLevelForMusic(musicItem);

            // Fade lengths come from shared constants, not from the music item.
            musicDescriptor.fadeInDuration = SamcConstants.MUSIC_FADE_IN_DURATION;
            musicDescriptor.fadeOutDuration = SamcConstants.MUSIC_FADE_OUT_DURATION;
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
                musicDescriptor.fileDescriptor = -1;
            }
        }

        // Passes null when there is no music item, so the editor is told that no music is set.
        if (musicItem != null) {
            videoEditor.setMusic(new MusicDescriptor[]{musicDescriptor});
        } else {
            videoEditor.setMusic(null);
        }
    }

    /**
     * Reads the descriptor's timeline interval, so that interval must be set before this call. The
     * fade covers the first 700 ms of the interval.
     */
    private void addFadeInEffect(MediaDescriptor mediaDescriptor, int color) {
        EffectsDescriptor ed = createFadeInOutEffect(true, color);
        ed.edlInterval = new Interval(mediaDescriptor.edlInterval.startTimeMSec, mediaDescriptor.edlInterval.startTimeMSec + 700);
        addEffect(mediaDescriptor, ed);
    }

    /**
     * The fade covers the last 700 ms of the descriptor's timeline interval.
     */
    private void addFadeOutEffect(MediaDescriptor mediaDescriptor, int color) {
        EffectsDescriptor ed = createFadeInOutEffect(false, color);
        ed.edlInterval = new Interval(mediaDescriptor.edlInterval.endTimeMSec - 700, mediaDescriptor.edlInterval.endTimeMSec);
        addEffect(mediaDescriptor, ed);
    }

    /**
     * Builds a fade with two parameters. The colour is held constant across the effect. The blend
     * factor goes from 100 to 0 for a fade-in and from 0 to 100 for a fade-out.
     */
    private EffectsDescriptor createFadeInOutEffect(boolean isFadeIn, int color) {
        EffectsDescriptor ed = new EffectsDescriptor();
        ed.effectID = EffectID.E_MVVE_FADE_EFFECT;

        ed.paramList = new EffectParam[]{new EffectParam(), new EffectParam()};
        ed.paramList[0].numSeg = 2;
        ed.paramList[0].paramId = ParamIds.MVVEEffects_FadeParams.EFade_RGBColor.ordinal();
        ed.paramList[0].seg = new AnimSeg[]{new AnimSeg(), new AnimSeg()};
        ed.paramList[0].seg[0].time = 0;
        ed.paramList[0].seg[0].value = color;
        ed.paramList[0].seg[1].time = 1000;
        ed.paramList[0].seg[1].value = color;

        ed.paramList[1].numSeg = 2;
        ed.paramList[1].paramId = ParamIds.MVVEEffects_FadeParams.EFade_BlendFactor.ordinal();
        ed.paramList[1].seg = new AnimSeg[]{new AnimSeg(), new AnimSeg()};
        if (isFadeIn) {
            ed.paramList[1].seg[0].time = 0;
            ed.paramList[1].seg[0].value = 100;
            ed.paramList[1].seg[1].time = 1000;
            ed.paramList[1].seg[1].value = 0;
        } else {
            ed.paramList[1].seg[0].time = 0;
            ed.paramList[1].seg[0].value = 0;
            ed.paramList[1].seg[1].time = 1000;
            ed.paramList[1].seg[1].value = 100;
        }

        return ed;
    }

    /**
     * Appends the effect to the descriptor's segment effects. The array is rebuilt one entry
     * longer because Java arrays cannot grow; a null array becomes a single-entry array.
     */
    private void addEffect(MediaDescriptor mediaDesc, EffectsDescriptor effectsDesc) {
        if (mediaDesc.segEffects != null) {
            List<EffectsDescriptor> l = new ArrayList<EffectsDescriptor>(Arrays.asList(mediaDesc.segEffects));
            l.add(effectsDesc);
            EffectsDescriptor[] newArray = l.toArray(new EffectsDescriptor[0]);
            mediaDesc.segEffects = newArray;
        } else {
            mediaDesc.segEffects = new EffectsDescriptor[]{effectsDesc};
        }
    }

    /**
     * Any setting of 50 or more gives full volume 100. Below 50 the result is r*100/(100-r),
     * truncated: 0 gives 0, 25 gives 33, and 40 gives 66.
     */
    private int calculateVoluemLevelForMusic(MusicItem musicItem) {
        int musicVideoRatio = musicItem.getMusicVolume();
        if (musicVideoRatio >= 50) {
            return 100;
        } else {
            //scale [0,50] to [0,100]
            return (int) (musicVideoRatio * 100f / (100 - musicVideoRatio));
        }
    }

    /**
     * Converts each edge to a rounded percentage of the original width or height. For example,
     * left 1000 in a 4000-wide original gives 25.
     */
    private Rect calculateValue(RectF rectf, RectF originRect) {
        Rect rect = new Rect();
        rect.left = Math.round(rectf.left * 100 / originRect.width());
        rect.top = Math.round(rectf.top * 100 / originRect.height());
        rect.right = Math.round(rectf.right * 100 / originRect.width());
        rect.bottom = Math.round(rectf.bottom * 100 / originRect.height());
        return rect;
    }

    /**
     * Shares the instance lock with save, so preview setup and export never run at the same time
     * on one strategy object.
     */
    private synchronized void startPrview(final Pointer pointer, final MmsaGLSurfaceView surfaceView, VideoEditor videoEditor, final OnProgressUpdateListener listener) {
        if (videoEditor != null && videoEditor.isNeedToInit()) {
            videoEditor.init();
        }

        // Rebuilds the whole timeline on every play, so changes to the project or music since the
        // last call are picked up.
        prepareAndSetMedia(surfaceView.getContext(), videoEditor, FromAction.PREVIEW);

        // Registers the target surface and preview mode on the shared Engine before the editor
        // renders.
        Engine.getInstance().setMmsaGLSurfaceView(surfaceView);
        Engine.getInstance().setPreview(true);
        // Preview renders at a fixed 1280x720 and 30 fps.
        PreviewParam pp = new PreviewParam();
        pp.frameRate = 30;
        pp.height = 720;
        pp.width = 1280;
        videoEditor.setPreviewParam(pp);

        // Creates a 44.1 kHz stereo 16-bit PCM stream track using the platform's minimum buffer
        // size. It starts playing before the editor writes frames to it.
        int buffSize = AudioTrack.getMinBufferSize(44100,
                AudioFormat.CHANNEL_OUT_STEREO,
                AudioFormat.ENCODING_PCM_16BIT);

        final AudioTrack audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC,
                44100, AudioFormat.CHANNEL_OUT_STEREO,
                AudioFormat.ENCODING_PCM_16BIT, buffSize,
                AudioTrack.MODE_STREAM);

        audioTrack.play();

        TimelapseProject timelapseProject = samcApplication.getItemStore().getCurrentTimelapseProject();
        // The pointer's factor is scaled by the total time. For example, 20000 ms with factor 0.25
        // starts playback at 5000 ms.
        int startTimeMs = (int) (timelapseProject.getTotalTimeMs() * pointer.factor);
        // If the surface is not valid, the audio track is released and nothing plays; the editor
        // is left open and no -4 is sent.
        if (!surfaceView.getHolder().getSurface().isValid()) {
            audioTrack.release();
            return;
        }

        videoEditor.playWithAudio(startTimeMs, new PreviewSurface() {
            // Makes sure -4 is reported only once, on the first swap after playback starts.
            boolean firstSwap = false;

            @Override
            public void swap() {
                surfaceView.swap();
                if (!firstSwap && listener != null) {
                    listener.onProgressUpdate(-4, 0f);
                    firstSwap = true;
                }
            }

            @Override
            public void setUpEgl() {
                surfaceView.setUpEGL(0);
            }

            @Override
            public void closeEgl() {
                surfaceView.closeEGL();
            }
        }, listener, new AudioOutCallback() {
            @Override
            public void onAudioFrameUpdate(byte[] bytes, int sizeInBytes, long timeStampMs) {
                try {
                    audioTrack.write(bytes, 0, sizeInBytes);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public int getMaximumAudioOutprogressDifferent() {
                return AUDIO_DROP_FRAME_INTERVAL;
            }
        });
        // Runs after playWithAudio returns: it releases the audio track, then closes the encoder
        // and the editor.
        audioTrack.release();
        closeEncoder(null);


        videoEditor.close();
    }


    /**
     * Same setup as startPrview, but it renders the single position through videoEditor.seek with
     * no audio track. This method is not synchronized.
     */
    public void seek(final Pointer pointer, final MmsaGLSurfaceView surfaceView, VideoEditor videoEditor, final OnProgressUpdateListener listener) {
        if (videoEditor != null && videoEditor.isNeedToInit()) {
            videoEditor.init();
        }

        prepareAndSetMedia(surfaceView.getContext(), videoEditor, FromAction.SEEK);

        Engine.getInstance().setMmsaGLSurfaceView(surfaceView);
        Engine.getInstance().setPreview(true);
        PreviewParam pp = new PreviewParam();
        pp.frameRate = 30;
        pp.height = 720;
        pp.width = 1280;
        videoEditor.setPreviewParam(pp);


        TimelapseProject timelapseProject = samcApplication.getItemStore().getCurrentTimelapseProject();
        // The same factor-to-millisecond conversion as in startPrview.
        int startTimeMs = (int) (timelapseProject.getTotalTimeMs() * pointer.factor);
        // An invalid surface ends the call quietly; the caller still reports -2.
        if (!surfaceView.getHolder().getSurface().isValid()) {
            return;
        }

        videoEditor.seek(startTimeMs, new PreviewSurface() {

            @Override
            public void swap() {
                surfaceView.swap();
            }

            @Override
            public void setUpEgl() {
                surfaceView.setUpEGL(0);
            }

            @Override
            public void closeEgl() {
                surfaceView.closeEGL();
            }
        }, listener);

    }

    /**
     * Builds the timeline with EXPORT so the credit clips are included, then saves with the given
     * parameters and closes the editor.
     */
    public synchronized void save(final Context context, final SaveParam saveParam, VideoEditor videoEditor, final OnProgressUpdateListener listener) {
        if (videoEditor != null && videoEditor.isNeedToInit()) {
            videoEditor.init();
        }

        prepareAndSetMedia(context, videoEditor, FromAction.EXPORT);

        // Sets the application flag after the media is prepared and before saving starts.
        samcApplication.setCompletePreparedAndSetMedia(true);
        videoEditor.save(saveParam, listener);
        videoEditor.close();

    }

    /**
     * Runs save on AsyncTask's thread pool. onPreExecute, onProgressUpdate and onPostExecute
     * deliver -1, the progress values and the final code on the main thread.
     */
    @Override
    public void export(final Context context, final SaveParam saveParam, final VideoEditor videoEditor, final OnProgressUpdateListener onProgressUpdateListener) {
        new AsyncTask<Void, Object, Integer>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                onProgressUpdateListener.onProgressUpdate(-1, 0f);
            }

            @Override
            protected void onPostExecute(Integer currentTask) {
                onProgressUpdateListener.onProgressUpdate(currentTask, 0f);
                super.onPostExecute(currentTask);
            }

            @Override
            protected void onProgressUpdate(Object... values) {
                // values come from publishProgress as a boxed int task code followed by a boxed
                // float percentage.
                onProgressUpdateListener.onProgressUpdate((int) values[0], (float) values[1]);
                super.onProgressUpdate(values);
            }

            @Override
            protected Integer doInBackground(Void... voids) {
                try {
                    save(context, saveParam, videoEditor, new OnProgressUpdateListener() {
                        @Override
                        public void onProgressUpdate(int currentTask, float percentage) {
                            // Unlike seekTo and playPreview, every task code from save is
                            // forwarded, with no filtering.
                            publishProgress(currentTask, percentage);
                        }
                    });
                    // -2 means the save returned normally and -3 means a RuntimeException;
                    // onPostExecute passes either code on with 0f.
                    return -2;
                } catch (RuntimeException e) {
                    e.printStackTrace();
                    return -3;
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}

/*
 * Mixes several video players and audio players into one recorded output and shows the same mixed
 * frame on a display surface. startRecording sets the state, starts a clock that ticks every 10 ms
 * on the CURRENT_TIME thread, and sets up EGL, the players and the recorder on GL_THREAD. Once the
 * recorder and every audio player report prepared, the state becomes CAN_ADD_INPUT and callers
 * pick frames with addToOutput and removeFromOutput. Each player frame callback reaches
 * OnFrameAvailable, which draws only when all editor frames are ready. Sync offsets plus start
 * times decide when synced players become addable or resume.
 */
package com.dranoto.dsg.mmas.api.advancevideomixer;

import android.opengl.GLES20;
import android.util.Log;
import android.view.SurfaceHolder;

import com.dranoto.dsg.mmap.api.os.util.LooperThread;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Registers itself as the frame listener of each video player and the audio data listener of each
 * audio player, so player callbacks drive drawing and audio capture.
 */
public class AdvanceVideoMixer implements VmMediaPlayer.VmOnFrameAvailableListener, VmAudioPlayer.OnAudioDataAvaiableListener {
    private static final String TAG = "com.dranoto.dsg.mmas.api.advancevideomixer.AdvanceVideoMixer";
    /**
     * Looper thread names handed to LooperThread: the recorder clock loop, the thread that owns
     * the EGL context, and the thread that runs delayed synced plays.
     */
    private static final String CURRENT_TIME = "AdvanceVideoMixer.CURRENT_TIME";
    private static final String GL_THREAD = "AdvanceVideoMixer.GL_THREAD";
    private static final String SYNC_PLAY_THREAD = "AdvanceVideoMixer.SYNC_PLAY_THREAD";
    /**
     * Holds only one transition; a new addTransition replaces the reference.
     */
    VmTransitionFrame transitionFrame;
    private VmVideoRecorder videoRecorder;
    private OnProgressUpdateListener listener;
    private OnCanAddStateChangedListener onCanAddStateChangedListener;
    private OutputParam outputParam;
    /**
     * Recorder clock in nanoseconds; it is passed to videoRecorder.beforeDrawFrame as the frame
     * time and compared against sync thresholds.
     */
    private long currentTimeNs;
    /**
     * System.nanoTime of the previous clock tick, used to measure the next elapsed step.
     */
    private long lastCurrentTimeNs;
    private EGLSetup eglSetup;
    // list of media which is contributed to the output video
    List<VmFrame> addToOutputList;
    // list of media players that can currently be added to the output
    private List<VmMediaPlayer> canTouch;
    /**
     * Fade lengths in milliseconds; the clock turns them into nanoseconds by multiplying by 1000 *
     * 1000.
     */
    private float audioFadeIn = 1000;
    private float audioFadeOut = 1000;
    private VmTextureRender externalTextureRender;
    private VmTextureRender normalTextureRender;
    private List<VmMediaPlayer> mediaPlayers = new ArrayList<>();
    private List<VmAudioPlayer> audioPlayers = new ArrayList<>();
    private VmMediaEditor mediaEditor;
    private SurfaceHolder outputSurfaceHolder;
    State state = new State();
    /**
     * -1 means not ending; addFinalVideo sets it to the clock value, which switches the audio from
     * fade-in to fade-out.
     */
    private long currentTimeNsEnding = -1;
    /**
     * Offset per synced player in microseconds, stored as the negative of that player's position
     * at the sync moment, so the difference of two offsets is how far apart the players run.
     */
    private Map<VmPlayer, Long> syncedMediaPlayers;
    /**
     * Delayed plays posted by playSynced that have not run yet, kept so stopSynced can cancel
     * them.
     */
    private List<Runnable> runnables;
    /**
     * Start position per player in microseconds, used as the play or prepare start and added to
     * the sync offset when working out thresholds.
     */
    private Map<VmPlayer, Long> startTimes;
    /**
     * Smallest offset plus start time over the synced players; subtracting it lets the earliest
     * synced player be addable at clock zero.
     */
    private long minSyncTime;

    public AdvanceVideoMixer() {
        addToOutputList = new ArrayList<>();
        canTouch = new ArrayList<>();
        syncedMediaPlayers = new HashMap<>();
        runnables = new ArrayList<>();
        startTimes = new HashMap<>();
        mediaEditor = new VmMediaEditor();
    }

    /**
     * The list is locked because the clock thread iterates it while holding the same lock.
     */
    public void addMediaPlayer(VmMediaPlayer mediaPlayer) {
        synchronized (mediaPlayers) {
            mediaPlayers.add(mediaPlayer);
        }
    }

    public boolean removeMediaPlayer(VmMediaPlayer mediaPlayer) {
        synchronized (mediaPlayers) {
            return mediaPlayers.remove(mediaPlayer);
        }
    }


    public void startRecording(final OutputParam outputParam, OnProgressUpdateListener listener) {
        synchronized (state) {//recording requested by user
            state.state = State.StateEnum.RECORDING_REQUESTED;
        }
        this.outputParam = outputParam;
        this.listener = listener;
        currentTimeNsEnding = -1;
        currentTimeNs = 0;
        lastCurrentTimeNs = System.nanoTime();
        // The runnable passes itself so setCurrentRecorderTime can post it again after each tick.
        LooperThread.post(CURRENT_TIME, new Runnable() {
            @Override
            public void run() {
                setCurrentRecorderTime(this);
            }
        });

        // EGL has to exist before the private startRecording runs, because the players and the
        // recorder are handed eglSetup there.
        LooperThread.post(GL_THREAD, new Runnable() {
            @Override
            public void run() {
                initEgl();
                startRecording();
            }
        });

    }


    private void initEgl() {
        // Uses outputSurfaceHolder, so setOutputSurface has to be called before recording starts.
        eglSetup = new EGLSetup(outputParam.width, outputParam.height);
        eglSetup.createSurface(outputSurfaceHolder);
        externalTextureRender =
                new VmTextureRender
                        (VmTextureRender.TextureType.EXTERNAL);
        externalTextureRender.validate();
        normalTextureRender =
                new VmTextureRender
                        (VmTextureRender.TextureType.NORMAL);
        normalTextureRender.validate();
    }


    private void startRecording() {
        videoRecorder = null;
        // Tracks the audio players and the recorder that have not yet reported prepared; video
        // players are started but not tracked.
        final List<Object> componentsToPrepare = new ArrayList<>();
        canTouch.clear();
        // Computed from the sync offsets and start times that were set before recording starts.
        calculateMinSyncTime();
        for (final VmMediaPlayer mediaPlayer : mediaPlayers) {
            mediaPlayer.setEglSetup(eglSetup, GL_THREAD);
            mediaPlayer.setOnFrameAvailableListener(this);
            Long start = startTimes.get(mediaPlayer);
            // play takes a microsecond position; players without a start time start at 0.
            if (start == null)
                mediaPlayer.play(true, false, 0);
            else
                mediaPlayer.play(true, false, start);
        }
        for (VmAudioPlayer audioPlayer : audioPlayers) {
            // Added before prepare is called, so a prepared callback always finds the entry to
            // remove.
            componentsToPrepare.add(audioPlayer);
            Long start = startTimes.get(audioPlayer);
            if (start != null) {
                audioPlayer.prepare(false, false, start, new OnComponentPreparedListener() {
                    @Override
                    public void onPrepared(Object o) {
                        onComponentPrepared(componentsToPrepare, o);
                    }
                });
            } else {
                audioPlayer.prepare(false, false, 0, new OnComponentPreparedListener() {
                    @Override
                    public void onPrepared(Object o) {
                        onComponentPrepared(componentsToPrepare, o);
                    }
                });
            }
            audioPlayer.setOnAudioDataAvaiableListener(this);
        }

        videoRecorder = new VmVideoRecorder();
        // The recorder takes audio only when there is at least one audio player.
        videoRecorder.setScopeEnableAudio(!audioPlayers.isEmpty());
        componentsToPrepare.add(videoRecorder);
        videoRecorder.init(outputParam, listener);
        videoRecorder.setEglSetup(eglSetup, GL_THREAD);
        videoRecorder.startRecording(new OnComponentPreparedListener() {
            @Override
            public void onPrepared(Object o) {
                onComponentPrepared(componentsToPrepare, o);
            }
        });

    }

    /**
     * Synchronized because prepared callbacks may come from different threads; clearing canTouch
     * once all components are ready makes the next clock tick build the addable list again and
     * notify the listener.
     */
    synchronized private void onComponentPrepared(List<Object> componentToPrepare, Object o) {
        componentToPrepare.remove(o);
        if (componentToPrepare.isEmpty()) {
            synchronized (state) {
                state.state = State.StateEnum.CAN_ADD_INPUT;
                canTouch.clear();
            }
        }
    }

    // advances the recorder clock every 10 ms and updates audio volume and which players can be added
    private void setCurrentRecorderTime(Runnable reRun) {
        synchronized (addToOutputList) {
            long currentTime = System.nanoTime();
            long elapsed = 0;
            // While nothing is in the output the clock is frozen, so recorder time counts only
            // time with content.
            if (addToOutputList.isEmpty()) {
                elapsed = 0;
            } else {
                elapsed = currentTime - lastCurrentTimeNs;
            }
            currentTimeNs += elapsed;
            // Updated even when frozen, so the first tick after adding content does not include
            // the idle gap.
            lastCurrentTimeNs = currentTime;
            boolean canAdd = false;
            for (VmAudioPlayer audioPlayer : audioPlayers) {
                // Audio plays only while at least one frame is in the output.
                audioPlayer.setPlay(!addToOutputList.isEmpty());

                if (currentTimeNsEnding > 0) {
                    // Fade-out: with 1000 ms, 250 ms of clock after the ending mark gives 1 - 0.25
                    // = 0.75.
                    audioPlayer.setVolumeLevel(1 - (currentTimeNs - currentTimeNsEnding) * 1.f / (audioFadeOut * 1000 * 1000));
                } else {
                    // Fade-in: with 1000 ms, a clock of 500 ms gives 0.5; the value keeps growing
                    // past 1 afterwards.
                    audioPlayer.setVolumeLevel(currentTimeNs * 1.f / (audioFadeIn * 1000 * 1000));
                }
            }
            synchronized (mediaPlayers) {
                for (VmMediaPlayer mediaPlayer : mediaPlayers) {
                    synchronized (canTouch) {
                        // A synced player becomes addable once the clock reaches (offset -
                        // minSyncTime + start) * 1000 ns; with offset -2000000, start 0 and
                        // minSyncTime -5000000 that is 3000000 us, so 3 s of clock.
                        if (syncedMediaPlayers.containsKey(mediaPlayer)) {
                            Long shiftedUs1 = syncedMediaPlayers.get(mediaPlayer);
                            if (shiftedUs1 == null) shiftedUs1 = 0l;
                            Long shiftedUs2 = startTimes.get(mediaPlayer);
                            if (shiftedUs2 == null) shiftedUs2 = 0l;
                            if (
                                    currentTimeNs >= (shiftedUs1 - minSyncTime + shiftedUs2) * 1000
                                            &&
                                            !canTouch.contains(mediaPlayer)
                                            &&
                                            canAddCondition(mediaPlayer)
                                    ) {
                                canTouch.add(mediaPlayer);
                                canAdd = true;
                            }
                        } else if (
                                !canTouch.contains(mediaPlayer)
                                        &&
                                        canAddCondition(mediaPlayer)
                                ) {
                            canTouch.add(mediaPlayer);
                            canAdd = true;
                        }
                        // When looping is off, a player that has looped is withdrawn and canAdd is
                        // set so the listener gets the smaller list.
                        if (!outputParam.loopVideo && mediaPlayer.isLooped() && canTouch.contains(mediaPlayer)) {
                            canTouch.remove(mediaPlayer);
                            canAdd = true;
                        }
                    }
                    // A looped player that is neither in the output nor addable is paused.
                    if (!outputParam.loopVideo && !addToOutputList.contains(mediaPlayer) && !canTouch.contains(mediaPlayer) && mediaPlayer.isLooped()) {

                        mediaPlayer.pause();
                    }
                }
            }

            synchronized (state) {
                // Fires only when the addable set changed and recording is ready; the listener
                // gets the live canTouch list.
                if (canAdd && onCanAddStateChangedListener != null) {
                    if (state.state == State.StateEnum.CAN_ADD_INPUT) {
                        onCanAddStateChangedListener.onCanAddStateChanged(canTouch);
                    }
                }
            }
        }
        // Posted outside the lock; the loop ends when the CURRENT_TIME looper is quit.
        LooperThread.getHandler(CURRENT_TIME).postDelayed(reRun, 10);
    }

    /**
     * With loopVideo on every player qualifies; otherwise only players that have not looped yet.
     */
    private boolean canAddCondition(VmMediaPlayer mediaPlayer) {
        if (outputParam.loopVideo) {
            return outputParam.loopVideo;
        } else {
            return !mediaPlayer.isLooped();
        }
    }


    //add media to output
    public void addToOutput(VmFrame component) {
        synchronized (addToOutputList) {
            addToOutputList.add(component);
            // Resumes the frame before the editor is told the output list changed.
            resume(component);
            mediaEditor.onAddToOutputListChanged(addToOutputList, true);
        }
    }

    /**
     * A synced component resumes its whole synced group; each frame resumes at once if the clock
     * passed its threshold, otherwise after the remaining nanoseconds, e.g. threshold 3e9 and
     * clock 1e9 gives resumeAfter(2e9).
     */
    public void resume(VmFrame component) {
        if (syncedMediaPlayers.containsKey(component)) {
            for (VmPlayer vmMediaPlayer : syncedMediaPlayers.keySet()) {
                Long sheftedUs = syncedMediaPlayers.get(vmMediaPlayer);
                Long shiftedUs2 = startTimes.get(vmMediaPlayer);
                if (shiftedUs2 == null) shiftedUs2 = 0l;
                Log.i(TAG, String.format("::resume: sync=%d,%d,%d,min=%d", sheftedUs, shiftedUs2, currentTimeNs, minSyncTime));
                if (vmMediaPlayer instanceof VmFrame)
                    if (currentTimeNs >= (sheftedUs - minSyncTime + shiftedUs2) * 1000)
                        ((VmFrame) vmMediaPlayer).resume();
                    else
                        ((VmFrame) vmMediaPlayer).resumeAfter(((sheftedUs - minSyncTime + shiftedUs2) * 1000 - currentTimeNs));
            }
        } else {
            component.resume();
        }
    }

    private void calculateMinSyncTime() {
        // With no synced players the value stays Long.MAX_VALUE.
        minSyncTime = Long.MAX_VALUE;
        for (VmPlayer vmMediaPlayer : syncedMediaPlayers.keySet()) {
            Long sheftedUs = syncedMediaPlayers.get(vmMediaPlayer);
            Long shiftedUs2 = startTimes.get(vmMediaPlayer);
            if (shiftedUs2 == null) shiftedUs2 = 0l;
            long sum = sheftedUs + shiftedUs2;
            if (minSyncTime > sum) minSyncTime = sum;
        }
    }

    /**
     * A synced component pauses its whole group, and only when no member of the group is still in
     * the output.
     */
    public void pause(VmFrame component) {
        if (syncedMediaPlayers.containsKey(component)) {
            boolean pause = true;
            for (VmPlayer vmMediaPlayer : syncedMediaPlayers.keySet()) {
                if (addToOutputList.contains(vmMediaPlayer)) {//do not pause if one of the synced videos still there
                    pause = false;
                    break;
                }
            }
            if (pause) {
                for (VmPlayer vmMediaPlayer : syncedMediaPlayers.keySet()) {
                    if (vmMediaPlayer instanceof VmFrame)
                        ((VmFrame) vmMediaPlayer).pause();
                }
            }

        } else {
            component.pause();
        }
    }

    public int getNumberOfOutputMedia() {
        synchronized (addToOutputList) {
            return addToOutputList.size();
        }

    }

    public void removeFromOutput(VmFrame component) {
        synchronized (addToOutputList) {
            // The index is taken before removal so the editor learns the position the frame held.
            int lastIndex = addToOutputList.indexOf(component);
            addToOutputList.remove(component);
            mediaEditor.onRemoveFromOutput(lastIndex, component, addToOutputList, this, true);

        }
    }

    /**
     * With a null finalVideo, teardown runs at once on the GL thread; otherwise every player is
     * stopped and, after the last completion, finalVideo is played before teardown.
     */
    public void stopRecording(final String finalVideo, final long startTimeMs) {

        synchronized (state) {
            state.state = State.StateEnum.RECORDING_STOP_REQUESTED;
        }
        if (finalVideo == null) {
            LooperThread.post(GL_THREAD, new Runnable() {
                @Override
                public void run() {
                    // The recorder is stopped first, then the clock loop, then the players, audio
                    // and the display surface.
                    videoRecorder.stopRecording();//stop opengl recording first
                    LooperThread.quit(CURRENT_TIME);
                    for (VmMediaPlayer mediaPlayer : mediaPlayers) {
                        removeFromOutput(mediaPlayer);
                        mediaPlayer.stop(null);
                    }
                    for (VmAudioPlayer audioPlayer : audioPlayers) {
                        audioPlayer.stop();
                    }
                    eglSetup.destroySurface(outputSurfaceHolder);

                }
            });
        } else {
            // Players still stopping; each completion removes itself and detaches EGL, and the
            // last one starts the final video.
            final List<VmMediaPlayer> needToStop = new ArrayList<>();
            // With no players there is nothing to wait for, so the final video starts at once.
            if (mediaPlayers.isEmpty()) {
                addFinalVideo(finalVideo, startTimeMs);
                return;
            }
            for (final VmMediaPlayer mediaPlayer : mediaPlayers) {
                needToStop.add(mediaPlayer);
                mediaPlayer.stop(new VmMediaPlayer.OnCompleListener() {
                    @Override
                    public void onComplete() {
                        mediaPlayer.setOnCompleListener(null);
                        needToStop.remove(mediaPlayer);
                        mediaPlayer.setEglSetup(null, null);
                        if (needToStop.isEmpty()) {
                            addFinalVideo(finalVideo, startTimeMs);
                        }
                    }
                });
            }
        }
    }

    private void addFinalVideo(String finalVideo, final long startTimeMs) {
        // Marks the ending so the clock switches audio to fade-out over audioFadeOut ms.
        currentTimeNsEnding = currentTimeNs;
        audioFadeOut = 1000;
        final VmMediaPlayer mediaPlayer = new VmMediaPlayer();
        mediaPlayer.init(finalVideo);
        AdvanceVideoMixer.this.addMediaPlayer(mediaPlayer);
        mediaPlayer.setEglSetup(eglSetup, GL_THREAD);
        mediaPlayer.setOnFrameAvailableListener(AdvanceVideoMixer.this);
        // startTimeMs is in milliseconds and turned into the microseconds play expects.
        mediaPlayer.play(false, true, startTimeMs * 1000);
        mediaPlayer.setOnCompleListener(new VmMediaPlayer.OnCompleListener() {
            @Override
            public void onComplete() {
                mediaPlayer.setOnCompleListener(null);
                // Teardown runs on the GL thread, where the EGL context lives.
                LooperThread.post(GL_THREAD, new Runnable() {
                    @Override
                    public void run() {
                        AdvanceVideoMixer.this.removeFromOutput(mediaPlayer);
                        eglSetup.destroySurface(outputSurfaceHolder);
                        videoRecorder.stopRecording();
                        LooperThread.quit(CURRENT_TIME);
                        for (VmMediaPlayer player : mediaPlayers) {
                            player.stop(null);
                        }
                        // Drops the final-video player that this method added to mediaPlayers.
                        mediaPlayers.remove(mediaPlayer);
                        for (VmAudioPlayer audioPlayer : audioPlayers) {
                            audioPlayer.stop();
                        }

                    }
                });
            }
        });
        // Added to the output last, after the completion listener is set.
        AdvanceVideoMixer.this.addToOutput(mediaPlayer);
    }

    public void setOutputSurface(SurfaceHolder surfaceHolder) {
        outputSurfaceHolder = surfaceHolder;
    }

    public void removeOutputSurface(SurfaceHolder surfaceHolder) {
        outputSurfaceHolder = null;
    }

    // draws the output frame once every frame in the editor is ready, then releases the waiting players
    @Override
    public boolean OnFrameAvailable(VmMediaPlayer currentMediaPlayer) {
        boolean ready = true;
        synchronized (addToOutputList) {
            // Readiness is checked over the editor's frames, not over addToOutputList.
            for (VmFrame currentAddToOutputMedia : mediaEditor.mediaPlayers()) {
                if (!currentAddToOutputMedia.isFrameReady()) {
                    ready = false;
                    break;
                }
            }
            if (ready) {
                if (mediaEditor.hasMedia()) {
                    // The same frame is drawn twice: to the display surface followed by a swap,
                    // then into the recorder between beforeDrawFrame, stamped with the clock, and
                    // afterDrawFrame.
                    eglSetup.makeCurrent(outputSurfaceHolder);
                    int width = outputSurfaceHolder.getSurfaceFrame().width();
                    int height = outputSurfaceHolder.getSurfaceFrame().height();
                    // Each output frame is prepared before either draw reads it.
                    for (VmFrame component : addToOutputList) component.prepare();
                    GLES20.glViewport(0, 0, width, height);
                    VmTextureRender.clearFrame();
                    mediaEditor.drawFrames(
                            addToOutputList,
                            externalTextureRender,
                            normalTextureRender
                    );
                    eglSetup.swapBuffers(outputSurfaceHolder);
                    videoRecorder.beforeDrawFrame(currentTimeNs);
                    VmTextureRender.clearFrame();
                    mediaEditor.drawFrames(
                            addToOutputList,
                            externalTextureRender,
                            normalTextureRender
                    );
                    videoRecorder.afterDrawFrame();
                }
                // Players wait on their render locks; they are woken only after a full set of
                // ready frames has been handled, so no player runs ahead of the mix.
                for (VmMediaPlayer mediaPlayer : mediaPlayers) {
                    synchronized (mediaPlayer.getRenderLock()) {
                        mediaPlayer.getRenderLock().notifyAll();
                    }
                }

            }
        }
        return false;
    }

    public void addAudioPlayer(VmAudioPlayer audioPlayer) {
        audioPlayers.add(audioPlayer);
    }

    public void removeAudioPlayer(VmAudioPlayer audioPlayer) {
        audioPlayers.remove(audioPlayer);
    }

    @Override
    public void onAudioDataAvaiable(byte[] bytes, int offset, int size) {
        // Audio bytes from any audio player go straight into the recorder.
        videoRecorder.addAudioFrame(bytes, offset, size);
    }

    public void addTransition(int fromIndex, int toIndex) {
        // Indices follow the order in which players were added; an index out of range makes
        // ArrayList.get throw IndexOutOfBoundsException.
        VmMediaPlayer mediaPlayer1 = mediaPlayers.get(fromIndex);
        VmMediaPlayer mediaPlayer2 = mediaPlayers.get(toIndex);
        transitionFrame = new VmTransitionFrame(mediaPlayer1, mediaPlayer2);
        addToOutput(transitionFrame);
    }

    public void removeTransition(int fromIndex, int toIndex) {
        // The indices are not used; the current transition frame is removed.
        removeFromOutput(transitionFrame);
    }

    public void setTransition(float value) {
        transitionFrame.setFactor(value);
    }

    public void unSync() {
        syncedMediaPlayers.clear();
    }

    public void sync(VmPlayer mediaPlayer1, VmPlayer mediaPlayer2) {
        // Uses the players' current positions as the sync point.
        long currentTimeUs1 = mediaPlayer1.getCurrentTimeUs();
        long currentTimeUs2 = mediaPlayer2.getCurrentTimeUs();
        sync(mediaPlayer1, mediaPlayer2, currentTimeUs1, currentTimeUs2);
    }

    private void sync(VmPlayer mediaPlayer1, VmPlayer mediaPlayer2, long currentTimeUs1, long currentTimeUs2) {
        // When both players are already in the group nothing changes.
        if (syncedMediaPlayers.keySet().contains(mediaPlayer1) && syncedMediaPlayers.keySet().contains(mediaPlayer2))
            return;
        Log.i(TAG, String.format("::sync: mediaPlayer1=%s,mediaPlayer2=%s", mediaPlayer1, mediaPlayer2));
        Log.i(TAG, String.format("::sync: currentTimeUs1=%d,currentTimeUs2=%d", currentTimeUs1, currentTimeUs2));
        if (syncedMediaPlayers.keySet().contains(mediaPlayer1)) {
            // Shifts the whole group so player 1's offset becomes -currentTimeUs1: offset -3000000
            // with time 5000000 gives shift -2000000 and a new offset of -5000000.
            long sheft = -syncedMediaPlayers.get(mediaPlayer1) - currentTimeUs1;
            for (VmPlayer vmMediaPlayer : syncedMediaPlayers.keySet()) {
                long sheftedUs1 = syncedMediaPlayers.get(vmMediaPlayer);
                long shiftedUs2 = sheftedUs1 + sheft;
                syncedMediaPlayers.put(vmMediaPlayer, shiftedUs2);
            }
            // The new player joins with the negative of its own position, keeping both aligned to
            // the same moment.
            syncedMediaPlayers.put(mediaPlayer2, -currentTimeUs2);
        } else if (syncedMediaPlayers.keySet().contains(mediaPlayer2)) {
            long sheft = -syncedMediaPlayers.get(mediaPlayer2) - currentTimeUs2;
            for (VmPlayer vmMediaPlayer : syncedMediaPlayers.keySet()) {
                long sheftedUs1 = syncedMediaPlayers.get(vmMediaPlayer);
                long shiftedUs2 = sheftedUs1 + sheft;
                syncedMediaPlayers.put(vmMediaPlayer, shiftedUs2);
            }
            syncedMediaPlayers.put(mediaPlayer1, -currentTimeUs1);
        } else {
            syncedMediaPlayers.put(mediaPlayer1, -currentTimeUs1);
            syncedMediaPlayers.put(mediaPlayer2, -currentTimeUs2);
        }
        for (VmPlayer vmMediaPlayer : syncedMediaPlayers.keySet()) {
            Log.i(TAG, String.format("::sync: %s,%d", vmMediaPlayer, syncedMediaPlayers.get(vmMediaPlayer)));
        }
    }

    public void playSynced(final VmMediaPlayer mediaPlayer, long shiftedUs) {
        // shiftedUs becomes a common timeline position; each player then seeks to position +
        // offset(mediaPlayer) - offset(its own).
        shiftedUs += syncedMediaPlayers.get(mediaPlayer);
        for (final VmPlayer vmMediaPlayer : syncedMediaPlayers.keySet()) {
            long seekUs = shiftedUs - syncedMediaPlayers.get(vmMediaPlayer);
            Log.i(TAG, String.format("::playSynced: seekUs=%d,shift=%d", seekUs, shiftedUs));
            if (seekUs >= 0) {
                // With A at offset 0 and B at offset -2000000, playing A at 1000000 seeks B to
                // 3000000.
                vmMediaPlayer.play(false, true, seekUs);
            } else {
                // start this player from the beginning once its sync offset is reached
                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        synchronized (runnables) {
                            runnables.remove(this);
                        }
                        vmMediaPlayer.play(false, true, 0);
                    }
                };
                synchronized (runnables) {
                    runnables.add(runnable);
                }
                // A negative seek means the player starts later: playing B at 0 leaves A at
                // -2000000 us, which is played from 0 after 2000 ms.
                LooperThread.getHandler(SYNC_PLAY_THREAD).postDelayed(runnable, -seekUs / 1000);
            }
        }
    }

    public void seekSynced(VmMediaPlayer mediaPlayer, long shiftedUs) {
        shiftedUs += syncedMediaPlayers.get(mediaPlayer);
        for (VmPlayer vmMediaPlayer : syncedMediaPlayers.keySet()) {
            long seek = shiftedUs - syncedMediaPlayers.get(vmMediaPlayer);
            Log.i(TAG, String.format("::seekSynced: seekUs=%d", seek));
            if (seek >= 0) {
                vmMediaPlayer.seek(seek);
            } else {
                // Players whose turn on the shared timeline has not come yet wait at position 0.
                vmMediaPlayer.seek(0);//seek to start first if not ready
            }
        }
    }

    public void stopSynced() {

        for (VmPlayer vmMediaPlayer : syncedMediaPlayers.keySet()) {
            // Stops every synced player and cancels any delayed synced plays still pending.
            vmMediaPlayer.stop(null);
            synchronized (runnables) {
                for (Runnable runnable : runnables) {
                    LooperThread.getHandler(SYNC_PLAY_THREAD).removeCallbacks(runnable);
                }
            }
        }
    }

    public void setStartTime(VmPlayer player, long startTime) {
        Log.i(TAG, String.format("::setStartTime: %s,%d", player, startTime));
        // The value is in microseconds; it sets where a player starts and enters the sync
        // thresholds.
        startTimes.put(player, startTime);
    }

    public void syncAllAtStarTime() {
        // The master is the first audio player if there is one, otherwise the first video player;
        // with neither, mediaPlayers.get(0) throws.
        syncedMediaPlayers.clear();
        if (audioPlayers.isEmpty()) {
            VmMediaPlayer master = mediaPlayers.get(0);
            Long mediaPlayer1StartTime = startTimes.get(master);
            if (mediaPlayer1StartTime == null) mediaPlayer1StartTime = 0l;
            for (int i = 1; i < mediaPlayers.size(); i++) {
                VmMediaPlayer slave = mediaPlayers.get(i);
                Long mediaPlayer2StartTime = startTimes.get(slave);
                if (mediaPlayer2StartTime == null) mediaPlayer2StartTime = 0l;
                // Using start times as positions leaves each offset at minus that player's start
                // time, so offset plus start is 0 for every member and all become addable at clock
                // zero.
                sync(master, slave, mediaPlayer1StartTime, mediaPlayer2StartTime);
            }
        } else {
            VmAudioPlayer master = audioPlayers.get(0);
            Long audioPlayerStartTime = startTimes.get(master);
            if (audioPlayerStartTime == null) audioPlayerStartTime = 0l;
            for (int i = 0; i < mediaPlayers.size(); i++) {
                VmMediaPlayer slave = mediaPlayers.get(i);
                Long mediaPlayer2StartTime = startTimes.get(slave);
                if (mediaPlayer2StartTime == null) mediaPlayer2StartTime = 0l;
                sync(master, slave, audioPlayerStartTime, mediaPlayer2StartTime);
            }
        }
    }

    public OnCanAddStateChangedListener getOnCanAddStateChangedListener() {
        return onCanAddStateChangedListener;
    }

    public void setOnCanAddStateChangedListener(OnCanAddStateChangedListener onCanAddStateChangedListener) {
        this.onCanAddStateChangedListener = onCanAddStateChangedListener;
    }

    /**
     * Guarded by synchronizing on this instance; it moves from INIT to RECORDING_REQUESTED, then
     * CAN_ADD_INPUT, then RECORDING_STOP_REQUESTED.
     */
    private static class State {
        private StateEnum state = StateEnum.INIT;

        private enum StateEnum {
            INIT, RECORDING_REQUESTED, CAN_ADD_INPUT, RECORDING_STOP_REQUESTED
        }
    }

    /**
     * On the GL thread, makes a short-lived surface on the given holder, clears it to the clear
     * color, swaps it in and destroys it; eglSetup has to exist already.
     */
    public void clearSurface(final SurfaceHolder surfaceHolder) {
        LooperThread.post(GL_THREAD, new Runnable() {
            @Override
            public void run() {
                eglSetup.createSurface(surfaceHolder);
                eglSetup.makeCurrent(surfaceHolder);
                GLES20.glViewport(0, 0, surfaceHolder.getSurfaceFrame().width(), surfaceHolder.getSurfaceFrame().height());
                VmTextureRender.clearFrame();
                eglSetup.swapBuffers(surfaceHolder);
                eglSetup.destroySurface(surfaceHolder);
            }
        });
    }
}

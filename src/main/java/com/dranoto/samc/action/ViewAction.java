/*
 * Base for view commands that bundles what an execute implementation may read: a weakly held View
 * plus plain fields for progress, output, pointer, resolution and music playback state. A caller
 * fills in only the fields a given action needs and then runs it through Action.INVOKER.push,
 * which calls execute with a Context. None of the setters check their input, so any range or null
 * rule for a value has to be enforced by the subclass that reads it.
 */
package com.dranoto.samc.action;

import android.content.Context;
import android.view.View;
import android.widget.CheckBox;

import com.dranoto.samc.item.Pointer;
import com.dranoto.samc.music.adapter.MusicAdapter;

import java.lang.ref.WeakReference;

public abstract class ViewAction implements Action {

    /**
     * Only the View is held weakly; every other field, including the CheckBox and the adapter, is
     * a strong reference that lives as long as this action does.
     */
    private WeakReference<View> view;

    public void setView(View view) {
        this.view = new WeakReference<>(view);
    }

    public View getView() {
        // Call setView before this, because the reference starts null; it returns null once the
        // View has been garbage-collected.
        return view.get();
    }


    /**
     * An int state kept apart from the float progress below; both are stored exactly as given.
     */
    private int state;

    public void setProgressState(int state) {
        this.state = state;
    }

    public int getProgressState() {
        return state;
    }


    private float progress;

    public float getProgress() {
        return progress;
    }

    public void setProgress(float progress) {
        this.progress = progress;
    }


    private String outputPath;

    public String getOutputPath() {
        return outputPath;
    }

    public void setOutputPath(String outputPath) {
        this.outputPath = outputPath;
    }


    private Pointer pointer;

    public void setPointer(Pointer pointer) {
        this.pointer = pointer;
    }

    public Pointer getPointer() {
        return pointer;
    }


    private int resolution;

    public int getResolution() {
        return resolution;
    }

    public void setResolution(int resolution) {
        this.resolution = resolution;
    }

    /**
     * Unset int fields default to 0, so a subclass cannot tell an unset position from position 0.
     */
    private int selectedMusicPosition;

    public int getSelectedMusicPosition() {
        return selectedMusicPosition;
    }

    public void setSelectedMusicPosition(int selectedMusicPosition) {
        this.selectedMusicPosition = selectedMusicPosition;
    }

    private MusicAdapter musicAdapter;

    public MusicAdapter getMusicAdapter() {
        return musicAdapter;
    }

    public void setMusicAdapter(MusicAdapter musicAdapter) {
        this.musicAdapter = musicAdapter;
    }

    private int musicCurPosition;

    public int getMusicCurPosition() {
        return musicCurPosition;
    }

    public void setMusicCurPosition(int musicCurPosition) {
        this.musicCurPosition = musicCurPosition;
    }

    private int musicMixProgress;

    public int getMusicMixProgress() {
        return musicMixProgress;
    }

    public void setMusicMixProgress(int musicMixProgress) {
        this.musicMixProgress = musicMixProgress;
    }

    /**
     * Held strongly, so an action kept alive after its screen goes away also keeps this widget
     * reachable.
     */
    private CheckBox playPauseButton;

    public CheckBox getPlayPauseButton() {
        return playPauseButton;
    }

    public void setPlayPauseButton(CheckBox playPauseButton) {
        this.playPauseButton = playPauseButton;
    }

    /**
     * Subclasses do the actual work here, reading whichever of the fields above their caller set.
     */
    @Override
    abstract public void execute(Context context);

}

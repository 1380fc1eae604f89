/*
 * A Robolectric shadow of VideoEditor built on ShadowVideoEditor. nativeSetMedia keeps a copy of
 * the media per editor, and nativeSave appends the save parameters and that media to two static
 * lists; both then defer to the parent. Entry i of each list belongs to the same save. Tests call
 * clear to empty both between runs.
 */
package com.dranoto.samc.export.activity;

import com.dranoto.dsg.mmap.api.videoeditor.MediaDescriptor;
import com.dranoto.dsg.mmap.api.videoeditor.OnProgressUpdateListener;
import com.dranoto.dsg.mmap.api.videoeditor.SaveParam;
import com.dranoto.dsg.mmap.api.videoeditor.VideoEditor;
import com.dranoto.host.engine.ShadowVideoEditor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The engine stand-in, noting for each export what the engine was asked for: save parameters and media. */
@Implements(VideoEditor.class)
public class RecordingVideoEditor extends ShadowVideoEditor {

    /** One entry per export, in order. */
    public static final List<SaveParam> SAVES = Collections.synchronizedList(new ArrayList<>());
    /**
     * Entry i holds the media last set on the editor that made save i.
     */
    public static final List<List<MediaDescriptor>> SAVED_MEDIA = Collections.synchronizedList(new ArrayList<>());

    /**
     * Volatile, so a save on another thread sees the most recent media.
     */
    private volatile List<MediaDescriptor> media;

    public static void clear() {
        SAVES.clear();
        SAVED_MEDIA.clear();
    }

    @Override
    @Implementation
    protected int nativeSetMedia(MediaDescriptor[] mediaDescriptors) {
        // Cloning keeps the record unchanged if the caller later writes into its array; null stays
        // null.
        media = mediaDescriptors == null ? null : Arrays.asList(mediaDescriptors.clone());
        return super.nativeSetMedia(mediaDescriptors);
    }

    @Override
    @Implementation
    protected int nativeSave(SaveParam saveParam, OnProgressUpdateListener listener) {
        SAVES.add(saveParam);
        // Adds null if no media was set on this editor.
        SAVED_MEDIA.add(media);
        return super.nativeSave(saveParam, listener);
    }
}

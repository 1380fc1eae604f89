/*
 * Host stand-in, for running the app under Robolectric: android.media.MediaExtractor (a shadow, replacing
 * Robolectric's, which knows only tracks a test registered and has no sample times or seeking). It opens the real
 * MP4-family file given by path, content uri or file descriptor and serves its tracks (MediaFormat with MIME type,
 * width, height, duration, frame rate, rotation, sample rate, channel count, max input size) and its samples in
 * file order, with their real presentation times, sync flags and bytes, so that seeks and frame walks run on the
 * file's own timing. Sample bytes are handed on as stored (length-prefixed NAL units for H.264; a device converts
 * them to start codes), edit lists are not applied, and other containers (MP3...) fail as unsupported.
 */
package com.dranoto.host.media;

import android.content.Context;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.StandardOpenOption;
import java.util.Map;

@Implements(MediaExtractor.class)
public class HostMediaExtractor {

    private MediaFileInfo info;
    private FileChannel channel;
    private boolean ownChannel;
    private ParcelFileDescriptor pfd;
    private boolean[] selected = new boolean[0];
    /** Per track, the index of its next sample. */
    private int[] next = new int[0];

    @Implementation
    protected void setDataSource(String path) throws IOException {
        setDataSource(path, (Map<String, String>) null);
    }

    @Implementation
    protected void setDataSource(String path, Map<String, String> headers) throws IOException {
        Uri uri = Uri.parse(path);
        // Any scheme other than file fails here, whereas the platform extractor also opens network
        // sources such as http.
        if (uri.getScheme() != null && !"file".equals(uri.getScheme())) {
            throw new IOException("Failed to instantiate extractor.");
        }
        File file = new File("file".equals(uri.getScheme()) ? uri.getPath() : path);
        if (!file.isFile()) {
            throw new IOException("Failed to instantiate extractor.");
        }
        open(FileChannel.open(file.toPath(), StandardOpenOption.READ), true, 0);
    }

    @Implementation
    protected void setDataSource(Context context, Uri uri, Map<String, String> headers) throws IOException {
        File file = MediaFileInfo.fileOf(context, uri);
        if (file != null) {
            setDataSource(file.getPath());
            return;
        }
        pfd = context.getContentResolver().openFileDescriptor(uri, "r");
        if (pfd == null) {
            throw new IOException("Failed to instantiate extractor.");
        }
        open(new FileInputStream(pfd.getFileDescriptor()).getChannel(), false, 0);
    }

    @Implementation
    protected void setDataSource(FileDescriptor fd, long offset, long length) throws IOException {
        // length is ignored and samples are read up to the end of the file, whereas the platform
        // extractor reads only the given range.
        open(new FileInputStream(fd).getChannel(), false, offset);
    }

    private void open(FileChannel channel, boolean own, long offset) throws IOException {
        MediaFileInfo info = MediaFileInfo.read(channel, offset);
        if (info == null || info.tracks.isEmpty()) {
            if (own) {
                channel.close();
            }
            throw new IOException("Failed to instantiate extractor.");
        }
        this.info = info;
        this.channel = channel;
        this.ownChannel = own;
        this.selected = new boolean[info.tracks.size()];
        this.next = new int[info.tracks.size()];
    }

    @Implementation
    protected int getTrackCount() {
        return info == null ? 0 : info.tracks.size();
    }

    @Implementation
    protected MediaFormat getTrackFormat(int index) {
        MediaFileInfo.Track track = info.tracks.get(index);
        MediaFormat format;
        if (track.isVideo()) {
            format = MediaFormat.createVideoFormat(track.mime, track.width, track.height);
            format.setInteger(MediaFormat.KEY_FRAME_RATE, track.getFrameRate());
            format.setInteger(MediaFormat.KEY_ROTATION, track.rotation);
        } else {
            format = MediaFormat.createAudioFormat(track.mime, track.sampleRate, track.channelCount);
        }
        format.setLong(MediaFormat.KEY_DURATION, track.durationUs);
        // No csd-0 or csd-1 codec-specific data is set, which a device's extractor gives for H.264
        // and AAC tracks.
        format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, track.getMaxSampleSize());
        return format;
    }

    @Implementation
    protected void selectTrack(int index) {
        selected[index] = true;
        next[index] = 0;
    }

    @Implementation
    protected void unselectTrack(int index) {
        selected[index] = false;
    }

    /** The selected track whose next sample comes first in the file, or -1 when all are at their end. */
    @Implementation
    protected int getSampleTrackIndex() {
        int best = -1;
        for (int i = 0; i < selected.length; i++) {
            MediaFileInfo.Track track = info.tracks.get(i);
            if (selected[i] && next[i] < track.getSampleCount() && (best < 0
                    || track.offsets[next[i]] < info.tracks.get(best).offsets[next[best]])) {
                best = i;
            }
        }
        return best;
    }

    @Implementation
    protected long getSampleTime() {
        int t = getSampleTrackIndex();
        return t < 0 ? -1 : info.tracks.get(t).timesUs[next[t]];
    }

    @Implementation
    protected long getSampleSize() {
        int t = getSampleTrackIndex();
        return t < 0 ? -1 : info.tracks.get(t).sizes[next[t]];
    }

    @Implementation
    protected int getSampleFlags() {
        int t = getSampleTrackIndex();
        return t < 0 ? -1 : info.tracks.get(t).sync[next[t]] ? MediaExtractor.SAMPLE_FLAG_SYNC : 0;
    }

    @Implementation
    protected boolean advance() {
        int t = getSampleTrackIndex();
        if (t < 0) {
            return false;
        }
        next[t]++;
        return getSampleTrackIndex() >= 0;
    }

    @Implementation
    protected int readSampleData(ByteBuffer buffer, int offset) throws IOException {
        int t = getSampleTrackIndex();
        if (t < 0) {
            return -1;
        }
        MediaFileInfo.Track track = info.tracks.get(t);
        int size = track.sizes[next[t]];
        if (offset + size > buffer.capacity()) {
            throw new IllegalArgumentException("sample of " + size + " bytes does not fit the buffer");
        }
        ByteBuffer target = buffer.duplicate();
        target.clear();
        target.position(offset);
        target.limit(offset + size);
        long position = track.offsets[next[t]];
        while (target.hasRemaining()) {
            if (channel.read(target, position + target.position() - offset) < 0) {
                break;
            }
        }
        buffer.position(offset);
        buffer.limit(offset + size);
        return size;
    }

    /** Moves every selected track to the sync sample that mode names for timeUs. */
    @Implementation
    protected void seekTo(long timeUs, int mode) {
        for (int i = 0; i < selected.length; i++) {
            if (!selected[i]) {
                continue;
            }
            MediaFileInfo.Track track = info.tracks.get(i);
            int previous = -1;
            int following = -1;
            for (int s = 0; s < track.getSampleCount(); s++) {
                if (!track.sync[s]) {
                    continue;
                }
                if (track.timesUs[s] <= timeUs) {
                    previous = s;
                } else if (following < 0) {
                    following = s;
                }
            }
            int target;
            if (mode == MediaExtractor.SEEK_TO_NEXT_SYNC) {
                target = previous >= 0 && track.timesUs[previous] == timeUs ? previous : following;
            } else if (mode == MediaExtractor.SEEK_TO_CLOSEST_SYNC && previous >= 0 && following >= 0) {
                target = timeUs - track.timesUs[previous] <= track.timesUs[following] - timeUs ? previous : following;
            } else {
                target = previous >= 0 ? previous : following;
            }
            next[i] = target >= 0 ? target : track.getSampleCount();
        }
    }

    @Implementation
    protected long getCachedDuration() {
        return -1;
    }

    @Implementation
    protected void release() {
        try {
            if (ownChannel && channel != null) {
                channel.close();
            }
            if (pfd != null) {
                pfd.close();
            }
        } catch (IOException ignored) {
            // nothing left to release
        }
        channel = null;
        pfd = null;
        info = null;
        selected = new boolean[0];
        next = new int[0];
    }
}

/*
 * Stand-in for the native media engine "mmap_jni", for running the app under Robolectric: the MP4 work behind the
 * shadows of this package (ShadowVideoEditor, ShadowMediaReader, ShadowVideoTrimmer). It renders no pictures.
 * - readVideoInfo: frame size, frame rate and creation time of a file, read from its boxes with isoparser.
 * - Cut: appends time spans of MP4 files (video track, and the audio track when every span has a compatible one)
 *   with the mp4parser muxer (ClippedTrack, AppendTrack, DefaultMp4Builder); samples are copied, not re-encoded.
 *   A span starts at the sync sample at or before its start time, so every piece decodes on its own.
 * - encodePlain: encodes a plain H.264 MP4 with jcodec's SequenceEncoder (pure Java): each frame shows the picture
 *   that the caller hands out for its time (a still image scaled to the frame) or black.
 */
package com.dranoto.host.engine;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import org.jcodec.api.SequenceEncoder;
import org.jcodec.common.io.FileChannelWrapper;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.jcodec.common.model.Rational;
import org.mp4parser.Box;
import org.mp4parser.Container;
import org.mp4parser.IsoFile;
import org.mp4parser.PropertyBoxParserImpl;
import org.mp4parser.boxes.iso14496.part12.MediaBox;
import org.mp4parser.boxes.iso14496.part12.MovieBox;
import org.mp4parser.boxes.iso14496.part12.TrackBox;
import org.mp4parser.boxes.sampleentry.AudioSampleEntry;
import org.mp4parser.boxes.sampleentry.SampleEntry;
import org.mp4parser.boxes.sampleentry.VisualSampleEntry;
import org.mp4parser.muxer.FileRandomAccessSourceImpl;
import org.mp4parser.muxer.Movie;
import org.mp4parser.muxer.Mp4TrackImpl;
import org.mp4parser.muxer.Track;
import org.mp4parser.muxer.builder.DefaultMp4Builder;
import org.mp4parser.muxer.tracks.AppendTrack;
import org.mp4parser.muxer.tracks.ChangeTimeScaleTrack;
import org.mp4parser.muxer.tracks.ClippedTrack;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.channels.WritableByteChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class EngineMedia {

    private EngineMedia() {
    }

    /** The running job: asked whether to stop, told the progress in percent (0..100). */
    interface Job {
        boolean isStopped();

        void onProgress(float percent);
    }

    /** Thrown out of a write when the job was stopped (pause or cancel). */
    static final class StoppedException extends IOException {
        StoppedException() {
            super("stopped");
        }
    }

    /** A time span [startMs, endMs] of a media file. */
    static final class Span {
        final String path;
        final long startMs;
        final long endMs;

        Span(String path, long startMs, long endMs) {
            this.path = path;
            this.startMs = startMs;
            this.endMs = endMs;
        }
    }

    // ---------------------------------------------------------------------------------------------- stream info

    static final class VideoInfo {
        int width;
        int height;
        int fps;
        /** ms since 1970, 0 when the file holds none. */
        long creationTimeMs;
    }

    /** Reads the movie header and the first video track. Throws when the file has no moov or no video track. */
    static VideoInfo readVideoInfo(String path) throws IOException {
        FileInputStream in = new FileInputStream(path);
        try {
            IsoFile iso = new IsoFile(in.getChannel(), new PropertyBoxParserImpl().skippingBoxes("mdat"));
            MovieBox moov = iso.getMovieBox();
            if (moov == null) {
                throw new IOException("no moov box in " + path);
            }
            VideoInfo info = new VideoInfo();
            Date created = moov.getMovieHeaderBox() != null ? moov.getMovieHeaderBox().getCreationTime() : null;
            // MP4 times count from 1904: a zero field comes out before 1970 and means "not set".
            info.creationTimeMs = created != null && created.getTime() > 0 ? created.getTime() : 0;
            for (TrackBox trak : moov.getBoxes(TrackBox.class)) {
                MediaBox mdia = trak.getMediaBox();
                if (mdia == null || mdia.getHandlerBox() == null
                        || !"vide".equals(mdia.getHandlerBox().getHandlerType())) {
                    continue;
                }
                VisualSampleEntry entry = null;
                for (Box box : trak.getSampleTableBox().getSampleDescriptionBox().getBoxes()) {
                    if (box instanceof VisualSampleEntry) {
                        entry = (VisualSampleEntry) box;
                        break;
                    }
                }
                if (entry != null) {
                    info.width = entry.getWidth();
                    info.height = entry.getHeight();
                } else {
                    info.width = (int) trak.getTrackHeaderBox().getWidth();
                    info.height = (int) trak.getTrackHeaderBox().getHeight();
                }
                long samples = trak.getSampleTableBox().getSampleSizeBox().getSampleCount();
                long timescale = mdia.getMediaHeaderBox().getTimescale();
                long duration = mdia.getMediaHeaderBox().getDuration();
                info.fps = duration > 0 ? (int) Math.round(samples * (double) timescale / duration) : 0;
                return info;
            }
            throw new IOException("no video track in " + path);
        } finally {
            in.close();
        }
    }

    // ---------------------------------------------------------------------------------------------- cut/append

    /** The appended spans, ready to be written; holds the source files open until closed. */
    static final class Cut implements Closeable {
        private final Movie movie = new Movie();
        private final List<Closeable> sources = new ArrayList<Closeable>();

        /**
         * Builds the movie of the spans in the given order, or returns null when they cannot be appended (a source
         * without a video track, or video tracks of different kinds).
         */
        static Cut prepare(List<Span> spans) throws IOException {
            Cut cut = new Cut();
            try {
                if (cut.build(spans)) {
                    return cut;
                }
            } catch (IOException e) {
                cut.close();
                throw e;
            } catch (RuntimeException e) {
                cut.close();
                throw e;
            }
            cut.close();
            return null;
        }

        private boolean build(List<Span> spans) throws IOException {
            if (spans.isEmpty()) {
                return false;
            }
            Map<String, Track[]> opened = new HashMap<String, Track[]>();
            List<Track> videos = new ArrayList<Track>();
            List<Track> audios = new ArrayList<Track>();
            boolean withAudio = true;
            for (Span span : spans) {
                Track[] tracks = opened.get(span.path);
                if (tracks == null) {
                    tracks = open(span.path);
                    opened.put(span.path, tracks);
                }
                Track video = tracks[0];
                Track audio = tracks[1];
                if (video == null || video.getSamples().isEmpty()) {
                    return false;
                }
                long videoTimescale = video.getTrackMetaData().getTimescale();
                long[] range = sampleRange(video, span.startMs * videoTimescale / 1000,
                        span.endMs * videoTimescale / 1000, true);
                videos.add(new ClippedTrack(video, range[0], range[1]));
                if (audio == null || audio.getSamples().isEmpty()) {
                    withAudio = false;
                } else if (withAudio) {
                    // The audio of the same time as the video piece, which starts at a sync sample.
                    long audioTimescale = audio.getTrackMetaData().getTimescale();
                    long[] audioRange = sampleRange(audio, range[2] * audioTimescale / videoTimescale,
                            range[3] * audioTimescale / videoTimescale, false);
                    audios.add(new ClippedTrack(audio, audioRange[0], audioRange[1]));
                }
            }
            if (!sameKind(videos, false)) {
                return false;
            }
            movie.addTrack(append(videos));
            if (withAudio && sameKind(audios, true)) {
                movie.addTrack(append(audios));
            }
            return true;
        }

        /** [video track or null, audio track or null] of the file. */
        private Track[] open(String path) throws IOException {
            FileInputStream in = new FileInputStream(path);
            sources.add(in);
            RandomAccessFile file = new RandomAccessFile(path, "r");
            sources.add(file);
            // The sample data is read from the file when written out; mdat is not loaded.
            IsoFile iso = new IsoFile(in.getChannel(), new PropertyBoxParserImpl().skippingBoxes("mdat"));
            MovieBox moov = iso.getMovieBox();
            Track[] tracks = new Track[2];
            if (moov == null) {
                return tracks;
            }
            FileRandomAccessSourceImpl source = new FileRandomAccessSourceImpl(file);
            for (TrackBox trak : moov.getBoxes(TrackBox.class)) {
                MediaBox mdia = trak.getMediaBox();
                String handler = mdia != null && mdia.getHandlerBox() != null
                        ? mdia.getHandlerBox().getHandlerType() : null;
                int slot = "vide".equals(handler) ? 0 : "soun".equals(handler) ? 1 : -1;
                if (slot >= 0 && tracks[slot] == null) {
                    tracks[slot] = new Mp4TrackImpl(trak.getTrackHeaderBox().getTrackId(), iso, source,
                            path + "#" + handler);
                }
            }
            return tracks;
        }

        /**
         * Players take the decoder setup from the first sample entry only: video pieces need the same entry (codec,
         * size, parameter sets), audio pieces the same type, rate and channels.
         */
        private static boolean sameKind(List<Track> tracks, boolean audio) throws IOException {
            SampleEntry first = tracks.get(0).getSampleEntries().get(0);
            byte[] firstBytes = audio ? null : setupBytes(first);
            for (Track track : tracks) {
                for (SampleEntry entry : track.getSampleEntries()) {
                    if (!entry.getType().equals(first.getType())) {
                        return false;
                    }
                    if (!audio && !Arrays.equals(setupBytes(entry), firstBytes)) {
                        return false;
                    }
                    if (audio) {
                        if (!(entry instanceof AudioSampleEntry) || !(first instanceof AudioSampleEntry)) {
                            return false;
                        }
                        AudioSampleEntry a = (AudioSampleEntry) entry;
                        AudioSampleEntry b = (AudioSampleEntry) first;
                        if (a.getSampleRate() != b.getSampleRate() || a.getChannelCount() != b.getChannelCount()) {
                            return false;
                        }
                    }
                }
            }
            return true;
        }

        /** Size and the boxes inside a video sample entry (avcC...), without the bit rate box. */
        private static byte[] setupBytes(SampleEntry entry) throws IOException {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            if (entry instanceof VisualSampleEntry) {
                VisualSampleEntry visual = (VisualSampleEntry) entry;
                out.write(visual.getWidth() >> 8);
                out.write(visual.getWidth());
                out.write(visual.getHeight() >> 8);
                out.write(visual.getHeight());
            }
            for (Box box : entry.getBoxes()) {
                if (!"btrt".equals(box.getType())) {
                    box.getBox(Channels.newChannel(out));
                }
            }
            return out.toByteArray();
        }

        /** One track of the pieces in order, all in the first piece's timescale. */
        private static Track append(List<Track> pieces) throws IOException {
            long timescale = pieces.get(0).getTrackMetaData().getTimescale();
            List<Track> same = new ArrayList<Track>();
            for (Track piece : pieces) {
                if (piece.getTrackMetaData().getTimescale() != timescale) {
                    long[] sync = piece.getSyncSamples();
                    piece = new ChangeTimeScaleTrack(piece, timescale,
                            sync != null && sync.length > 0 ? sync : new long[]{1});
                }
                same.add(piece);
            }
            return same.size() == 1 ? same.get(0) : new AppendTrack(same.toArray(new Track[0]));
        }

        /**
         * Writes the MP4 to out, telling the job the share of bytes written (up to 99; the caller reports 100).
         * Throws StoppedException when the job stops.
         */
        void writeTo(final WritableByteChannel out, final Job job) throws IOException {
            Container container = new DefaultMp4Builder().build(movie);
            long total = 0;
            for (Box box : container.getBoxes()) {
                total += box.getSize();
            }
            final long size = Math.max(1, total);
            container.writeContainer(new WritableByteChannel() {
                private long written;
                private int reported = -1;

                @Override
                public int write(ByteBuffer src) throws IOException {
                    if (job.isStopped()) {
                        throw new StoppedException();
                    }
                    int count = 0;
                    while (src.hasRemaining()) {
                        count += out.write(src);
                    }
                    written += count;
                    int percent = (int) Math.min(99, written * 100 / size);
                    if (percent != reported) {
                        reported = percent;
                        job.onProgress(percent);
                    }
                    return count;
                }

                @Override
                public boolean isOpen() {
                    return out.isOpen();
                }

                @Override
                public void close() {
                }
            });
        }

        @Override
        public void close() {
            for (Closeable source : sources) {
                try {
                    source.close();
                } catch (IOException ignored) {
                    // closing a source that was only read
                }
            }
            sources.clear();
        }
    }

    /**
     * Samples [from, to) of the track covering the time [start, end] (track timescale), and their times
     * [from's start, to's start]: from = the sample holding start (moved back to a sync sample when asked),
     * to = after the last sample that starts before end. At least one sample.
     */
    static long[] sampleRange(Track track, long start, long end, boolean fromSync) {
        long[] durations = track.getSampleDurations();
        int count = durations.length;
        long[] times = new long[count + 1];
        for (int i = 0; i < count; i++) {
            times[i + 1] = times[i] + durations[i];
        }
        int from = 0;
        while (from < count - 1 && times[from + 1] <= start) {
            from++;
        }
        long[] sync = track.getSyncSamples();
        if (fromSync && sync != null && sync.length > 0) {
            int syncFrom = 0;
            for (long s : sync) {
                if (s - 1 <= from) {
                    syncFrom = (int) (s - 1);
                }
            }
            from = syncFrom;
        }
        int to = from + 1;
        while (to < count && times[to] < end) {
            to++;
        }
        return new long[]{from, to, times[from], times[to]};
    }

    // ---------------------------------------------------------------------------------------------- plain encode

    /** Hands out the picture (RGB, see rgbPicture) shown at a time of the timeline, or null for black. */
    interface Frames {
        Picture pictureAt(long timeMs);
    }

    /**
     * Encodes durationMs of frames at fps, each width x height (made even), into out (closed at the end).
     * Tells the job the share of frames done (up to 99); throws StoppedException when the job stops.
     */
    static void encodePlain(FileChannel out, int width, int height, int fps, long durationMs, Frames frames,
                            Job job) throws IOException {
        width = Math.max(2, width & ~1);
        height = Math.max(2, height & ~1);
        long count = Math.max(1, (durationMs * fps + 999) / 1000);
        Picture black = Picture.create(width, height, ColorSpace.RGB);
        Arrays.fill(black.getPlaneData(0), (byte) -128);
        FileChannelWrapper channel = new FileChannelWrapper(out);
        try {
            SequenceEncoder encoder = SequenceEncoder.createWithFps(channel, Rational.R(fps, 1));
            int reported = -1;
            for (long i = 0; i < count; i++) {
                if (job.isStopped()) {
                    throw new StoppedException();
                }
                Picture picture = frames.pictureAt(i * 1000 / fps);
                if (picture == null || picture.getWidth() != width || picture.getHeight() != height) {
                    picture = black;
                }
                encoder.encodeNativeFrame(picture);
                int percent = (int) Math.min(99, (i + 1) * 100 / count);
                if (percent != reported) {
                    reported = percent;
                    job.onProgress(percent);
                }
            }
            encoder.finish();
        } finally {
            channel.close();
        }
    }

    /** A jcodec RGB picture of ARGB pixels (jcodec keeps each byte as value - 128). */
    static Picture rgbPicture(int[] argb, int width, int height) {
        Picture picture = Picture.create(width, height, ColorSpace.RGB);
        byte[] data = picture.getPlaneData(0);
        for (int i = 0, j = 0; i < width * height; i++) {
            int c = argb[i];
            data[j++] = (byte) (((c >> 16) & 0xff) - 128);
            data[j++] = (byte) (((c >> 8) & 0xff) - 128);
            data[j++] = (byte) ((c & 0xff) - 128);
        }
        return picture;
    }

    /** The image file decoded with BitmapFactory and scaled to width x height (made even), or null. */
    static Picture imagePicture(String path, int width, int height) {
        width = Math.max(2, width & ~1);
        height = Math.max(2, height & ~1);
        try {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            decode(path, bounds);
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 1;
            while (bounds.outWidth / (options.inSampleSize * 2) >= width
                    && bounds.outHeight / (options.inSampleSize * 2) >= height) {
                options.inSampleSize *= 2;
            }
            Bitmap decoded = decode(path, options);
            if (decoded == null) {
                return null;
            }
            Bitmap scaled = Bitmap.createScaledBitmap(decoded, width, height, true);
            int[] pixels = new int[width * height];
            scaled.getPixels(pixels, 0, width, 0, 0, width, height);
            if (scaled != decoded) {
                scaled.recycle();
            }
            decoded.recycle();
            return rgbPicture(pixels, width, height);
        } catch (IOException e) {
            return null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    /**
     * From a stream: BitmapFactory.decodeFile closes its file through libcore, which under Robolectric on Java 17
     * needs java.io opened to reflection.
     */
    private static Bitmap decode(String path, BitmapFactory.Options options) throws IOException {
        InputStream in = new BufferedInputStream(new FileInputStream(path));
        try {
            return BitmapFactory.decodeStream(in, null, options);
        } finally {
            in.close();
        }
    }

    // ---------------------------------------------------------------------------------------------- output

    /**
     * The output to write: the open file descriptor when fd > 0 (adopted: closing the channel closes it), else the
     * file at path (created or truncated).
     */
    static FileChannel openOutput(String path, int fd) throws IOException {
        if (fd > 0) {
            FileDescriptor descriptor = adoptFd(fd);
            FileChannel channel;
            if (descriptor != null) {
                channel = new FileOutputStream(descriptor).getChannel();
            } else {
                // java.io is not open to reflection in this JVM: write through the descriptor's /proc entry
                // (Linux); the raw descriptor itself then stays open.
                channel = new RandomAccessFile("/proc/self/fd/" + fd, "rw").getChannel();
            }
            channel.truncate(0);
            channel.position(0);
            return channel;
        }
        return new FileOutputStream(path).getChannel();
    }

    /** A FileDescriptor holding the raw descriptor, or null when java.io.FileDescriptor cannot be reached. */
    private static FileDescriptor adoptFd(int fd) {
        try {
            FileDescriptor descriptor = new FileDescriptor();
            Field field = FileDescriptor.class.getDeclaredField("fd");
            field.setAccessible(true);
            field.setInt(descriptor, fd);
            return descriptor;
        } catch (Exception e) {
            // InaccessibleObjectException (Java 9+) is a RuntimeException
            return null;
        }
    }

    /** Removes a partly written file at path (not for descriptors). */
    static void deletePartial(String path, int fd) {
        if (fd <= 0 && path != null) {
            new File(path).delete();
        }
    }
}

/*
 * Host stand-in, for running the app under Robolectric: what Android's media framework reads from a real media
 * file (the part of its extractors that the metadata retriever, MediaExtractor, the players and the media store
 * report from). MP4/M4A/3GP/MOV are read with isoparser: tracks, durations, sizes, tkhd rotation, creation time
 * and every sample's time, offset, size and sync flag. MP3 (first frame header, constant bit rate assumed) and
 * AAC-ADTS (frame count) give a duration only; any other audio type gets a plain 60 s.
 */
package com.dranoto.host.media;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import org.mp4parser.IsoFile;
import org.mp4parser.boxes.iso14496.part12.ChunkOffsetBox;
import org.mp4parser.boxes.iso14496.part12.CompositionTimeToSample;
import org.mp4parser.boxes.iso14496.part12.MediaHeaderBox;
import org.mp4parser.boxes.iso14496.part12.MovieBox;
import org.mp4parser.boxes.iso14496.part12.SampleSizeBox;
import org.mp4parser.boxes.iso14496.part12.SampleTableBox;
import org.mp4parser.boxes.iso14496.part12.SampleToChunkBox;
import org.mp4parser.boxes.iso14496.part12.SyncSampleBox;
import org.mp4parser.boxes.iso14496.part12.TimeToSampleBox;
import org.mp4parser.boxes.iso14496.part12.TrackBox;
import org.mp4parser.boxes.iso14496.part12.TrackHeaderBox;
import org.mp4parser.boxes.sampleentry.AudioSampleEntry;
import org.mp4parser.boxes.sampleentry.SampleEntry;
import org.mp4parser.boxes.sampleentry.VisualSampleEntry;
import org.mp4parser.support.Matrix;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Parses a media file into a container mime, a duration, a creation time and each track's format
 * and sample table, and caches the result by path until the file's modification time or length
 * changes. It reads no edit lists, and it fixes some audio values that Android's extractors read
 * from the stream.
 */
public final class MediaFileInfo {

    /** Duration given to audio files whose length is not read (e.g. WAV, OGG, FLAC). */
    public static final long PLAIN_AUDIO_DURATION_MS = 60000;

    public static final class Track {
        public final String mime;
        public final int width;
        public final int height;
        public final int rotation;
        public final int sampleRate;
        public final int channelCount;
        public final long durationUs;
        /** Presentation time, file offset, size and sync flag of each sample, in decoding order. */
        final long[] timesUs;
        final long[] offsets;
        final int[] sizes;
        final boolean[] sync;

        Track(String mime, int width, int height, int rotation, int sampleRate, int channelCount, long durationUs,
              long[] timesUs, long[] offsets, int[] sizes, boolean[] sync) {
            this.mime = mime;
            this.width = width;
            this.height = height;
            this.rotation = rotation;
            this.sampleRate = sampleRate;
            this.channelCount = channelCount;
            this.durationUs = durationUs;
            this.timesUs = timesUs;
            this.offsets = offsets;
            this.sizes = sizes;
            this.sync = sync;
        }

        public boolean isVideo() {
            return mime.startsWith("video/");
        }

        public int getSampleCount() {
            return timesUs.length;
        }

        /** Samples per second over the track's duration, rounded, as Android's MP4 extractor reports it. */
        public int getFrameRate() {
            return durationUs > 0 ? (int) Math.round(timesUs.length * 1000000.0 / durationUs) : 0;
        }

        public int getMaxSampleSize() {
            int max = 0;
            for (int size : sizes) {
                max = Math.max(max, size);
            }
            return max;
        }
    }

    public final String mime;
    public final long durationMs;
    /** The movie header's creation time, or null when the file holds none. */
    public final Date creationTime;
    public final List<Track> tracks;

    private MediaFileInfo(String mime, long durationMs, Date creationTime, List<Track> tracks) {
        this.mime = mime;
        this.durationMs = durationMs;
        this.creationTime = creationTime;
        this.tracks = tracks;
    }

    public Track videoTrack() {
        for (Track track : tracks) {
            if (track.isVideo()) {
                return track;
            }
        }
        return null;
    }

    public boolean hasAudio() {
        for (Track track : tracks) {
            if (track.mime.startsWith("audio/")) {
                return true;
            }
        }
        return false;
    }

    private static final Map<String, Object[]> CACHE = new HashMap<>();

    /**
     * The file a uri names: a file uri's path, or a content uri's _data column (media store rows have it); null
     * when the provider gives no file.
     */
    public static File fileOf(Context context, Uri uri) {
        if (uri.getScheme() == null || "file".equals(uri.getScheme())) {
            return new File(uri.getPath());
        }
        try (Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA},
                null, null, null)) {
            if (cursor != null && cursor.moveToFirst() && cursor.getString(0) != null) {
                return new File(cursor.getString(0));
            }
        } catch (RuntimeException ignored) {
            // a provider without that column
        }
        return null;
    }

    /**
     * The media info of a file, or null when it is no media file this reader knows (missing, a still, other data).
     */
    public static MediaFileInfo read(File file) {
        if (file == null || !file.isFile()) {
            return null;
        }
        String key = file.getAbsolutePath();
        synchronized (CACHE) {
            Object[] cached = CACHE.get(key);
            if (cached != null && (Long) cached[0] == file.lastModified() && (Long) cached[1] == file.length()) {
                return (MediaFileInfo) cached[2];
            }
        }
        MediaFileInfo info = null;
        try (FileChannel channel = FileChannel.open(file.toPath(), StandardOpenOption.READ)) {
            info = read(channel, 0);
            if (info == null) {
                info = readAudio(file);
            }
        } catch (IOException | RuntimeException e) {
            info = null;
        }
        synchronized (CACHE) {
            CACHE.put(key, new Object[]{file.lastModified(), file.length(), info});
        }
        return info;
    }

    /**
     * Reads an MP4-family file from channel, starting at offset; the channel's position is put back and the
     * channel is left open. Null when the data there is no MP4-family file.
     */
    public static MediaFileInfo read(FileChannel channel, long offset) throws IOException {
        long position = channel.position();
        try {
            ByteBuffer head = ByteBuffer.allocate(8);
            channel.read(head, offset);
            String type = new String(head.array(), 4, 4, "ISO-8859-1");
            if (head.position() < 8 || !Arrays.asList("ftyp", "moov", "mdat", "free", "skip", "wide").contains(type)) {
                return null;
            }
            channel.position(offset);
            IsoFile isoFile = new IsoFile(channel);
            MovieBox moov = isoFile.getMovieBox();
            if (moov == null) {
                return null;
            }
            List<Track> tracks = new ArrayList<>();
            long durationUs = 0;
            for (TrackBox trackBox : moov.getBoxes(TrackBox.class)) {
                Track track = track(trackBox, offset);
                if (track != null) {
                    tracks.add(track);
                    durationUs = Math.max(durationUs, track.durationUs);
                }
            }
            if (durationUs == 0 && moov.getMovieHeaderBox() != null && moov.getMovieHeaderBox().getTimescale() > 0) {
                durationUs = moov.getMovieHeaderBox().getDuration() * 1000000 / moov.getMovieHeaderBox().getTimescale();
            }
            Date created = moov.getMovieHeaderBox() != null ? moov.getMovieHeaderBox().getCreationTime() : null;
            if (created != null && created.getTime() <= 0) {
                created = null;
            }
            boolean video = false;
            for (Track track : tracks) {
                video |= track.isVideo();
            }
            String mime = type.equals("ftyp") && isoFile.getBoxes().size() > 0
                    && isQuickTime(isoFile) ? "video/quicktime" : video ? "video/mp4" : "audio/mp4";
            return new MediaFileInfo(mime, durationUs / 1000, created, Collections.unmodifiableList(tracks));
        } finally {
            channel.position(position);
        }
    }

    private static boolean isQuickTime(IsoFile isoFile) {
        org.mp4parser.boxes.iso14496.part12.FileTypeBox ftyp =
                org.mp4parser.tools.Path.getPath(isoFile, "ftyp");
        return ftyp != null && "qt  ".equals(ftyp.getMajorBrand());
    }

    private static Track track(TrackBox trackBox, long base) {
        SampleTableBox stbl = trackBox.getSampleTableBox();
        MediaHeaderBox mdhd = trackBox.getMediaBox() != null ? trackBox.getMediaBox().getMediaHeaderBox() : null;
        if (stbl == null || mdhd == null || stbl.getSampleDescriptionBox() == null || mdhd.getTimescale() <= 0) {
            return null;
        }
        long timescale = mdhd.getTimescale();
        SampleEntry entry = stbl.getSampleDescriptionBox().getSampleEntry();
        String type = entry == null ? "" : entry.getType();
        String mime = mime(type, trackBox.getMediaBox().getHandlerBox() != null
                ? trackBox.getMediaBox().getHandlerBox().getHandlerType() : "");
        if (mime == null) {
            return null;
        }
        int width = 0;
        int height = 0;
        int sampleRate = 0;
        int channels = 0;
        if (entry instanceof VisualSampleEntry) {
            width = ((VisualSampleEntry) entry).getWidth();
            height = ((VisualSampleEntry) entry).getHeight();
        } else if (entry instanceof AudioSampleEntry) {
            sampleRate = (int) ((AudioSampleEntry) entry).getSampleRate();
            channels = ((AudioSampleEntry) entry).getChannelCount();
        }
        TrackHeaderBox tkhd = trackBox.getTrackHeaderBox();
        if (width == 0 && tkhd != null) {
            width = (int) tkhd.getWidth();
            height = (int) tkhd.getHeight();
        }
        int rotation = 0;
        if (tkhd != null && tkhd.getMatrix() != null) {
            Matrix m = tkhd.getMatrix();
            rotation = m.equals(Matrix.ROTATE_90) ? 90 : m.equals(Matrix.ROTATE_180) ? 180
                    : m.equals(Matrix.ROTATE_270) ? 270 : 0;
        }

        // sample times: decoding times from stts plus the composition offsets of ctts
        TimeToSampleBox stts = stbl.getTimeToSampleBox();
        long[] deltas = stts != null ? TimeToSampleBox.blowupTimeToSamples(stts.getEntries()) : new long[0];
        SampleSizeBox stsz = stbl.getSampleSizeBox();
        int count = stsz != null ? (int) stsz.getSampleCount() : deltas.length;
        CompositionTimeToSample ctts = stbl.getCompositionTimeToSample();
        int[] cts = ctts != null ? CompositionTimeToSample.blowupCompositionTimes(ctts.getEntries()) : null;
        long[] times = new long[count];
        long decodeTime = 0;
        // Times are composition times counted from zero, because the track's edit list is not
        // read. A file whose edit list shifts or trims its media therefore gets other times here
        // than from Android's MP4 extractor, which applies the edit list.
        for (int i = 0; i < count; i++) {
            long t = decodeTime + (cts != null && i < cts.length ? cts[i] : 0);
            times[i] = t * 1000000 / timescale;
            decodeTime += i < deltas.length ? deltas[i] : 0;
        }
        int[] sizes = new int[count];
        for (int i = 0; i < count; i++) {
            sizes[i] = (int) stsz.getSampleSizeAtIndex(i);
        }
        // sample offsets: chunk offsets of stco/co64, samples per chunk from stsc
        long[] offsets = new long[count];
        ChunkOffsetBox stco = stbl.getChunkOffsetBox();
        SampleToChunkBox stsc = stbl.getSampleToChunkBox();
        if (stco != null && stsc != null) {
            long[] chunkOffsets = stco.getChunkOffsets();
            long[] perChunk = stsc.blowup(chunkOffsets.length);
            int sample = 0;
            for (int chunk = 0; chunk < chunkOffsets.length && sample < count; chunk++) {
                long offset = base + chunkOffsets[chunk];
                for (int j = 0; j < perChunk[chunk] && sample < count; j++) {
                    offsets[sample] = offset;
                    offset += sizes[sample];
                    sample++;
                }
            }
        }
        boolean[] sync = new boolean[count];
        SyncSampleBox stss = stbl.getSyncSampleBox();
        if (stss == null) {
            Arrays.fill(sync, true);
        } else {
            for (long number : stss.getSampleNumber()) {
                if (number >= 1 && number <= count) {
                    sync[(int) number - 1] = true;
                }
            }
        }
        long durationUs = mdhd.getDuration() * 1000000 / timescale;
        if (durationUs == 0) {
            durationUs = decodeTime * 1000000 / timescale;
        }
        return new Track(mime, width, height, rotation, sampleRate, channels, durationUs, times, offsets, sizes, sync);
    }

    private static String mime(String sampleEntryType, String handler) {
        switch (sampleEntryType) {
            case "avc1":
            case "avc3":
                return "video/avc";
            case "hvc1":
            case "hev1":
                return "video/hevc";
            case "mp4v":
                return "video/mp4v-es";
            case "s263":
            case "h263":
                return "video/3gpp";
            case "mp4a":
                return "audio/mp4a-latm";
            case "samr":
                return "audio/3gpp";
            case "sawb":
                return "audio/amr-wb";
            default:
                return "vide".equals(handler) ? "video/" + sampleEntryType.trim()
                        : "soun".equals(handler) ? "audio/" + sampleEntryType.trim() : null;
        }
    }

    /** Audio files other than MP4: a single audio track without a sample table. */
    private static MediaFileInfo readAudio(File file) throws IOException {
        String name = file.getName().toLowerCase(Locale.ROOT);
        long durationMs;
        String mime;
        if (name.endsWith(".mp3")) {
            mime = "audio/mpeg";
            durationMs = mp3DurationMs(file);
        } else if (name.endsWith(".aac") || name.endsWith(".adts")) {
            mime = "audio/mp4a-latm";
            durationMs = adtsDurationMs(file);
        } else if (name.matches(".*\\.(wav|ogg|oga|flac|amr|awb|mid|midi|wma|opus|mka)$")) {
            mime = "audio/" + name.substring(name.lastIndexOf('.') + 1);
            durationMs = PLAIN_AUDIO_DURATION_MS;
        } else {
            return null;
        }
        if (durationMs < 0) {
            return null;
        }
        // Every such file gets a fixed 44100 Hz sample rate and 2 channels here, even an ADTS file
        // whose header rate was read, while Android's extractors take both values from the stream.
        Track track = new Track(mime, 0, 0, 0, 44100, 2, durationMs * 1000,
                new long[0], new long[0], new int[0], new boolean[0]);
        return new MediaFileInfo(mime.equals("audio/mp4a-latm") ? "audio/aac" : mime, durationMs, null,
                Collections.singletonList(track));
    }

    private static final int[][] MP3_BITRATES = {
            {0, 32, 64, 96, 128, 160, 192, 224, 256, 288, 320, 352, 384, 416, 448},  // MPEG-1 layer I
            {0, 32, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320, 384},     // MPEG-1 layer II
            {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320},      // MPEG-1 layer III
            {0, 32, 48, 56, 64, 80, 96, 112, 128, 144, 160, 176, 192, 224, 256},     // MPEG-2 layer I
            {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160},          // MPEG-2 layers II, III
    };

    /** Length of an MP3 from the bit rate of its first frame (after any ID3v2 tag); -1 when there is none. */
    private static long mp3DurationMs(File file) throws IOException {
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            byte[] head = new byte[10];
            long start = 0;
            if (in.read(head) == 10 && head[0] == 'I' && head[1] == 'D' && head[2] == '3') {
                start = 10 + ((head[6] & 0x7f) << 21 | (head[7] & 0x7f) << 14 | (head[8] & 0x7f) << 7 | (head[9] & 0x7f));
            }
            byte[] buf = new byte[64 * 1024];
            in.seek(start);
            int n = in.read(buf);
            for (int i = 0; i + 3 < n; i++) {
                if ((buf[i] & 0xff) != 0xff || (buf[i + 1] & 0xe0) != 0xe0) {
                    continue;
                }
                int version = (buf[i + 1] >> 3) & 3;   // 3 = MPEG-1
                int layer = (buf[i + 1] >> 1) & 3;     // 3 = layer I, 1 = layer III
                int index = (buf[i + 2] >> 4) & 0xf;
                if (version == 1 || layer == 0 || index == 0 || index == 15) {
                    continue;
                }
                int row = version == 3 ? 3 - layer : (layer == 3 ? 3 : 4);
                long kbps = MP3_BITRATES[row][index];
                return (file.length() - start - i) * 8 / kbps;
            }
            return -1;
        }
    }

    private static final int[] ADTS_RATES =
            {96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350};

    /** Length of an AAC-ADTS stream: 1024 samples per frame; -1 when it does not start with a frame. */
    private static long adtsDurationMs(File file) throws IOException {
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            byte[] h = new byte[7];
            long pos = 0;
            long frames = 0;
            int rate = 0;
            while (pos + 7 <= in.length()) {
                in.seek(pos);
                in.readFully(h);
                if ((h[0] & 0xff) != 0xff || (h[1] & 0xf0) != 0xf0) {
                    break;
                }
                int rateIndex = (h[2] >> 2) & 0xf;
                rate = rateIndex < ADTS_RATES.length ? ADTS_RATES[rateIndex] : 44100;
                int length = ((h[3] & 0x3) << 11) | ((h[4] & 0xff) << 3) | ((h[5] & 0xe0) >> 5);
                if (length < 7) {
                    break;
                }
                frames++;
                pos += length;
            }
            return frames == 0 ? -1 : frames * 1024 * 1000 / rate;
        }
    }
}

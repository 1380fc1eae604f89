/*
 * Stand-in camera, for running the app's camera import under Robolectric (see CameraServer): the contents of its
 * memory card, which are the real files of one folder on this machine. The .mp4 videos and .jpg stills directly
 * in the folder (names compared without case) are the card's contents; each one's time is the file's
 * last-modified time in this machine's time zone: its date folder is "yyyy-MM-dd", its created time
 * "yyyy-MM-dd'T'HH:mm:ss". A still's thumbnail is the still itself; a video's is a small plain JPEG made once.
 */
package com.dranoto.host.camera;

import com.dranoto.host.media.MediaFileInfo;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

final class CameraContents {

    static final String KIND_MOVIE = "movie_mp4";
    static final String KIND_STILL = "still";

    private static final int THUMB_WIDTH = 160;
    private static final int THUMB_HEIGHT = 120;

    /** One file of the card. */
    static final class Entry {
        final File file;
        final String name;
        final String kind;
        final long time;
        final String date;
        final String createdTime;

        private byte[] thumbnail;
        private boolean infoRead;
        private String resolution;
        private long durationMs;

        private Entry(File file, String kind) {
            this.file = file;
            this.name = file.getName();
            this.kind = kind;
            // whole seconds, as the created time carries them
            this.time = file.lastModified() / 1000 * 1000;
            Date d = new Date(time);
            this.date = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(d);
            this.createdTime = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).format(d);
        }

        boolean isStill() {
            return KIND_STILL.equals(kind);
        }

        String mimeType() {
            return isStill() ? "image/jpeg" : "video/mp4";
        }

        /** "WxH", or null when the file does not tell (not a real MP4/JPEG). */
        synchronized String resolution() {
            readInfo();
            return resolution;
        }

        /** The video's duration in ms, or 0 (stills, files that are no real MP4). */
        synchronized long durationMs() {
            readInfo();
            return durationMs;
        }

        private void readInfo() {
            if (infoRead) {
                return;
            }
            infoRead = true;
            if (isStill()) {
                try (ImageInputStream in = ImageIO.createImageInputStream(file)) {
                    Iterator<ImageReader> readers = in != null ? ImageIO.getImageReaders(in) : null;
                    if (readers != null && readers.hasNext()) {
                        ImageReader reader = readers.next();
                        try {
                            reader.setInput(in);
                            resolution = reader.getWidth(0) + "x" + reader.getHeight(0);
                        } finally {
                            reader.dispose();
                        }
                    }
                } catch (IOException | RuntimeException e) {
                    resolution = null;
                }
            } else {
                MediaFileInfo info = MediaFileInfo.read(file);
                if (info != null) {
                    durationMs = info.durationMs;
                    MediaFileInfo.Track video = info.videoTrack();
                    if (video != null && video.width > 0 && video.height > 0) {
                        resolution = video.width + "x" + video.height;
                    }
                }
            }
        }

        /** The thumbnail: the still's own file for a still (null here), else a plain JPEG made once. */
        synchronized byte[] videoThumbnail() throws IOException {
            if (isStill()) {
                return null;
            }
            if (thumbnail == null) {
                thumbnail = plainThumbnail();
            }
            return thumbnail;
        }
    }

    private final File folder;
    private volatile List<Entry> entries = Collections.emptyList();

    CameraContents(File folder) {
        this.folder = folder;
        refresh();
    }

    File getFolder() {
        return folder;
    }

    /** Reads the folder again (files added or removed since). */
    void refresh() {
        List<Entry> list = new ArrayList<Entry>();
        File[] files = folder.listFiles();
        if (files != null) {
            for (File file : files) {
                String lower = file.getName().toLowerCase(Locale.US);
                if (!file.isFile() || lower.startsWith(".")) {
                    continue;
                }
                if (lower.endsWith(".mp4")) {
                    list.add(new Entry(file, KIND_MOVIE));
                } else if (lower.endsWith(".jpg")) {
                    list.add(new Entry(file, KIND_STILL));
                }
            }
        }
        // oldest first; listings reverse it for "descending"
        Collections.sort(list, new Comparator<Entry>() {
            @Override
            public int compare(Entry a, Entry b) {
                if (a.time != b.time) {
                    return a.time < b.time ? -1 : 1;
                }
                return a.name.compareTo(b.name);
            }
        });
        entries = Collections.unmodifiableList(list);
    }

    /** Every file, oldest first. */
    List<Entry> all() {
        return entries;
    }

    /** The date folders ("yyyy-MM-dd"), oldest first. */
    List<String> dates() {
        Map<String, Boolean> dates = new LinkedHashMap<String, Boolean>();
        for (Entry entry : entries) {
            dates.put(entry.date, Boolean.TRUE);
        }
        List<String> list = new ArrayList<String>(dates.keySet());
        Collections.sort(list);
        return list;
    }

    /** The files of one date folder, oldest first. */
    List<Entry> inDate(String date) {
        List<Entry> list = new ArrayList<Entry>();
        for (Entry entry : entries) {
            if (entry.date.equals(date)) {
                list.add(entry);
            }
        }
        return list;
    }

    Entry byName(String name) {
        for (Entry entry : entries) {
            if (entry.name.equals(name)) {
                return entry;
            }
        }
        return null;
    }

    /** A small dark JPEG with a light "play" triangle in the middle. */
    private static byte[] plainThumbnail() throws IOException {
        BufferedImage image = new BufferedImage(THUMB_WIDTH, THUMB_HEIGHT, BufferedImage.TYPE_INT_RGB);
        int[] pixels = new int[THUMB_WIDTH * THUMB_HEIGHT];
        int cx = THUMB_WIDTH / 2;
        int cy = THUMB_HEIGHT / 2;
        int half = THUMB_HEIGHT / 5;
        for (int y = 0; y < THUMB_HEIGHT; y++) {
            for (int x = 0; x < THUMB_WIDTH; x++) {
                int dx = x - (cx - half / 2);
                int dy = Math.abs(y - cy);
                boolean play = dx >= 0 && dx <= half && dy <= half - dx;
                pixels[y * THUMB_WIDTH + x] = play ? 0xE0E0E0 : 0x303840;
            }
        }
        image.setRGB(0, 0, THUMB_WIDTH, THUMB_HEIGHT, pixels, 0, THUMB_WIDTH);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (!ImageIO.write(image, "jpg", out)) {
            throw new IOException("no JPEG writer");
        }
        return out.toByteArray();
    }
}

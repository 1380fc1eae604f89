/*
 * Host stand-in, for running the app under Robolectric: Android's media store, the content provider of authority
 * "media" (android.provider.MediaStore). Its rows are the real files under the primary external storage
 * (Environment.getExternalStorageDirectory()), scanned on every query as the device's media scanner would have
 * listed them: videos, images and audio by their MIME type. Inserts create the file at RELATIVE_PATH/DISPLAY_NAME
 * (or at DATA when given) and answer a content uri with its id; openFile gives a real ParcelFileDescriptor on the
 * file; deletes delete the file. Selections: terms "column LIKE ?", "column NOT LIKE ?", "column = ?" and
 * "column != ?" joined by AND, one argument each, which is every form the app passes; sort orders "column [ASC|DESC]"
 * separated by commas. Album art (content://media/external/audio/albumart/ID) has no file here.
 */
package com.dranoto.host.media;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MediaStoreProvider extends ContentProvider {

    public static final String AUTHORITY = MediaStore.AUTHORITY;

    private static final String VIDEO = "video";
    private static final String IMAGES = "images";
    private static final String AUDIO = "audio";

    private static final String[] COLUMNS = {
            MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.DISPLAY_NAME,
            MediaStore.MediaColumns.TITLE, MediaStore.MediaColumns.SIZE, MediaStore.MediaColumns.MIME_TYPE,
            MediaStore.MediaColumns.DATE_ADDED, MediaStore.MediaColumns.DATE_MODIFIED,
            MediaStore.MediaColumns.DATE_TAKEN, MediaStore.MediaColumns.RELATIVE_PATH,
            MediaStore.MediaColumns.BUCKET_ID, MediaStore.MediaColumns.BUCKET_DISPLAY_NAME,
            MediaStore.MediaColumns.VOLUME_NAME, MediaStore.MediaColumns.IS_PENDING, MediaStore.MediaColumns.WIDTH,
            MediaStore.MediaColumns.HEIGHT, MediaStore.MediaColumns.DURATION, MediaStore.MediaColumns.ORIENTATION,
            MediaStore.MediaColumns.ARTIST, MediaStore.MediaColumns.ALBUM, MediaStore.Audio.AudioColumns.ALBUM_ID,
    };

    private static final Pattern TERM = Pattern.compile(
            "\\s*(\\w+)\\s*(=|==|!=|<>|LIKE|NOT\\s+LIKE)\\s*\\?\\s*", Pattern.CASE_INSENSITIVE);

    /** Ids of the files seen so far, by absolute path; the device's media store keeps them the same way. */
    private final Map<String, Long> ids = new HashMap<>();
    private final Map<String, Long> added = new HashMap<>();
    /**
     * Ids live only in this object and restart from 1 with each new provider, unlike Android's
     * media store, which keeps them in its database across restarts.
     */
    private long nextId = 1;

    @Override
    public boolean onCreate() {
        return true;
    }

    public static File root() {
        return Environment.getExternalStorageDirectory();
    }

    // ---------------------------------------------------------------- uris

    /** "video", "images" or "audio" for content://media/VOLUME/KIND/media[/ID]; null for anything else. */
    private static String kindOf(Uri uri) {
        List<String> segments = uri.getPathSegments();
        if (segments.size() >= 3 && "media".equals(segments.get(2))
                && Arrays.asList(VIDEO, IMAGES, AUDIO).contains(segments.get(1))) {
            return segments.get(1);
        }
        return null;
    }

    private static long idOf(Uri uri) {
        List<String> segments = uri.getPathSegments();
        return segments.size() >= 4 ? Long.parseLong(segments.get(3)) : -1;
    }

    private static String kindOf(File file) {
        String mime = mimeOf(file);
        return mime == null ? null : mime.startsWith("video/") ? VIDEO : mime.startsWith("image/") ? IMAGES
                : mime.startsWith("audio/") ? AUDIO : null;
    }

    static String mimeOf(File file) {
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        return dot < 0 ? null : libcore.content.type.MimeMap.getDefault()
                .guessMimeTypeFromExtension(name.substring(dot + 1).toLowerCase(Locale.ROOT));
    }

    private static Uri collection(String volume, String kind) {
        return new Uri.Builder().scheme("content").authority(AUTHORITY).appendPath(volume).appendPath(kind)
                .appendPath("media").build();
    }

    /** The content uri of a media file, giving it an id when it has none yet; null for other files. */
    public synchronized Uri uriFor(File file) {
        String kind = file.isFile() ? kindOf(file) : null;
        return kind == null ? null
                : ContentUris.withAppendedId(collection(MediaStore.VOLUME_EXTERNAL, kind), idFor(file));
    }

    private long idFor(File file) {
        String path = file.getAbsolutePath();
        Long id = ids.get(path);
        if (id == null) {
            id = nextId++;
            ids.put(path, id);
            added.put(path, System.currentTimeMillis() / 1000);
        }
        return id;
    }

    // ---------------------------------------------------------------- rows

    /** The rows of one kind, in id order; files are listed (and get ids) in path order. */
    private List<Map<String, Object>> rows(String kind, boolean imageSizes) {
        List<File> files = new ArrayList<>();
        scan(root(), files, true);
        files.sort(Comparator.comparing(File::getAbsolutePath));
        TreeMap<Long, Map<String, Object>> rows = new TreeMap<>();
        for (File file : files) {
            if (kind.equals(kindOf(file))) {
                rows.put(idFor(file), row(file, kind, imageSizes));
            }
        }
        return new ArrayList<>(rows.values());
    }

    /** Every file under dir, leaving out hidden entries, folders with a .nomedia file and the root's Android/. */
    private static void scan(File dir, List<File> out, boolean top) {
        File[] entries = dir.listFiles();
        if (entries == null || new File(dir, ".nomedia").exists()) {
            return;
        }
        for (File entry : entries) {
            if (entry.getName().startsWith(".") || (top && entry.getName().equals("Android"))) {
                continue;
            }
            if (entry.isDirectory()) {
                scan(entry, out, false);
            } else {
                out.add(entry);
            }
        }
    }

    /** imageSizes: whether to read the size of images (their headers), which only some queries ask for. */
    private Map<String, Object> row(File file, String kind, boolean imageSizes) {
        String path = file.getAbsolutePath();
        String name = file.getName();
        File parent = file.getParentFile();
        String rootPath = root().getAbsolutePath();
        String relative = parent.getAbsolutePath().length() > rootPath.length()
                ? parent.getAbsolutePath().substring(rootPath.length() + 1) + "/" : "";
        long modified = file.lastModified();
        Map<String, Object> row = new HashMap<>();
        row.put(MediaStore.MediaColumns._ID, idFor(file));
        row.put(MediaStore.MediaColumns.DATA, path);
        row.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        row.put(MediaStore.MediaColumns.TITLE, name.lastIndexOf('.') > 0 ? name.substring(0, name.lastIndexOf('.')) : name);
        row.put(MediaStore.MediaColumns.SIZE, file.length());
        row.put(MediaStore.MediaColumns.MIME_TYPE, mimeOf(file));
        row.put(MediaStore.MediaColumns.DATE_ADDED, added.get(path));
        row.put(MediaStore.MediaColumns.DATE_MODIFIED, modified / 1000);
        row.put(MediaStore.MediaColumns.DATE_TAKEN, modified);
        row.put(MediaStore.MediaColumns.RELATIVE_PATH, relative);
        row.put(MediaStore.MediaColumns.BUCKET_ID, (long) parent.getAbsolutePath().toLowerCase(Locale.ROOT).hashCode());
        row.put(MediaStore.MediaColumns.BUCKET_DISPLAY_NAME, parent.getName());
        row.put(MediaStore.MediaColumns.VOLUME_NAME, MediaStore.VOLUME_EXTERNAL_PRIMARY);
        // IS_PENDING is always 0 here and insert ignores any IS_PENDING value, unlike Android's
        // media store, which hides a pending item from other apps until it is updated to 0.
        row.put(MediaStore.MediaColumns.IS_PENDING, 0);
        if (kind.equals(IMAGES) && imageSizes) {
            android.graphics.BitmapFactory.Options options = new android.graphics.BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            android.graphics.BitmapFactory.decodeFile(path, options);
            row.put(MediaStore.MediaColumns.WIDTH, options.outWidth > 0 ? options.outWidth : null);
            row.put(MediaStore.MediaColumns.HEIGHT, options.outHeight > 0 ? options.outHeight : null);
            // Image orientation is always 0 in this stub, while Android's media store takes it
            // from the image's EXIF data.
            row.put(MediaStore.MediaColumns.ORIENTATION, 0);
        } else if (!kind.equals(IMAGES)) {
            MediaFileInfo info = MediaFileInfo.read(file);
            if (info != null) {
                row.put(MediaStore.MediaColumns.DURATION, info.durationMs);
                MediaFileInfo.Track video = info.videoTrack();
                if (video != null) {
                    row.put(MediaStore.MediaColumns.WIDTH, video.width);
                    row.put(MediaStore.MediaColumns.HEIGHT, video.height);
                    row.put(MediaStore.MediaColumns.ORIENTATION, video.rotation);
                }
                if (info.creationTime != null) {
                    row.put(MediaStore.MediaColumns.DATE_TAKEN, info.creationTime.getTime());
                }
            }
            if (kind.equals(AUDIO)) {
                // Artist is always the unknown string and album comes from the folder name here,
                // whereas Android's media store reads both from the file's tags.
                row.put(MediaStore.MediaColumns.ARTIST, MediaStore.UNKNOWN_STRING);
                row.put(MediaStore.MediaColumns.ALBUM, parent.getName());
                row.put(MediaStore.Audio.AudioColumns.ALBUM_ID, (long) parent.getName().hashCode() & 0x7fffffffL);
            }
        }
        return row;
    }

    /** The rows that uri (a collection or one item) and selection name. */
    private List<Map<String, Object>> select(Uri uri, String[] projection, String selection, String[] args) {
        String kind = kindOf(uri);
        if (kind == null) {
            // Only the video, images and audio media collections are served. Other media store
            // uris, such as the files collection or audio albums, throw here, whereas Android
            // answers them.
            throw new UnsupportedOperationException("media store stand-in: unknown uri " + uri);
        }
        List<String> wanted = projection == null ? null : Arrays.asList(projection);
        List<Map<String, Object>> rows = rows(kind, wanted == null || wanted.contains(MediaStore.MediaColumns.WIDTH)
                || wanted.contains(MediaStore.MediaColumns.HEIGHT));
        // The volume segment is not read, so any volume, including internal, lists the files under
        // primary external storage. Android's internal volume lists the system's own media.
        long id = idOf(uri);
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> row : rows) {
            if ((id < 0 || row.get(MediaStore.MediaColumns._ID).equals(id)) && matches(row, selection, args)) {
                out.add(row);
            }
        }
        return out;
    }

    private static boolean matches(Map<String, Object> row, String selection, String[] args) {
        if (selection == null || selection.trim().isEmpty()) {
            return true;
        }
        String[] terms = selection.split("(?i)\\s+AND\\s+");
        for (int i = 0; i < terms.length; i++) {
            Matcher m = TERM.matcher(terms[i]);
            if (!m.matches() || args == null || i >= args.length) {
                throw new UnsupportedOperationException("media store stand-in: selection not handled: " + selection);
            }
            // A column the row lacks reads as null, so the term is false. SQLite would instead
            // reject a column name the table does not have.
            Object value = row.get(m.group(1).toLowerCase(Locale.ROOT));
            String text = value == null ? null : value.toString();
            String op = m.group(2).toUpperCase(Locale.ROOT).replaceAll("\\s+", " ");
            boolean ok;
            if (op.endsWith("LIKE")) {
                ok = text != null && like(args[i]).matcher(text).matches();
                ok = op.startsWith("NOT") ? text != null && !ok : ok;
            } else {
                ok = text != null && text.equals(args[i]);
                ok = op.equals("!=") || op.equals("<>") ? text != null && !ok : ok;
            }
            if (!ok) {
                return false;
            }
        }
        return true;
    }

    /** SQLite's LIKE: % any run, _ one character, ASCII letters in either case. */
    private static Pattern like(String pattern) {
        StringBuilder regex = new StringBuilder();
        for (char c : pattern.toCharArray()) {
            regex.append(c == '%' ? ".*" : c == '_' ? "." : Pattern.quote(String.valueOf(c)));
        }
        return Pattern.compile(regex.toString(), Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    }

    private static void sort(List<Map<String, Object>> rows, String sortOrder) {
        if (sortOrder == null || sortOrder.trim().isEmpty()) {
            return;
        }
        Comparator<Map<String, Object>> order = null;
        for (String part : sortOrder.split(",")) {
            String[] words = part.trim().split("\\s+");
            final String column = words[0].toLowerCase(Locale.ROOT);
            final boolean desc = words.length > 1 && words[words.length - 1].equalsIgnoreCase("DESC");
            Comparator<Map<String, Object>> one = (a, b) -> {
                int c = compare(a.get(column), b.get(column));
                return desc ? -c : c;
            };
            order = order == null ? one : order.thenComparing(one);
        }
        rows.sort(order);
    }

    /** NULL first, then numbers by value, then text by its characters (SQLite's order for these). */
    @SuppressWarnings("unchecked")
    private static int compare(Object a, Object b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        if (a instanceof Number && b instanceof Number) {
            return Long.compare(((Number) a).longValue(), ((Number) b).longValue());
        }
        if (a instanceof Number || b instanceof Number) {
            return a instanceof Number ? -1 : 1;
        }
        return a.toString().compareTo(b.toString());
    }

    // ---------------------------------------------------------------- provider

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                                     String sortOrder) {
        List<Map<String, Object>> rows = select(uri, projection, selection, selectionArgs);
        sort(rows, sortOrder);
        String[] columns = projection != null ? projection : COLUMNS;
        MatrixCursor cursor = new MatrixCursor(columns, rows.size());
        for (Map<String, Object> row : rows) {
            Object[] values = new Object[columns.length];
            for (int i = 0; i < columns.length; i++) {
                // A projected column the row lacks comes back null, whereas Android's media store
                // raises an error for a column its table does not have.
                values[i] = row.get(columns[i].toLowerCase(Locale.ROOT));
            }
            cursor.addRow(values);
        }
        if (getContext() != null) {
            cursor.setNotificationUri(getContext().getContentResolver(), uri);
        }
        return cursor;
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        String kind = kindOf(uri);
        if (kind == null || idOf(uri) >= 0) {
            throw new UnsupportedOperationException("media store stand-in: insert into " + uri);
        }
        File file;
        String data = values.getAsString(MediaStore.MediaColumns.DATA);
        if (data != null) {
            file = new File(data);
        } else {
            String relative = values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH);
            String name = values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME);
            if (name == null) {
                name = String.valueOf(System.currentTimeMillis());
            }
            // Any relative path is accepted here. On recent Android versions the media store
            // refuses a top folder not allowed for the collection, such as a video under Music.
            File dir = relative == null ? root() : new File(root(), relative);
            file = unique(dir, name);
        }
        try {
            file.getParentFile().mkdirs();
            file.createNewFile();
        } catch (IOException e) {
            throw new IllegalStateException("media store stand-in: cannot create " + file, e);
        }
        Uri item = ContentUris.withAppendedId(collection(uri.getPathSegments().get(0), kind), idFor(file));
        if (getContext() != null) {
            getContext().getContentResolver().notifyChange(item, null);
        }
        return item;
    }

    /** name, or "base (n).ext" when a file of that name exists, as the media store names a second file. */
    private static File unique(File dir, String name) {
        File file = new File(dir, name);
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name;
        String ext = dot > 0 ? name.substring(dot) : "";
        for (int n = 1; file.exists(); n++) {
            file = new File(dir, base + " (" + n + ")" + ext);
        }
        return file;
    }

    @Override
    public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = 0;
        for (Map<String, Object> row : select(uri, new String[0], selection, selectionArgs)) {
            String path = (String) row.get(MediaStore.MediaColumns.DATA);
            new File(path).delete();
            ids.remove(path);
            added.remove(path);
            count++;
        }
        if (count > 0 && getContext() != null) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Updates always throw in this stub, while Android's media store applies the values to the
        // matching rows, for example clearing IS_PENDING or renaming the file.
        throw new UnsupportedOperationException("media store stand-in: update " + uri);
    }

    @Override
    public synchronized String getType(Uri uri) {
        String kind = kindOf(uri);
        if (kind == null) {
            return null;
        }
        if (idOf(uri) < 0) {
            return "vnd.android.cursor.dir/" + (kind.equals(IMAGES) ? "image" : kind);
        }
        List<Map<String, Object>> rows = select(uri, new String[0], null, null);
        return rows.isEmpty() ? null : (String) rows.get(0).get(MediaStore.MediaColumns.MIME_TYPE);
    }

    @Override
    public synchronized ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        if (kindOf(uri) == null || idOf(uri) < 0) {
            throw new FileNotFoundException("media store stand-in: no file for " + uri);
        }
        List<Map<String, Object>> rows = select(uri, new String[0], null, null);
        if (rows.isEmpty()) {
            throw new FileNotFoundException("No item at " + uri);
        }
        return ParcelFileDescriptor.open(new File((String) rows.get(0).get(MediaStore.MediaColumns.DATA)),
                ParcelFileDescriptor.parseMode(mode));
    }
}

/*
 * Creates and upgrades the SQLite database that caches per-video metadata (duration, size in
 * pixels, frame rate, orientation, date, URI) in one table keyed for lookup by its path column.
 * The database file takes the table's name. On any version change the table is dropped and
 * rebuilt, so cached rows are lost rather than migrated.
 */
package com.dranoto.samc.gallery;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class GallerySQLiteHelper extends SQLiteOpenHelper {

    public static final String TABLE_GALLRY_ITEMS = "gallery_items";
    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_DURATION = "duration";
    public static final String COLUMN_WIDTH = "width";
    public static final String COLUMN_HEIGHT = "height";
    public static final String COLUMN_FPS = "video_fps";
    public static final String COLUMN_PORTRAIT = "portrait";
    public static final String COLUMN_DATE = "date";
    public static final String COLUMN_URI = "video_URI";
    /**
     * The constant's name differs from the column it names, "path". SQL_INDEX writes that column
     * name out literally.
     */
    public static final String COLUMN_GALLERY_ID = "path";

    private static final int DATABASE_VERSION = 1;
    private static final String DATABASE_CREATE = "create table " + TABLE_GALLRY_ITEMS + "("
            + COLUMN_ID + " integer primary key autoincrement, " + COLUMN_DURATION
            + " integer, " + COLUMN_WIDTH + " integer, " + COLUMN_HEIGHT + " integer, "
            + COLUMN_FPS + " integer, " + COLUMN_PORTRAIT + " integer, " + COLUMN_DATE
            + " long, " + COLUMN_URI + " text, " + COLUMN_GALLERY_ID  + " text);";

    /**
     * Spells out the table and column names instead of using the constants, so renaming either
     * means editing this line too.
     */
    private static final String SQL_INDEX = "CREATE INDEX path_index ON gallery_items(path);";

    public GallerySQLiteHelper(Context context) {
        super(context, TABLE_GALLRY_ITEMS, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        database.execSQL(DATABASE_CREATE);
        database.execSQL(SQL_INDEX);

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Drops all cached rows; the cache is rebuilt empty, not migrated.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_GALLRY_ITEMS);
        onCreate(db);
    }

}

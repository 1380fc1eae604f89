/*
 * Stores video-editing projects in a local SQLite database of six tables: projects, their video
 * clips, their music, their timelapse settings, the time remaps of each clip, and the images of
 * each timelapse. Child rows point to their parent through a copied id column: video, music and
 * timelapse rows carry the project id, time-remap rows carry the video id, and image rows carry
 * the timelapse id. Each save method inserts a row and writes the new row id back onto the model
 * object. The matching update and per-item remove methods find the row by that id, so a save has
 * to come first. Load methods query by a parent id and rebuild model objects from the rows, and
 * every data method reaches the database through getWritableDatabase, which builds or upgrades the
 * schema on first use.
 */
package com.dranoto.samc;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.RectF;
import android.net.Uri;
import android.util.Log;

import com.dranoto.dsg.aos.ct.ImageItem;
import com.dranoto.dsg.aos.ct.PanType;
import com.dranoto.dsg.aos.ct.ProjectType;
import com.dranoto.dsg.aos.ct.ZoomType;
import com.dranoto.samc.item.InputFilterUtil;
import com.dranoto.samc.item.Interval;
import com.dranoto.samc.item.MusicItem;
import com.dranoto.samc.item.Project;
import com.dranoto.samc.item.TimeRemap;
import com.dranoto.samc.item.TimelapseProject;
import com.dranoto.samc.item.VideoItem;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * SQLiteOpenHelper runs onCreate when the database file does not exist yet, and onUpgrade when the
 * version passed to the constructor is higher than the one stored in the file. Both run inside the
 * first getWritableDatabase call that any method below makes, so the schema is ready before the
 * first insert or query.
 */
public class SamcSQLiteOpenHelper extends SQLiteOpenHelper
{
	// SQL name
	private static final String            TABLE_VIDEO_ITEMS                    = "video_items";
	/**
	 * These table names become part of the database file once onCreate has run. onUpgrade creates
	 * no tables, so renaming a constant would point queries at a table that an existing install
	 * does not have.
	 */
	private static final String            TABLE_MUSIC_ITEMS                    = "music_items";
	private static final String            TABLE_PROJECTS                       = "projects";
	private static final String            TABLE_TIMEREMAP_ITEMS                = "timeremap_items";
	private static final String            TABLE_TIMELAPSE_ITEMS                = "timelapse_items";
	private static final String            TABLE_IMAGE_ITEMS                    = "image_items";

	// Video item table attributes
	private static final String 		   COLUMN_VIDEO_ID	  			  	    = "item_video_id";
	/**
	 * Holds the clip's position within its project. Both video load methods sort by it, but
	 * loadVideoItems renumbers the clips from zero instead of copying the stored value back.
	 */
	private static final String 		   COLUMN_VIDEO_INDEX	  			    = "item_video_index";
	private static final String 		   COLUMN_VIDEO_PATH	  			  	= "item_video_path";
	private static final String 		   COLUMN_VIDEO_TRIM_START	  			= "item_video_trim_start";
	private static final String 		   COLUMN_VIDEO_TRIM_END	  			= "item_video_trim_end";
	private static final String 		   COLUMN_VIDEO_SPLIT_START	  			= "item_video_split_start";
	private static final String 		   COLUMN_VIDEO_SPLIT_END	  			= "item_video_split_end";
	private static final String 		   COLUMN_VIDEO_DURATION	  			= "item_video_duration";
	private static final String 		   COLUMN_VIDEO_ORIGINAL_DURATION	  	= "item_video_original_duration";
	private static final String 		   COLUMN_VIDEO_WIDTH	  			  	= "item_video_width";
	private static final String 		   COLUMN_VIDEO_HEIGHT	  			  	= "item_video_height";
	private static final String 		   COLUMN_VIDEO_PORTRAIT	  			= "item_video_portrait";
	private static final String 		   COLUMN_VIDEO_ROTATION	  			= "item_video_rotation";
	private static final String 		   COLUMN_VIDEO_FLIP	  			    = "item_video_flip";
	private static final String 		   COLUMN_VIDEO_FPS	  			  		= "item_video_fps";
	private static final String 		   COLUMN_VIDEO_DATE_TAKEN     			= "item_video_date_taken";
	private static final String 		   COLUMN_VIDEO_URI	      				= "item_video_uri";
	/**
	 * The descriptor is written and read as a plain integer, with no check that it still refers to
	 * an open file when the row is loaded again.
	 */
	private static final String 		   COLUMN_VIDEO_NATIVE_FILE_DESCRIPTOR  = "item_video_native_file_descriptor";
	
	// Music item table attributes
	private static final String 		   COLUMN_MUSIC_ID	  					= "music_id";
	/**
	 * The data, title, artist, album and date columns are free text that is copied straight from
	 * the MusicItem getters and handed back to the MusicItem constructor on load.
	 */
	private static final String 		   COLUMN_MUSIC_DATA	  				= "music_data";
	private static final String 		   COLUMN_MUSIC_TITLE	  				= "music_title";
	private static final String 		   COLUMN_MUSIC_ARTIST	  				= "music_artist";
	private static final String 		   COLUMN_MUSIC_ALBUM	  				= "music_album";
	private static final String 		   COLUMN_MUSIC_ALBUM_ID	  			= "music_album_id";
	private static final String 		   COLUMN_MUSIC_DURATION	  			= "music_duration";
	private static final String 		   COLUMN_MUSIC_ADD_DATE	  			= "music_add_date";
	private static final String 		   COLUMN_MUSIC_MODIFIED_DATE		    = "music_modified_date";
	private static final String 		   COLUMN_MUSIC_TRIM_START	  			= "music_trim_start";
	private static final String 		   COLUMN_MUSIC_TRIM_END	  			= "music_trim_end";
	private static final String 		   COLUMN_MUSIC_VOLUME	  			    = "music_volume";
	private static final String 		   COLUMN_MUSIC_URI	      				= "music_uri";
	
	// Project table attributes
	private static final String 		   COLUMN_PROJECT_ID	  				= "project_id";
	private static final String 		   COLUMN_PROJECT_NAME	  				= "project_name";
	/**
	 * Holds the ordinal of the ProjectType enum. loadProjects turns 0 into MOVIE and any other
	 * number into TIMELAPSE, so adding enum constants changes what stored numbers mean.
	 */
	private static final String 		   COLUMN_PROJECT_TYPE	  				= "project_type";
	/**
	 * loadProjects sorts by this column in descending order, so the project with the largest
	 * stored value is listed first.
	 */
	private static final String 		   COLUMN_PROJECT_MODIFIED_DATE         = "project_modified_date";
	/**
	 * The two saved flags are stored as 1 for true and 0 for false, and loadProjects treats every
	 * value other than 1 as false.
	 */
	private static final String 		   COLUMN_PROJECT_SAVED_720P	  		= "project_saved_720p";
	private static final String 		   COLUMN_PROJECT_SAVED_1080P	    	= "project_saved_1080p";
	/**
	 * This column is missing from databases created at version 1; onUpgrade adds it with a default
	 * of 0.
	 */
	private static final String 		   COLUMN_PROJECT_TOTAL_DURATION	    = "project_total_duration";
	
	// TimeRemap table attributes
	private static final String 		   COLUMN_TIMEREMAP_ID	  				= "timeremap_id";
	/**
	 * Holds the value of TimeRemapType.getDatabaseIndex, not the nativeValue that the log lines
	 * print.
	 */
	private static final String 		   COLUMN_TIMEREMAP_TYPE	  			= "timeremap_type";
	/**
	 * Start and end come from the TimeRemap millisecond getters and are stored as FLOAT, which
	 * gives the column REAL affinity, so fractional values survive a round trip.
	 */
	private static final String 		   COLUMN_TIMEREMAP_START	  			= "timeremap_start";
	private static final String 		   COLUMN_TIMEREMAP_END	  				= "timeremap_end";
		
	// timelapse table attributes
	private static final String 		   COLUMN_TIMELAPSE_ID	  				= "timelapse_id";
	/**
	 * The timelapse row keeps the folder path, the pan and zoom choices and the trim bounds; its
	 * images live in their own table and are linked back to it by timelapse id.
	 */
	private static final String 		   COLUMN_TIMELAPSE_FOLDER_PATH		    = "timelapse_folder_path";
	/**
	 * The pan and zoom columns hold enum ordinals on save. loadTimelapseItem maps 0, 1 and
	 * everything else back to three fixed constants.
	 */
	private static final String 		   COLUMN_TIMELAPSE_PAN_TYPE	  		= "timelapse_pan_type";
	private static final String 		   COLUMN_TIMELAPSE_ZOOM_TYPE	  	    = "timelapse_zoom_type";
	private static final String 		   COLUMN_TIMELAPSE_TRIM_START	  		= "timelapse_trim_start";
	private static final String 		   COLUMN_TIMELAPSE_TRIM_END	  		= "timelapse_trim_end";
		
	// image table attributes
	private static final String 		   COLUMN_IMAGE_ID	  					= "item_image_id";
	/**
	 * Image rows are sorted by this index on load and keep it as stored, unlike video rows.
	 */
	private static final String 		   COLUMN_IMAGE_INDEX	  				= "item_image_index";
	private static final String 		   COLUMN_IMAGE_PATH	  				= "item_image_path";
	/**
	 * Each image stores three rectangles (start, end and original) as twelve float columns in
	 * left, top, right, bottom order. RectF is rebuilt from them on load.
	 */
	private static final String 		   COLUMN_IMAGE_START_FRAME_LEFT	  	= "item_image_start_left";
	private static final String 		   COLUMN_IMAGE_START_FRAME_TOP	  		= "item_image_start_top";
	private static final String 		   COLUMN_IMAGE_START_FRAME_RIGHT	  	= "item_image_start_right";
	private static final String 		   COLUMN_IMAGE_START_FRAME_BOTTOM	  	= "item_image_start_bottom";
	private static final String 		   COLUMN_IMAGE_END_FRAME_LEFT	  		= "item_image_end_left";
	private static final String 		   COLUMN_IMAGE_END_FRAME_TOP	  		= "item_image_end_top";
	private static final String 		   COLUMN_IMAGE_END_FRAME_RIGHT	  		= "item_image_end_right";
	private static final String 		   COLUMN_IMAGE_END_FRAME_BOTTOM  	    = "item_image_end_bottom";
	private static final String 		   COLUMN_IMAGE_ORIGINAL_FRAME_LEFT	  	= "item_image_original_left";
	private static final String 		   COLUMN_IMAGE_ORIGINAL_FRAME_TOP	  	= "item_image_original_top";
	private static final String 		   COLUMN_IMAGE_ORIGINAL_FRAME_RIGHT	= "item_image_original_right";
	private static final String 		   COLUMN_IMAGE_ORIGINAL_FRAME_BOTTOM	= "item_image_original_bottom";
		
	/**
	 * Tag used by every Log.i call in this class.
	 */
	private String TAG = "com.dranoto.samc.SamcSQLiteOpenHelper";
	/**
	 * Passes the arguments straight to SQLiteOpenHelper. The version number decides whether
	 * onUpgrade runs when the database is opened.
	 */
	public SamcSQLiteOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version)
	{
		super(context, name, factory, version);
	}
	
	/**
	 * Same as the other constructor, but also hands SQLiteOpenHelper a handler that it calls when
	 * it finds the database file corrupt.
	 */
	public SamcSQLiteOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version, DatabaseErrorHandler errorHandler)
	{
		super(context, name, factory, version, errorHandler);
	}
	
	/**
	 * Builds all six tables from the column constants above. Only a new database file runs this;
	 * an existing file is changed only through onUpgrade.
	 */
	@Override
	public void onCreate(SQLiteDatabase db)
	{
		// AUTOINCREMENT keeps SQLite from reusing the id of a deleted row. This matters because
		// child tables hold the project id without a foreign-key constraint, so a reused id could
		// pick up stray child rows.
		String CREATE_PROJECTS_TABLE = "CREATE TABLE " +
				TABLE_PROJECTS + " ("
				+ COLUMN_PROJECT_ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ COLUMN_PROJECT_NAME + " TEXT,"
				+ COLUMN_PROJECT_TYPE + " INTEGER,"
				+ COLUMN_PROJECT_MODIFIED_DATE + " LONG,"
				+ COLUMN_PROJECT_SAVED_720P + " INTEGER,"
				+ COLUMN_PROJECT_SAVED_1080P + " INTEGER,"
				+ COLUMN_PROJECT_TOTAL_DURATION + " LONG"
				+ ");";
		
		// The project id column is declared LONG. Under SQLite's affinity rules that name gives
		// NUMERIC affinity, which still stores whole numbers as integers, so the equality filters
		// in the queries match.
		String CREATE_VIDEO_ITEMS_TABLE = "CREATE TABLE "
				+ TABLE_VIDEO_ITEMS + " ("
				+ COLUMN_VIDEO_ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ COLUMN_PROJECT_ID + " LONG,"
				+ COLUMN_VIDEO_INDEX + " INTEGER,"
				+ COLUMN_VIDEO_PATH + " TEXT,"
				+ COLUMN_VIDEO_TRIM_START + " INTEGER,"
				+ COLUMN_VIDEO_TRIM_END + " INTEGER,"
				+ COLUMN_VIDEO_SPLIT_START + " INTEGER,"
				+ COLUMN_VIDEO_SPLIT_END + " INTEGER,"
				+ COLUMN_VIDEO_DURATION + " INTEGER,"
				+ COLUMN_VIDEO_ORIGINAL_DURATION + " INTEGER,"
				+ COLUMN_VIDEO_WIDTH + " INTEGER,"
				+ COLUMN_VIDEO_HEIGHT + " INTEGER,"
				+ COLUMN_VIDEO_PORTRAIT + " INTEGER,"
				+ COLUMN_VIDEO_ROTATION + " INTEGER,"
				+ COLUMN_VIDEO_FLIP + " INTEGER,"
				+ COLUMN_VIDEO_FPS + " INTEGER,"
				+ COLUMN_VIDEO_DATE_TAKEN + " TEXT,"
				+ COLUMN_VIDEO_URI + " TEXT,"
				+ COLUMN_VIDEO_NATIVE_FILE_DESCRIPTOR + " INTEGER"
				+ ");";
		
		String CREATE_MUSIC_ITEMS_TABLE = "CREATE TABLE " +
				TABLE_MUSIC_ITEMS + " ("
				+ COLUMN_MUSIC_ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ COLUMN_PROJECT_ID + " LONG,"
				+ COLUMN_MUSIC_DATA + " TEXT,"
				+ COLUMN_MUSIC_TITLE + " TEXT,"
				+ COLUMN_MUSIC_ARTIST + " TEXT,"
				+ COLUMN_MUSIC_ALBUM + " TEXT,"
				+ COLUMN_MUSIC_ALBUM_ID + " INTEGER,"
				+ COLUMN_MUSIC_DURATION + " INTEGER,"
				+ COLUMN_MUSIC_ADD_DATE + " TEXT,"
				+ COLUMN_MUSIC_MODIFIED_DATE + " TEXT,"
				+ COLUMN_MUSIC_TRIM_START + " INTEGER,"
				+ COLUMN_MUSIC_TRIM_END + " INTEGER,"
				+ COLUMN_MUSIC_VOLUME + " INTEGER,"
				+ COLUMN_MUSIC_URI + " TEXT"
				+ ");";
		
		// Time-remap rows are tied to a video row through the copied video id column rather than
		// to a project.
		String CREATE_TIMEREMAP_ITEMS_TABLE = "CREATE TABLE "
				+ TABLE_TIMEREMAP_ITEMS + " ("
				+ COLUMN_TIMEREMAP_ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ COLUMN_VIDEO_ID + " LONG,"
				+ COLUMN_TIMEREMAP_TYPE + " INTEGER,"
				+ COLUMN_TIMEREMAP_START + " FLOAT,"
				+ COLUMN_TIMEREMAP_END + " FLOAT"
				+ ");";
		
		String CREATE_TIMELAPSE_ITEMS_TABLE = "CREATE TABLE " +
				TABLE_TIMELAPSE_ITEMS + " ("
				+ COLUMN_TIMELAPSE_ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ COLUMN_PROJECT_ID + " LONG,"
				+ COLUMN_TIMELAPSE_FOLDER_PATH + " TEXT,"
				+ COLUMN_TIMELAPSE_PAN_TYPE + " INTEGER,"
				+ COLUMN_TIMELAPSE_ZOOM_TYPE + " INTEGER,"
				+ COLUMN_TIMELAPSE_TRIM_START + " FLOAT,"
				+ COLUMN_TIMELAPSE_TRIM_END + " FLOAT"
				+ ");";
		
		// Image rows are tied to a timelapse row through the copied timelapse id column rather
		// than to the project directly.
		String CREATE_IMAGE_ITEMS_TABLE = "CREATE TABLE "
				+ TABLE_IMAGE_ITEMS + " ("
				+ COLUMN_IMAGE_ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ COLUMN_TIMELAPSE_ID + " LONG,"
				+ COLUMN_IMAGE_INDEX + " INTEGER,"
				+ COLUMN_IMAGE_PATH + " TEXT,"
				+ COLUMN_IMAGE_START_FRAME_LEFT + " FLOAT,"
				+ COLUMN_IMAGE_START_FRAME_TOP + " FLOAT,"
				+ COLUMN_IMAGE_START_FRAME_RIGHT + " FLOAT,"
				+ COLUMN_IMAGE_START_FRAME_BOTTOM + " FLOAT,"
				+ COLUMN_IMAGE_END_FRAME_LEFT + " FLOAT,"
				+ COLUMN_IMAGE_END_FRAME_TOP + " FLOAT,"
				+ COLUMN_IMAGE_END_FRAME_RIGHT + " FLOAT,"
				+ COLUMN_IMAGE_END_FRAME_BOTTOM + " FLOAT,"
				+ COLUMN_IMAGE_ORIGINAL_FRAME_LEFT + " FLOAT,"
				+ COLUMN_IMAGE_ORIGINAL_FRAME_TOP + " FLOAT,"
				+ COLUMN_IMAGE_ORIGINAL_FRAME_RIGHT + " FLOAT,"
				+ COLUMN_IMAGE_ORIGINAL_FRAME_BOTTOM + " FLOAT"
				+ ");";
		
		// No table references another through a constraint, so the order of these statements has
		// no effect on whether they succeed.
		db.execSQL(CREATE_PROJECTS_TABLE);
		db.execSQL(CREATE_VIDEO_ITEMS_TABLE);
		db.execSQL(CREATE_MUSIC_ITEMS_TABLE);
		db.execSQL(CREATE_TIMEREMAP_ITEMS_TABLE);
		db.execSQL(CREATE_TIMELAPSE_ITEMS_TABLE);
		db.execSQL(CREATE_IMAGE_ITEMS_TABLE);
	}

	/**
	 * Handles exactly one step: a database at version 1 opened with a higher version gets the
	 * total-duration column. An upgrade that starts from any other version runs no statements
	 * here.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		// Example: opening a version 1 file with version 2 adds the column, and every existing
		// project row then reads a total duration of 0 in loadProjects.
		if (oldVersion == 1 && newVersion > 1)
		{
			Log.i(TAG, "onUpgrade:: oldVersion: " + oldVersion + ", newVersion: " + newVersion);
			// Adding COLUMN_PROJECT_TOTAL_DURATION to TABLE_PROJECTS
			db.execSQL("ALTER TABLE " + TABLE_PROJECTS + " ADD COLUMN " + COLUMN_PROJECT_TOTAL_DURATION + " LONG DEFAULT 0;");
		}
	}
	
	/**
	 * Inserts a new music row for the project and stores the generated row id on the item. The
	 * project must already have its id from saveProject, or the row is filed under whatever id the
	 * project holds.
	 */
	public void saveMusicItem(Project project, MusicItem item)
	{
		ContentValues values = new ContentValues();

		values.put(SamcSQLiteOpenHelper.COLUMN_PROJECT_ID, project.getId());
		values.put(SamcSQLiteOpenHelper.COLUMN_MUSIC_DATA, item.getData());
		values.put(SamcSQLiteOpenHelper.COLUMN_MUSIC_TITLE, item.getTitle());
		values.put(SamcSQLiteOpenHelper.COLUMN_MUSIC_ARTIST, item.getArtist());
		values.put(SamcSQLiteOpenHelper.COLUMN_MUSIC_ALBUM, item.getAlbum());
		values.put(SamcSQLiteOpenHelper.COLUMN_MUSIC_ALBUM_ID, item.getAlbumid());
		values.put(SamcSQLiteOpenHelper.COLUMN_MUSIC_DURATION, item.getDuration());
		values.put(SamcSQLiteOpenHelper.COLUMN_MUSIC_ADD_DATE, item.getDate_add());
		values.put(SamcSQLiteOpenHelper.COLUMN_MUSIC_MODIFIED_DATE, item.getDate_modified());
		values.put(SamcSQLiteOpenHelper.COLUMN_MUSIC_TRIM_START, item.getTrimInterval().getStartTimeMs());
		// getTrimInterval must return an Interval here, because both of its bounds are read
		// without a null check.
		values.put(SamcSQLiteOpenHelper.COLUMN_MUSIC_TRIM_END, item.getTrimInterval().getEndTimeMs());
		values.put(SamcSQLiteOpenHelper.COLUMN_MUSIC_VOLUME, item.getMusicVolume());
		// getUri must be set, because toString is called on it before the insert.
		values.put(SamcSQLiteOpenHelper.COLUMN_MUSIC_URI, item.getUri().toString());

		Log.i(TAG, "::saveMusicItem: " +
				"pid: " + project.getId() +
				", data: " + item.getData() +
				", title: " + item.getTitle() +
				", artist: " + item.getArtist() +
				", album: " + item.getAlbum() +
				", album_id: " + item.getAlbumid() +
				", duration: " + item.getDuration() +
				", add_date: " + item.getDate_add() +
				", modified_date: " + item.getDate_modified() +
				", trim_start: " + item.getTrimInterval().getStartTimeMs() +
				", trim_end: " + item.getTrimInterval().getEndTimeMs() +
				", volume: " + item.getMusicVolume() +
				", uri: " + item.getUri());

		// SQLiteDatabase.insert returns -1 when the insert fails, and that -1 is what setId
		// receives in that case.
		long musicId = this.getWritableDatabase().insert(SamcSQLiteOpenHelper.TABLE_MUSIC_ITEMS, null, values);
		item.setId(musicId);
	}
	
	/**
	 * Writes every music column, including the id, so the existing row with that id is overwritten
	 * as a whole.
	 */
	public void updateMusicItem(Project project, MusicItem item)
	{
		ContentValues values = new ContentValues();

		// Putting the id into the values is what lets replace target an existing row. Without it,
		// replace would insert a second row with a new id.
		values.put(SamcSQLiteOpenHelper.COLUMN_MUSIC_ID, item.getId());
		values.put(SamcSQLiteOpenHelper.COLUMN_PROJECT_ID, project.getId());
		values.put(SamcSQLiteOpenHelper.COLUMN_MUSIC_DATA, item.getData());
		values.put(SamcSQLiteOpenHelper.COLUMN_MUSIC_TITLE, item.getTitle());
		values.put(SamcSQLiteOpenHelper.COLUMN_MUSIC_ARTIST, item.getArtist());
		values.put(SamcSQLiteOpenHelper.COLUMN_MUSIC_ALBUM, item.getAlbum());
		values.put(SamcSQLiteOpenHelper.COLUMN_MUSIC_ALBUM_ID, item.getAlbumid());
		values.put(SamcSQLiteOpenHelper.COLUMN_MUSIC_DURATION, item.getDuration());
		values.put(SamcSQLiteOpenHelper.COLUMN_MUSIC_ADD_DATE, item.getDate_add());
		values.put(SamcSQLiteOpenHelper.COLUMN_MUSIC_MODIFIED_DATE, item.getDate_modified());
		values.put(SamcSQLiteOpenHelper.COLUMN_MUSIC_TRIM_START, item.getTrimInterval().getStartTimeMs());
		values.put(SamcSQLiteOpenHelper.COLUMN_MUSIC_TRIM_END, item.getTrimInterval().getEndTimeMs());
		values.put(SamcSQLiteOpenHelper.COLUMN_MUSIC_VOLUME, item.getMusicVolume());
		values.put(SamcSQLiteOpenHelper.COLUMN_MUSIC_URI, item.getUri().toString());

		Log.i(TAG, "::updateMusicItem: " +
				"musicId: " + item.getId() +
				"pid: " + project.getId() +
				", data: " + item.getData() +
				", title: " + item.getTitle() +
				", artist: " + item.getArtist() +
				", album: " + item.getAlbum() +
				", album_id: " + item.getAlbumid() +
				", duration: " + item.getDuration() +
				", add_date: " + item.getDate_add() +
				", modified_date: " + item.getDate_modified() +
				", trim_start: " + item.getTrimInterval().getStartTimeMs() +
				", trim_end: " + item.getTrimInterval().getEndTimeMs() +
				", volume: " + item.getMusicVolume() +
				", uri: " + item.getUri());

		// replace runs INSERT OR REPLACE: the row whose music id matches is deleted and the new
		// values take its place, and if no row has that id a new row is created with it.
		this.getWritableDatabase().replace(SamcSQLiteOpenHelper.TABLE_MUSIC_ITEMS, null, values);
	}
	
	/**
	 * Deletes every music row filed under the project id and logs how many rows were removed; zero
	 * rows is not treated as an error.
	 */
	public void removeMusicItems(Project project)
	{
		int num = this.getWritableDatabase().delete(SamcSQLiteOpenHelper
				.TABLE_MUSIC_ITEMS, COLUMN_PROJECT_ID + "=" + project.getId(), null);
		Log.i(TAG, "::removeMusicItems: removed = " + num);
	}
	
	/**
	 * Reads the project's music rows and hands each rebuilt MusicItem to
	 * project.setSelectedMusicItem. A SQLiteException is caught and printed, so callers see no
	 * failure.
	 */
	public void loadMusicItems(Project project)
	{
		try
		{
			// The sort key is the project id, which is the same for every row the filter selects,
			// so it sets no order among the rows returned.
			Cursor cursor = this.getWritableDatabase().query(SamcSQLiteOpenHelper.TABLE_MUSIC_ITEMS,
					new String[] { SamcSQLiteOpenHelper.COLUMN_MUSIC_ID, SamcSQLiteOpenHelper.COLUMN_PROJECT_ID, SamcSQLiteOpenHelper.COLUMN_MUSIC_DATA,
							SamcSQLiteOpenHelper.COLUMN_MUSIC_TITLE, SamcSQLiteOpenHelper.COLUMN_MUSIC_ARTIST, SamcSQLiteOpenHelper.COLUMN_MUSIC_ALBUM,
							SamcSQLiteOpenHelper.COLUMN_MUSIC_ALBUM_ID, SamcSQLiteOpenHelper.COLUMN_MUSIC_DURATION, SamcSQLiteOpenHelper.COLUMN_MUSIC_ADD_DATE,
							SamcSQLiteOpenHelper.COLUMN_MUSIC_MODIFIED_DATE, SamcSQLiteOpenHelper.COLUMN_MUSIC_TRIM_START,
							SamcSQLiteOpenHelper.COLUMN_MUSIC_TRIM_END, SamcSQLiteOpenHelper.COLUMN_MUSIC_VOLUME, SamcSQLiteOpenHelper.COLUMN_MUSIC_URI },
					SamcSQLiteOpenHelper.COLUMN_PROJECT_ID + "=" + project.getId(), null, null, null, SamcSQLiteOpenHelper.COLUMN_PROJECT_ID);
			if (cursor != null)
			{
				if (cursor.moveToFirst())
				{
					do
					{
						int mId = cursor.getInt(cursor.getColumnIndex(SamcSQLiteOpenHelper.COLUMN_MUSIC_ID));
						long projectId = cursor.getLong(cursor.getColumnIndex(SamcSQLiteOpenHelper.COLUMN_PROJECT_ID));
						String mData = cursor.getString(cursor.getColumnIndex(SamcSQLiteOpenHelper.COLUMN_MUSIC_DATA));
						String mTitle = cursor.getString(cursor.getColumnIndex(SamcSQLiteOpenHelper.COLUMN_MUSIC_TITLE));
						String mArtist = cursor.getString(cursor.getColumnIndex(SamcSQLiteOpenHelper.COLUMN_MUSIC_ARTIST));
						String mAlbum = cursor.getString(cursor.getColumnIndex(SamcSQLiteOpenHelper.COLUMN_MUSIC_ALBUM));
						int mAlbum_id = cursor.getInt(cursor.getColumnIndex(SamcSQLiteOpenHelper.COLUMN_MUSIC_ALBUM_ID));
						int mDuration = cursor.getInt(cursor.getColumnIndex(SamcSQLiteOpenHelper.COLUMN_MUSIC_DURATION));
						String mDate_add = cursor.getString(cursor.getColumnIndex(SamcSQLiteOpenHelper.COLUMN_MUSIC_ADD_DATE));
						String mDate_modified = cursor.getString(cursor.getColumnIndex(SamcSQLiteOpenHelper.COLUMN_MUSIC_MODIFIED_DATE));
						int trimStart = cursor.getInt(cursor.getColumnIndex(SamcSQLiteOpenHelper.COLUMN_MUSIC_TRIM_START));
						int trimEnd = cursor.getInt(cursor.getColumnIndex(SamcSQLiteOpenHelper.COLUMN_MUSIC_TRIM_END));
						int volume = cursor.getInt(cursor.getColumnIndex(SamcSQLiteOpenHelper.COLUMN_MUSIC_VOLUME));
						// The uri column holds the string written by getUri().toString() in the
						// save and update methods, and Uri.parse turns it back into a Uri.
						Uri uri = Uri.parse(cursor.getString(cursor.getColumnIndex(SamcSQLiteOpenHelper.COLUMN_MUSIC_URI)));
						MusicItem item = new MusicItem(mId, mData, mTitle, mArtist, mAlbum,
							mAlbum_id, mDuration, mDate_add, mDate_modified, uri);
						// The trim bounds and volume are set after construction because the
						// MusicItem constructor used here does not take them.
						item.setTrimInterval(new Interval(trimStart, trimEnd));
						item.setMusicVolume(volume);
						// setSelectedMusicItem runs once per row, so with several music rows for
						// one project each row is passed in turn and the last row read is the
						// final call.
						project.setSelectedMusicItem(item);
						Log.i(TAG, "::loadMusicItems: " +
							"mId: " + mId +
							", projectId: " + projectId +
							", mDate: " + mData +
							", mTitle: " + mTitle +
							", mArtist: " + mArtist +
							", mAlbum: " + mAlbum +
							", mAlbum_id: " + mAlbum_id +
							", mDuration" + mDuration +
							", mDate_add: " + mDate_add +
							", mDate_modified: " + mDate_modified +
							", uri: " + uri);
					}
					while (cursor.moveToNext());
				}
				cursor.close();
			}
		}
		catch (SQLiteException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Inserts a new clip row for the project and stores the generated id on the item. That id is
	 * what time-remap rows and later updates or removals use.
	 */
	public void saveVideoItem(Project project, VideoItem item)
	{
		ContentValues values = new ContentValues();

		values.put(SamcSQLiteOpenHelper.COLUMN_PROJECT_ID, project.getId());
		values.put(SamcSQLiteOpenHelper.COLUMN_VIDEO_INDEX, item.getIndex());
		values.put(SamcSQLiteOpenHelper.COLUMN_VIDEO_PATH, item.getVideoPath());
		values.put(SamcSQLiteOpenHelper.COLUMN_VIDEO_TRIM_START, item.getTrimInterval().getStartTimeMs());
		values.put(SamcSQLiteOpenHelper.COLUMN_VIDEO_TRIM_END, item.getTrimInterval().getEndTimeMs());
		values.put(SamcSQLiteOpenHelper.COLUMN_VIDEO_SPLIT_START, item.getSplitInterval().getStartTimeMs());
		values.put(SamcSQLiteOpenHelper.COLUMN_VIDEO_SPLIT_END, item.getSplitInterval().getEndTimeMs());
		values.put(SamcSQLiteOpenHelper.COLUMN_VIDEO_DURATION, item.getVideoDuration());
		values.put(SamcSQLiteOpenHelper.COLUMN_VIDEO_ORIGINAL_DURATION, item.getOriginalVideoDuration());
		values.put(SamcSQLiteOpenHelper.COLUMN_VIDEO_WIDTH, item.getVideoWidth());
		values.put(SamcSQLiteOpenHelper.COLUMN_VIDEO_HEIGHT, item.getVideoHeight());
		// The boolean is stored as 1 or 0; the load methods treat only 1 as portrait.
		values.put(SamcSQLiteOpenHelper.COLUMN_VIDEO_PORTRAIT, item.getIsPortrait() ? 1 : 0);
		values.put(SamcSQLiteOpenHelper.COLUMN_VIDEO_ROTATION, item.getRotation());
		values.put(SamcSQLiteOpenHelper.COLUMN_VIDEO_FLIP, item.getFlip());
		values.put(SamcSQLiteOpenHelper.COLUMN_VIDEO_FPS, item.getVideoFps());
		// The date is stored as a string made by InputFilterUtil.getStringForDate, and the load
		// methods turn it back into a Date with InputFilterUtil.getDateForString.
		values.put(SamcSQLiteOpenHelper.COLUMN_VIDEO_DATE_TAKEN, InputFilterUtil.getStringForDate(item.getDateTaken()));

		// With no URI the integer 0 is written. Because the column has TEXT affinity SQLite stores
		// it as the text 0, which is the value the load methods check for so that the URI stays
		// unset.
		if (item.getVideoURI() != null)
			values.put(SamcSQLiteOpenHelper.COLUMN_VIDEO_URI, item.getVideoURI().toString());
		else
			values.put(SamcSQLiteOpenHelper.COLUMN_VIDEO_URI, 0);

		values.put(SamcSQLiteOpenHelper.COLUMN_VIDEO_NATIVE_FILE_DESCRIPTOR, item.getNativeFileDescriptor());

		Log.i(TAG, "::saveVideoItem: " +
				"pid: " + project.getId() +
				", index: " + item.getIndex() +
				", path: " + item.getVideoPath() +
				", trim_start: " + item.getTrimInterval().getStartTimeMs() +
				", trim_end: " + item.getTrimInterval().getEndTimeMs() +
				", split_start: " + item.getSplitInterval().getStartTimeMs() +
				", split_end: " + item.getSplitInterval().getEndTimeMs() +
				", duration: " + item.getVideoDuration() +
				", original_duration: " + item.getOriginalVideoDuration() +
				", width: " + item.getVideoWidth() +
				", height: " + item.getVideoHeight() +
				", portrait: " + item.getIsPortrait() +
				", flip: " + item.getFlip() +
				", fps: " + item.getVideoFps() +
				", date_taken: " + item.getDateTaken());

		// The returned row id, or -1 if the insert fails, becomes the item's id.
		long videoId = this.getWritableDatabase().insert(SamcSQLiteOpenHelper.TABLE_VIDEO_ITEMS, null, values);
		item.setId(videoId);
	}
	
	/**
	 * Writes every video column including the id, so replace overwrites the matching row as a
	 * whole instead of merging fields.
	 */
	public void updateVideoItem(Project project, VideoItem item)
	{
		ContentValues values = new ContentValues();

		values.put(SamcSQLiteOpenHelper.COLUMN_VIDEO_ID, item.getId());
		values.put(SamcSQLiteOpenHelper.COLUMN_PROJECT_ID, project.getId());
		values.put(SamcSQLiteOpenHelper.COLUMN_VIDEO_INDEX, item.getIndex());
		values.put(SamcSQLiteOpenHelper.COLUMN_VIDEO_PATH, item.getVideoPath());
		values.put(SamcSQLiteOpenHelper.COLUMN_VIDEO_TRIM_START, item.getTrimInterval().getStartTimeMs());
		values.put(SamcSQLiteOpenHelper.COLUMN_VIDEO_TRIM_END, item.getTrimInterval().getEndTimeMs());
		values.put(SamcSQLiteOpenHelper.COLUMN_VIDEO_SPLIT_START, item.getSplitInterval().getStartTimeMs());
		values.put(SamcSQLiteOpenHelper.COLUMN_VIDEO_SPLIT_END, item.getSplitInterval().getEndTimeMs());
		values.put(SamcSQLiteOpenHelper.COLUMN_VIDEO_DURATION, item.getVideoDuration());
		values.put(SamcSQLiteOpenHelper.COLUMN_VIDEO_ORIGINAL_DURATION, item.getOriginalVideoDuration());
		values.put(SamcSQLiteOpenHelper.COLUMN_VIDEO_WIDTH, item.getVideoWidth());
		values.put(SamcSQLiteOpenHelper.COLUMN_VIDEO_HEIGHT, item.getVideoHeight());
		values.put(SamcSQLiteOpenHelper.COLUMN_VIDEO_PORTRAIT, item.getIsPortrait() ? 1 : 0);
		values.put(SamcSQLiteOpenHelper.COLUMN_VIDEO_ROTATION, item.getRotation());
		values.put(SamcSQLiteOpenHelper.COLUMN_VIDEO_FLIP, item.getFlip());
		values.put(SamcSQLiteOpenHelper.COLUMN_VIDEO_FPS, item.getVideoFps());
		values.put(SamcSQLiteOpenHelper.COLUMN_VIDEO_DATE_TAKEN, InputFilterUtil.getStringForDate(item.getDateTaken()));

		if (item.getVideoURI() != null)
			values.put(SamcSQLiteOpenHelper.COLUMN_VIDEO_URI, item.getVideoURI().toString());
		else
			values.put(SamcSQLiteOpenHelper.COLUMN_VIDEO_URI, 0);

		values.put(SamcSQLiteOpenHelper.COLUMN_VIDEO_NATIVE_FILE_DESCRIPTOR, item.getNativeFileDescriptor());

		Log.i(TAG, "::saveVideoItem: " +
				"id: " + item.getId() +
				", pid: " + project.getId() +
				", index: " + item.getIndex() +
				", path: " + item.getVideoPath() +
				", trim_start: " + item.getTrimInterval().getStartTimeMs() +
				", trim_end: " + item.getTrimInterval().getEndTimeMs() +
				", split_start: " + item.getSplitInterval().getStartTimeMs() +
				", split_end: " + item.getSplitInterval().getEndTimeMs() +
				", duration: " + item.getVideoDuration() +
				", original_duration: " + item.getOriginalVideoDuration() +
				", width: " + item.getVideoWidth() +
				", height: " + item.getVideoHeight() +
				", portrait: " + item.getIsPortrait() +
				", flip: " + item.getFlip() +
				", fps: " + item.getVideoFps() +
				", date_taken: " + item.getDateTaken());

		// INSERT OR REPLACE keyed on the video id: the row with this id is swapped for the new
		// values, and a new row with this id is created if none exists.
		this.getWritableDatabase().replace(SamcSQLiteOpenHelper.TABLE_VIDEO_ITEMS, null, values);
	}

	/**
	 * Deletes the single row whose video id matches the item. Time-remap rows that carry this
	 * video id are not touched here; removeAllTimeRemapItems deletes them.
	 */
	public void removeVideoItem(VideoItem item)
	{
		Log.i(TAG, "::removeVideoItem: id = " + item.getId());
		this.getWritableDatabase().delete(TABLE_VIDEO_ITEMS, COLUMN_VIDEO_ID + "=" + item.getId(), null);
	}
	
	/**
	 * Deletes all clip rows filed under the project id and logs the count. Their time-remap rows
	 * stay in their own table.
	 */
	public void removeAllVideoItems(Project project)
	{
		int num = this.getWritableDatabase().delete(SamcSQLiteOpenHelper
				.TABLE_VIDEO_ITEMS, COLUMN_PROJECT_ID + "=" + project.getId(), null);
		Log.i(TAG, "::removeAllVideoItems: removed = " + num);
	}
	
	/**
	 * Rebuilds the project's clips in stored index order and then calls completeLoadVideo on the
	 * project. Errors from SQLite are caught and printed.
	 */
	public void loadVideoItems(Project project)
	{
		try
		{
			// Sorting by the index column is what gives the clips their timeline order, because
			// the loop assigns positions in the order the rows arrive.
			Cursor cursor = this.getWritableDatabase().query(SamcSQLiteOpenHelper.TABLE_VIDEO_ITEMS,
					new String[] { SamcSQLiteOpenHelper.COLUMN_VIDEO_ID, SamcSQLiteOpenHelper.COLUMN_PROJECT_ID,
							SamcSQLiteOpenHelper.COLUMN_VIDEO_INDEX, SamcSQLiteOpenHelper.COLUMN_VIDEO_PATH,
							SamcSQLiteOpenHelper.COLUMN_VIDEO_TRIM_START, SamcSQLiteOpenHelper.COLUMN_VIDEO_TRIM_END,
							SamcSQLiteOpenHelper.COLUMN_VIDEO_SPLIT_START, SamcSQLiteOpenHelper.COLUMN_VIDEO_SPLIT_END,
							SamcSQLiteOpenHelper.COLUMN_VIDEO_DURATION, SamcSQLiteOpenHelper.COLUMN_VIDEO_ORIGINAL_DURATION,
							SamcSQLiteOpenHelper.COLUMN_VIDEO_WIDTH, SamcSQLiteOpenHelper.COLUMN_VIDEO_HEIGHT,
							SamcSQLiteOpenHelper.COLUMN_VIDEO_PORTRAIT, SamcSQLiteOpenHelper.COLUMN_VIDEO_ROTATION,
							SamcSQLiteOpenHelper.COLUMN_VIDEO_FLIP, SamcSQLiteOpenHelper.COLUMN_VIDEO_FPS,
							SamcSQLiteOpenHelper.COLUMN_VIDEO_DATE_TAKEN, SamcSQLiteOpenHelper.COLUMN_VIDEO_URI,
							SamcSQLiteOpenHelper.COLUMN_VIDEO_NATIVE_FILE_DESCRIPTOR},
					SamcSQLiteOpenHelper.COLUMN_PROJECT_ID + "=" + project.getId(), null, null, null,
					SamcSQLiteOpenHelper.COLUMN_VIDEO_INDEX);
			if (cursor != null)
			{
				if (cursor.moveToFirst())
				{
					do
					{
						int videoId = cursor.getInt(cursor.getColumnIndex(SamcSQLiteOpenHelper.COLUMN_VIDEO_ID));
						long projectId = cursor.getLong(cursor.getColumnIndex(SamcSQLiteOpenHelper.COLUMN_PROJECT_ID));
						String videoPath = cursor.getString(cursor.getColumnIndex(SamcSQLiteOpenHelper.COLUMN_VIDEO_PATH));
						int trimStart = cursor.getInt(cursor.getColumnIndex(SamcSQLiteOpenHelper.COLUMN_VIDEO_TRIM_START));
						int trimEnd = cursor.getInt(cursor.getColumnIndex(SamcSQLiteOpenHelper.COLUMN_VIDEO_TRIM_END));
						int splitStart = cursor.getInt(cursor.getColumnIndex(SamcSQLiteOpenHelper.COLUMN_VIDEO_SPLIT_START));
						int splitEnd = cursor.getInt(cursor.getColumnIndex(SamcSQLiteOpenHelper.COLUMN_VIDEO_SPLIT_END));
						int videoDuration = cursor.getInt(cursor.getColumnIndex(SamcSQLiteOpenHelper.COLUMN_VIDEO_DURATION));
						int videoOriginalDuration = cursor.getInt(cursor.getColumnIndex(SamcSQLiteOpenHelper.COLUMN_VIDEO_ORIGINAL_DURATION));
						int videoWidth = cursor.getInt(cursor.getColumnIndex(SamcSQLiteOpenHelper.COLUMN_VIDEO_WIDTH));
						int videoHeight = cursor.getInt(cursor.getColumnIndex(SamcSQLiteOpenHelper.COLUMN_VIDEO_HEIGHT));
						int videoPortrait = cursor.getInt(cursor.getColumnIndex(SamcSQLiteOpenHelper.COLUMN_VIDEO_PORTRAIT));
						int videoRotation = cursor.getInt(cursor.getColumnIndex(SamcSQLiteOpenHelper.COLUMN_VIDEO_ROTATION));
						int videoFlip = cursor.getInt(cursor.getColumnIndex(SamcSQLiteOpenHelper.COLUMN_VIDEO_FLIP));
						int videoFps = cursor.getInt(cursor.getColumnIndex(SamcSQLiteOpenHelper.COLUMN_VIDEO_FPS));
						String videoDateTaken = cursor.getString(cursor.getColumnIndex(SamcSQLiteOpenHelper.COLUMN_VIDEO_DATE_TAKEN));
						String videoURI = cursor.getString(cursor.getColumnIndex(SamcSQLiteOpenHelper.COLUMN_VIDEO_URI));
						int videoNativeFileDescriptor = cursor.getInt(cursor.getColumnIndex(SamcSQLiteOpenHelper.COLUMN_VIDEO_NATIVE_FILE_DESCRIPTOR));

						VideoItem item = new VideoItem();
						item.setId(videoId);
						// The position is the current clip count, not the stored index. Example:
						// stored indexes 0, 2 and 5 load as 0, 1 and 2 on a project that starts
						// with no clips. On a project that already holds two clips, the same rows
						// load as 2, 3 and 4.
						item.setIndex(project.getVideoItems().size());
						item.setVideoPath(videoPath);
						item.setTrimInterval(new Interval(trimStart, trimEnd));
						item.setSplitInterval(new Interval(splitStart, splitEnd));
						item.setVideoDuration(videoDuration);
						item.setOriginalVideoDuration(videoOriginalDuration);
						item.setVideoWidth(videoWidth);
						item.setVideoHeight(videoHeight);
						// Only a stored 1 means portrait; 0 and any other value load as landscape.
						item.setIsPortrait(videoPortrait == 1 ? true : false);
						item.setRotation(videoRotation);
						item.setFlip(videoFlip);
						item.setVideoFps(videoFps);
						// getDateForString's result is passed to the Date constructor, so the
						// string format written on save has to be one that getDateForString reads
						// back.
						item.setDateTaken(new Date(InputFilterUtil.getDateForString(videoDateTaken)));
						item.setNativeFileDescriptor(videoNativeFileDescriptor);

						// An empty or NULL uri column, or the 0 written for a missing URI, leaves
						// the item's URI unset.
						if (videoURI != null && videoURI.length() > 0 && !"0".equals(videoURI))
							item.setVideoURI(Uri.parse(videoURI));
						
						// Because the index equals the clip count just before this call, each clip
						// is inserted at the end of the list.
						project.addVideoItemAt(item.getIndex(), item);

						Log.i(TAG, "::loadVideoItems: " +
								videoId +
								", projectID: " + projectId +
								", videoPath: " + videoPath +
								", trimStart: " + trimStart +
								", trimEnd" + trimEnd +
								", splitStart: " + splitStart +
								", splitEnd: " + splitEnd +
								", duration: " + videoDuration +
								", original_duration: " + videoOriginalDuration +
								", width: " + videoWidth +
								", height: " + videoHeight +
								", portrait: " + videoPortrait +
								", flip: " + videoFlip +
								", fps: " + videoFps +
								", date_taken: " + videoDateTaken +
								", uriString: " + videoURI);
					}
					while (cursor.moveToNext());
				}
				// completeLoadVideo runs whenever the query returns a cursor, including when the
				// project has no clip rows, so it has to cope with an empty clip list.
				project.completeLoadVideo(project);
				cursor.close();
			}
		}
		catch (SQLiteException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Rebuilds just the lowest-indexed clip of the project and passes it to setFirstVideoItem. No
	 * clips are added to the project's list and completeLoadVideo is not called.
	 */
	public void loadFirstVideoItem(Project project)
	{
		try
		{
			Cursor cursor = this.getWritableDatabase().query(SamcSQLiteOpenHelper.TABLE_VIDEO_ITEMS,
					new String[] { SamcSQLiteOpenHelper.COLUMN_VIDEO_ID, SamcSQLiteOpenHelper.COLUMN_PROJECT_ID,
							SamcSQLiteOpenHelper.COLUMN_VIDEO_INDEX, SamcSQLiteOpenHelper.COLUMN_VIDEO_PATH,
							SamcSQLiteOpenHelper.COLUMN_VIDEO_TRIM_START, SamcSQLiteOpenHelper.COLUMN_VIDEO_TRIM_END,
							SamcSQLiteOpenHelper.COLUMN_VIDEO_SPLIT_START, SamcSQLiteOpenHelper.COLUMN_VIDEO_SPLIT_END,
							SamcSQLiteOpenHelper.COLUMN_VIDEO_DURATION, SamcSQLiteOpenHelper.COLUMN_VIDEO_ORIGINAL_DURATION,
							SamcSQLiteOpenHelper.COLUMN_VIDEO_WIDTH, SamcSQLiteOpenHelper.COLUMN_VIDEO_HEIGHT,
							SamcSQLiteOpenHelper.COLUMN_VIDEO_PORTRAIT, SamcSQLiteOpenHelper.COLUMN_VIDEO_ROTATION,
							SamcSQLiteOpenHelper.COLUMN_VIDEO_FLIP, SamcSQLiteOpenHelper.COLUMN_VIDEO_FPS,
							SamcSQLiteOpenHelper.COLUMN_VIDEO_DATE_TAKEN, SamcSQLiteOpenHelper.COLUMN_VIDEO_URI,
							SamcSQLiteOpenHelper.COLUMN_VIDEO_NATIVE_FILE_DESCRIPTOR},
					SamcSQLiteOpenHelper.COLUMN_PROJECT_ID + "=" + project.getId(), null, null, null,
					SamcSQLiteOpenHelper.COLUMN_VIDEO_INDEX);
			if (cursor != null)
			{
				// moveToFirst is false when the project has no clips, and then setFirstVideoItem
				// is never called.
				if (cursor.moveToFirst())
				{
					int videoId = cursor.getInt(cursor.getColumnIndex(SamcSQLiteOpenHelper.COLUMN_VIDEO_ID));
					long projectId = cursor.getLong(cursor.getColumnIndex(SamcSQLiteOpenHelper.COLUMN_PROJECT_ID));
					int index = cursor.getInt(cursor.getColumnIndex(SamcSQLiteOpenHelper.COLUMN_VIDEO_INDEX));
					String videoPath = cursor.getString(cursor.getColumnIndex(SamcSQLiteOpenHelper.COLUMN_VIDEO_PATH));
					int trimStart = cursor.getInt(cursor.getColumnIndex(SamcSQLiteOpenHelper.COLUMN_VIDEO_TRIM_START));
					int trimEnd = cursor.getInt(cursor.getColumnIndex(SamcSQLiteOpenHelper.COLUMN_VIDEO_TRIM_END));
					int splitStart = cursor.getInt(cursor.getColumnIndex(SamcSQLiteOpenHelper.COLUMN_VIDEO_SPLIT_START));
					int splitEnd = cursor.getInt(cursor.getColumnIndex(SamcSQLiteOpenHelper.COLUMN_VIDEO_SPLIT_END));
					int videoDuration = cursor.getInt(cursor.getColumnIndex(SamcSQLiteOpenHelper.COLUMN_VIDEO_DURATION));
					int videoOriginalDuration = cursor.getInt(cursor.getColumnIndex(SamcSQLiteOpenHelper.COLUMN_VIDEO_ORIGINAL_DURATION));
					int videoWidth = cursor.getInt(cursor.getColumnIndex(SamcSQLiteOpenHelper.COLUMN_VIDEO_WIDTH));
					int videoHeight = cursor.getInt(cursor.getColumnIndex(SamcSQLiteOpenHelper.COLUMN_VIDEO_HEIGHT));
					int videoPortrait = cursor.getInt(cursor.getColumnIndex(SamcSQLiteOpenHelper.COLUMN_VIDEO_PORTRAIT));
					int videoRotation = cursor.getInt(cursor.getColumnIndex(SamcSQLiteOpenHelper.COLUMN_VIDEO_ROTATION));
					int videoFlip = cursor.getInt(cursor.getColumnIndex(SamcSQLiteOpenHelper.COLUMN_VIDEO_FLIP));
					int videoFps = cursor.getInt(cursor.getColumnIndex(SamcSQLiteOpenHelper.COLUMN_VIDEO_FPS));
					String videoDateTaken = cursor.getString(cursor.getColumnIndex(SamcSQLiteOpenHelper.COLUMN_VIDEO_DATE_TAKEN));
					String videoURI = cursor.getString(cursor.getColumnIndex(SamcSQLiteOpenHelper.COLUMN_VIDEO_URI));
					int videoNativeFileDescriptor = cursor.getInt(cursor.getColumnIndex(SamcSQLiteOpenHelper.COLUMN_VIDEO_NATIVE_FILE_DESCRIPTOR));

					VideoItem item = new VideoItem();
					item.setId(videoId);
					// Unlike loadVideoItems, this keeps the index exactly as stored in the row.
					item.setIndex(index);
					item.setVideoPath(videoPath);
					item.setTrimInterval(new Interval(trimStart, trimEnd));
					item.setSplitInterval(new Interval(splitStart, splitEnd));
					item.setVideoDuration(videoDuration);
					item.setOriginalVideoDuration(videoOriginalDuration);
					item.setVideoWidth(videoWidth);
					item.setVideoHeight(videoHeight);
					item.setIsPortrait(videoPortrait == 1 ? true : false);
					item.setRotation(videoRotation);
					item.setFlip(videoFlip);
					item.setVideoFps(videoFps);
					item.setDateTaken(new Date(InputFilterUtil.getDateForString(videoDateTaken)));
					item.setNativeFileDescriptor(videoNativeFileDescriptor);

					if (videoURI != null && videoURI.length() > 0 && !"0".equals(videoURI))
						item.setVideoURI(Uri.parse(videoURI));
					
					// Time remaps are not read here; loadTimeRemapItems has to be called with this
					// item to fill them in.
					project.setFirstVideoItem(item);

					Log.i(TAG, "::loadVideoItems: " +
							videoId +
							", projectID: " + projectId +
							", videoPath: " + videoPath +
							", trimStart: " + trimStart +
							", trimEnd" + trimEnd +
							", splitStart: " + splitStart +
							", splitEnd: " + splitEnd +
							", duration: " + videoDuration +
							", original_duration: " + videoOriginalDuration +
							", width: " + videoWidth +
							", height: " + videoHeight +
							", portrait: " + videoPortrait +
							", flip: " + videoFlip +
							", fps: " + videoFps +
							", date_taken: " + videoDateTaken +
							", uriString: " + videoURI);
				}
				cursor.close();
			}
		}
		catch (SQLiteException e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Inserts a new project row and stores the generated id on the project. Child rows saved
	 * afterwards use that id, so this must run before any of the project's items are saved.
	 */
	public void saveProject(Project project)
	{
		ContentValues values = new ContentValues();
		
		values.put(COLUMN_PROJECT_NAME, project.getName());
		// The enum ordinal is stored; see loadProjects for how the number is mapped back to a
		// type.
		values.put(COLUMN_PROJECT_TYPE, project.getType().ordinal());
		values.put(COLUMN_PROJECT_MODIFIED_DATE, project.getModifiedDate());
		values.put(COLUMN_PROJECT_SAVED_720P, project.isSaved720pNoCredit() ? 1 : 0);
		values.put(COLUMN_PROJECT_SAVED_1080P, project.isSaved1080pNoCredit() ? 1 : 0);
		// This value is what loadProjects shows in the list, so it has to be set on the project
		// before saving or it is stored as whatever the getter returns at that moment.
		values.put(COLUMN_PROJECT_TOTAL_DURATION, project.getTotalDurationForProjectList());

		// insert gives -1 on failure, and the project then carries -1 as its id.
		long projectId = this.getWritableDatabase().insert(SamcSQLiteOpenHelper.
				TABLE_PROJECTS, null, values);
		project.setId(projectId);
		Log.i(TAG, "::saveProject: ID = " + project.getId());
	}
	
	/**
	 * Overwrites the project row with this id through replace. The project's child rows are left
	 * alone because they are keyed by the unchanged id.
	 */
	public void updateProject(Project project)
	{
		ContentValues values = new ContentValues();
		
		values.put(COLUMN_PROJECT_ID, project.getId());
		values.put(COLUMN_PROJECT_NAME, project.getName());
		values.put(COLUMN_PROJECT_TYPE, project.getType().ordinal());
		values.put(COLUMN_PROJECT_MODIFIED_DATE, project.getModifiedDate());
		values.put(COLUMN_PROJECT_SAVED_720P, project.isSaved720pNoCredit() ? 1 : 0);
		values.put(COLUMN_PROJECT_SAVED_1080P, project.isSaved1080pNoCredit() ? 1 : 0);
		values.put(COLUMN_PROJECT_TOTAL_DURATION, project.getTotalDurationForProjectList());

		Log.i(TAG, "::updateProject: ID = " + project.getId());
		// INSERT OR REPLACE on the project id: the old row is deleted and the new one inserted,
		// and a missing row is simply created with this id.
		this.getWritableDatabase().replace(SamcSQLiteOpenHelper.TABLE_PROJECTS, null, values);
	}
	
	/**
	 * remove video items and project
	 * @param project
	 */
	public void removeProject(Project project)
	{
		// Clip rows go first, then the project row. Music, timelapse, image and time-remap rows
		// are left untouched by this method.
		Log.i(TAG, "::removeProject: id = " + project.getId());
		removeAllVideoItems(project);

		this.getWritableDatabase().delete(SamcSQLiteOpenHelper.TABLE_PROJECTS,
				COLUMN_PROJECT_ID + "=" + project.getId(), null);
	}

	/**
	 * Reads every project row, newest modified date first, and returns them as new Project objects
	 * without any of their items.
	 */
	public List<Project> loadProjects()
	{
		List<Project> projectList = null;
		try
		{
			// The list exists before the query runs, so a caught SQLiteException returns the
			// projects read so far, possibly none, rather than null.
			projectList = new ArrayList<Project>();
			Cursor cursor = this.getWritableDatabase().query(SamcSQLiteOpenHelper.TABLE_PROJECTS,
					new String[] { SamcSQLiteOpenHelper.COLUMN_PROJECT_ID, SamcSQLiteOpenHelper.COLUMN_PROJECT_NAME, SamcSQLiteOpenHelper.COLUMN_PROJECT_TYPE,
							SamcSQLiteOpenHelper.COLUMN_PROJECT_MODIFIED_DATE, SamcSQLiteOpenHelper.COLUMN_PROJECT_SAVED_720P,
							SamcSQLiteOpenHelper.COLUMN_PROJECT_SAVED_1080P, SamcSQLiteOpenHelper.COLUMN_PROJECT_TOTAL_DURATION }, null, null, null, null,
					COLUMN_PROJECT_MODIFIED_DATE + " DESC");
			if (cursor != null)
			{
				if (cursor.moveToFirst())
				{
					do
					{
						// The id is read with getInt, which keeps ids within int range exactly.
						int projectId = cursor.getInt(cursor.getColumnIndex(COLUMN_PROJECT_ID));
						String projectName = cursor.getString(cursor.getColumnIndex(COLUMN_PROJECT_NAME));
						int projectType = cursor.getInt(cursor.getColumnIndex(COLUMN_PROJECT_TYPE));
						long projectModifiedDate = cursor.getLong(cursor.getColumnIndex(COLUMN_PROJECT_MODIFIED_DATE));
						int savedOnce720p = cursor.getInt(cursor.getColumnIndex(COLUMN_PROJECT_SAVED_720P));
						int savedOnce1080p = cursor.getInt(cursor.getColumnIndex(COLUMN_PROJECT_SAVED_1080P));
						long totalDuration = cursor.getLong(cursor.getColumnIndex(COLUMN_PROJECT_TOTAL_DURATION));

						Project project = new Project();
						project.setId(projectId);
						project.setName(projectName);
						// Stored 0 becomes MOVIE and every other number becomes TIMELAPSE. For
						// example, 1 and 2 both load as TIMELAPSE.
						if (projectType == 0)
							project.setType(ProjectType.MOVIE);
						else
							project.setType(ProjectType.TIMELAPSE);
						project.setModifiedDate(projectModifiedDate);
						project.setSaved720pNoCredit(savedOnce720p == 1 ? true : false);
						project.setSaved1080pNoCredit(savedOnce1080p == 1 ? true : false);
						project.setTotalDurationForProjectList(totalDuration);
						
						projectList.add(project);
						
						Log.i(TAG, "::loadProjects: " + "ID: " + projectId + ", name: " + projectName + ", type: " + projectType + ", modifiedDate: " + projectModifiedDate + ", totalDuration: " + totalDuration);
					}
					while (cursor.moveToNext());
				}
				cursor.close();
			}
		}
		catch (SQLiteException e)
		{
			e.printStackTrace();
		}
		return projectList;
	}
	
	/**
	 * Inserts a time-remap row for the clip and stores the generated id on the TimeRemap. The clip
	 * must already hold its row id from saveVideoItem.
	 */
	public void saveTimeRemapItem(VideoItem videoItem, TimeRemap timeRemap)
	{
		ContentValues values = new ContentValues();
		
		values.put(COLUMN_VIDEO_ID, videoItem.getId());
		// getDatabaseIndex is written here and read back through getTypeAtDatabaseIndex in
		// loadTimeRemapItems, so those two have to stay inverse to each other.
		values.put(COLUMN_TIMEREMAP_TYPE, timeRemap.getRemapType().getDatabaseIndex());
		values.put(COLUMN_TIMEREMAP_START, timeRemap.getStartTimeMs());
		values.put(COLUMN_TIMEREMAP_END, timeRemap.getEndTimeMs());

		Log.i(TAG, "::saveTimeRemapItem: videoId: " + videoItem.getId() +
				", type: " + timeRemap.getRemapType().nativeValue +
				", startTime = " + timeRemap.getStartTimeMs() +
				", endTime: " + timeRemap.getEndTimeMs());

		// A failed insert gives -1, and that becomes the remap's id.
		long remapId = this.getWritableDatabase().insert(SamcSQLiteOpenHelper.TABLE_TIMEREMAP_ITEMS, null, values);
		timeRemap.setId(remapId);
	}
	
	/**
	 * Replaces the time-remap row that has this remap's id, rewriting its clip id, type and bounds
	 * together.
	 */
	public void updateTimeRemapItem(VideoItem videoItem, TimeRemap timeRemap)
	{
		ContentValues values = new ContentValues();
		
		values.put(COLUMN_TIMEREMAP_ID, timeRemap.getId());
		values.put(COLUMN_VIDEO_ID, videoItem.getId());		
		values.put(COLUMN_TIMEREMAP_TYPE, timeRemap.getRemapType().getDatabaseIndex());
		values.put(COLUMN_TIMEREMAP_START, timeRemap.getStartTimeMs());
		values.put(COLUMN_TIMEREMAP_END, timeRemap.getEndTimeMs());
				
		Log.i(TAG, "::updateTimeRemapItem: id: " + timeRemap.getId() +
				"videoId: " + videoItem.getId() +
				", type: " + timeRemap.getRemapType().nativeValue +
				", startTime = " + timeRemap.getStartTimeMs() +
				", endTime: " + timeRemap.getEndTimeMs());

		this.getWritableDatabase().replace(
				SamcSQLiteOpenHelper.TABLE_TIMEREMAP_ITEMS, null, values);
	}
	
	/**
	 * Deletes the single row whose time-remap id matches; other remaps of the same clip stay.
	 */
	public void removeTimeRemapItem(TimeRemap timeRemap)
	{
		Log.i(TAG, "::removeTimeRemapItem: id = " + timeRemap.getId());
		this.getWritableDatabase().delete(TABLE_TIMEREMAP_ITEMS, COLUMN_TIMEREMAP_ID + "=" + timeRemap.getId(), null);
	}
	
	/**
	 * Deletes every time-remap row that carries the clip's id and logs how many were removed.
	 */
	public void removeAllTimeRemapItems(VideoItem videoItem)
	{
		int num = this.getWritableDatabase().delete(SamcSQLiteOpenHelper
				.TABLE_TIMEREMAP_ITEMS, COLUMN_VIDEO_ID + "=" + videoItem.getId(), null);
		Log.i(TAG, "::removeAllTimeRemapItems: removed = " + num);
	}
	
	/**
	 * Appends the clip's stored remaps to getTimeRemapPositionsAndValue without clearing the list
	 * first, so loading twice adds the rows twice.
	 */
	public void loadTimeRemapItems(VideoItem videoItem)
	{
		try
		{
			Cursor cursor = this.getWritableDatabase().query(SamcSQLiteOpenHelper.TABLE_TIMEREMAP_ITEMS,
					new String[] { SamcSQLiteOpenHelper.COLUMN_TIMEREMAP_ID, SamcSQLiteOpenHelper.COLUMN_VIDEO_ID,
								   SamcSQLiteOpenHelper.COLUMN_TIMEREMAP_TYPE, SamcSQLiteOpenHelper.COLUMN_TIMEREMAP_START,
								   SamcSQLiteOpenHelper.COLUMN_TIMEREMAP_END },
					SamcSQLiteOpenHelper.COLUMN_VIDEO_ID + "=" + videoItem.getId(), null, null, null, SamcSQLiteOpenHelper.COLUMN_TIMEREMAP_ID);
			if (cursor != null)
			{
				if (cursor.moveToFirst())
				{
					do
					{
						int remapId = cursor.getInt(cursor.getColumnIndex(SamcSQLiteOpenHelper.COLUMN_TIMEREMAP_ID));
						long videoId = cursor.getLong(cursor.getColumnIndex(SamcSQLiteOpenHelper.COLUMN_VIDEO_ID));
						int timeremapType = cursor.getInt(cursor.getColumnIndex(SamcSQLiteOpenHelper.COLUMN_TIMEREMAP_TYPE));
						float timeremapStart = cursor.getFloat(cursor.getColumnIndex(SamcSQLiteOpenHelper.COLUMN_TIMEREMAP_START));
						float timeremapEnd = cursor.getFloat(cursor.getColumnIndex(SamcSQLiteOpenHelper.COLUMN_TIMEREMAP_END));
						
						// The stored number goes through TimeRemapType.getTypeAtDatabaseIndex to
						// get the type back before the TimeRemap is built.
						TimeRemap timeRemap = new TimeRemap(timeremapStart, timeremapEnd, TimeRemap.TimeRemapType.getTypeAtDatabaseIndex(timeremapType));
						timeRemap.setId(remapId);
						
						videoItem.getTimeRemapPositionsAndValue().add(timeRemap);

						Log.i(TAG, "::loadTimeRemapItems: id: " +
								remapId +
								", videoId: " +
								videoId +
								", timeremapType: " +
								timeremapType +
								", timeremapStart: " +
								timeremapStart +
								", timeremapEnd: " +
								timeremapEnd);
					}
					while (cursor.moveToNext());
				}
				cursor.close();
			}
		}
		catch (SQLiteException e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Inserts the project's timelapse settings row and stores the new id on the TimelapseProject.
	 * Image rows saved later use that id.
	 */
	public void saveTimelapseItem(Project project, TimelapseProject item)
	{
		ContentValues values = new ContentValues();

		values.put(SamcSQLiteOpenHelper.COLUMN_PROJECT_ID, project.getId());
		values.put(SamcSQLiteOpenHelper.COLUMN_TIMELAPSE_FOLDER_PATH, item.getFolder());
		// getPanType and getZoomType must not be null, since ordinal is called on both.
		values.put(SamcSQLiteOpenHelper.COLUMN_TIMELAPSE_PAN_TYPE, item.getPanType().ordinal());
		values.put(SamcSQLiteOpenHelper.COLUMN_TIMELAPSE_ZOOM_TYPE, item.getZoomType().ordinal());
		values.put(SamcSQLiteOpenHelper.COLUMN_TIMELAPSE_TRIM_START, item.getTrimLeft());
		values.put(SamcSQLiteOpenHelper.COLUMN_TIMELAPSE_TRIM_END, item.getTrimRight());

		long timelapseId = this.getWritableDatabase().insert(SamcSQLiteOpenHelper.TABLE_TIMELAPSE_ITEMS, null, values);
		item.setId(timelapseId);
		Log.i(TAG, "::saveTimelapseProject: ID = " + item.getId());
	}
	
	/**
	 * A null item makes this a no-op; otherwise the timelapse row with the item's id is replaced
	 * as a whole.
	 */
	public void updateTimelapseItem(Project project, TimelapseProject item)
	{
		if(item != null) {
			ContentValues values = new ContentValues();

			values.put(SamcSQLiteOpenHelper.COLUMN_TIMELAPSE_ID, item.getId());
			values.put(SamcSQLiteOpenHelper.COLUMN_PROJECT_ID, project.getId());
			values.put(SamcSQLiteOpenHelper.COLUMN_TIMELAPSE_FOLDER_PATH, item.getFolder());
			values.put(SamcSQLiteOpenHelper.COLUMN_TIMELAPSE_PAN_TYPE, item.getPanType().ordinal());
			values.put(SamcSQLiteOpenHelper.COLUMN_TIMELAPSE_ZOOM_TYPE, item.getZoomType().ordinal());
			values.put(SamcSQLiteOpenHelper.COLUMN_TIMELAPSE_TRIM_START, item.getTrimLeft());
			values.put(SamcSQLiteOpenHelper.COLUMN_TIMELAPSE_TRIM_END, item.getTrimRight());

			Log.i(TAG, "::updateTimelapseProject: ID = " + item.getId());
			// INSERT OR REPLACE keyed on the timelapse id, so the existing row is swapped for the
			// new values.
			this.getWritableDatabase().replace(SamcSQLiteOpenHelper.TABLE_TIMELAPSE_ITEMS, null, values);
		}
	}

	/**
	 * Deletes the timelapse row by its id. Image rows that carry this timelapse id are removed
	 * separately through removeAllTimelapseImageItem.
	 */
	public void removeTimelapseItem(TimelapseProject item)
	{
		Log.i(TAG, "::removeTimelapseProject: id = " + item.getId());

		this.getWritableDatabase().delete(SamcSQLiteOpenHelper.TABLE_TIMELAPSE_ITEMS,
				COLUMN_TIMELAPSE_ID + "=" + item.getId(), null);
	}
	
	/**
	 * Returns a TimelapseProject built from the project's timelapse row, without its images. With
	 * no matching row the result is a fresh, empty TimelapseProject rather than null.
	 */
	public TimelapseProject loadTimelapseItem(Project project)
	{
		TimelapseProject timelapseProject = null;
		try
		{
			// Created before the query, so a caught SQLiteException or an empty result still
			// returns this default object.
			timelapseProject = new TimelapseProject();
			Cursor cursor = this.getWritableDatabase().query(SamcSQLiteOpenHelper.TABLE_TIMELAPSE_ITEMS,
					new String[] { SamcSQLiteOpenHelper.COLUMN_TIMELAPSE_ID, SamcSQLiteOpenHelper.COLUMN_PROJECT_ID, SamcSQLiteOpenHelper.COLUMN_TIMELAPSE_FOLDER_PATH,
								   SamcSQLiteOpenHelper.COLUMN_TIMELAPSE_PAN_TYPE, SamcSQLiteOpenHelper.COLUMN_TIMELAPSE_ZOOM_TYPE,
							       SamcSQLiteOpenHelper.COLUMN_TIMELAPSE_TRIM_START, SamcSQLiteOpenHelper.COLUMN_TIMELAPSE_TRIM_END },
					SamcSQLiteOpenHelper.COLUMN_PROJECT_ID + "=" + project.getId(), null, null, null, SamcSQLiteOpenHelper.COLUMN_PROJECT_ID);
			if (cursor != null)
			{
				if (cursor.moveToFirst())
				{
					do
					{
						int timelapseId = cursor.getInt(cursor.getColumnIndex(SamcSQLiteOpenHelper.COLUMN_TIMELAPSE_ID));
						int projectId = cursor.getInt(cursor.getColumnIndex(SamcSQLiteOpenHelper.COLUMN_PROJECT_ID));
						String folderPath = cursor.getString(cursor.getColumnIndex(SamcSQLiteOpenHelper.COLUMN_TIMELAPSE_FOLDER_PATH));
						int panType = cursor.getInt(cursor.getColumnIndex(SamcSQLiteOpenHelper.COLUMN_TIMELAPSE_PAN_TYPE));
						int zoomType = cursor.getInt(cursor.getColumnIndex(SamcSQLiteOpenHelper.COLUMN_TIMELAPSE_ZOOM_TYPE));
						float trimStart = cursor.getFloat(cursor.getColumnIndex(SamcSQLiteOpenHelper.COLUMN_TIMELAPSE_TRIM_START));
						float trimEnd = cursor.getFloat(cursor.getColumnIndex(SamcSQLiteOpenHelper.COLUMN_TIMELAPSE_TRIM_END));
						
						// A new object is built for each row, so if several timelapse rows share
						// the project id, the last row read is the one returned.
						timelapseProject = new TimelapseProject();
						timelapseProject.setId(timelapseId);
						timelapseProject.setFolder(folderPath);
						// 0 maps to NO_PAN, 1 to PAN_LEFT and every other number to PAN_RIGHT.
						if(panType ==0)
						timelapseProject.setPanType(PanType.NO_PAN);
						else if(panType ==1)
						timelapseProject.setPanType(PanType.PAN_LEFT);
						else
						timelapseProject.setPanType(PanType.PAN_RIGHT);					
						// 0 maps to NO_ZOOM, 1 to ZOOM_IN and every other number to ZOOM_OUT.
						if(zoomType == 0)
						timelapseProject.setZoomType(ZoomType.NO_ZOOM);
						else if(zoomType ==1)
						timelapseProject.setZoomType(ZoomType.ZOOM_IN);
						else
						timelapseProject.setZoomType(ZoomType.ZOOM_OUT);
						timelapseProject.setTrimLeft(trimStart);
						timelapseProject.setTrimRight(trimEnd);
						
						Log.i(TAG, "::loadTimelapseProject: " +
								"projectId: " +
								projectId +
								", timelapseId: " +
								timelapseId +
								", folderPath: " +
								folderPath +
								", panType: " +
								panType +
								", zoomType: " +
								zoomType +
								", trimStart: " +
								trimStart +
								", trimEnd: " +
								trimEnd);
					}
					while (cursor.moveToNext());
				}
				cursor.close();
			}
		}
		catch (SQLiteException e)
		{
			e.printStackTrace();
		}
		return timelapseProject;
	}
	
	/**
	 * Inserts an image row under the TimelapseProject's id and stores the new row id on the image.
	 * The TimelapseProject must already have its id from saveTimelapseItem.
	 */
	public void saveTimelapseImageItem(TimelapseProject project, ImageItem item)
	{
		ContentValues values = new ContentValues();
		
		values.put(COLUMN_TIMELAPSE_ID, project.getId());
		values.put(COLUMN_IMAGE_INDEX, item.getIndex());
		values.put(COLUMN_IMAGE_PATH, item.getImagePath());
		// getStartFrame, getEndFrame and getOriginalRect must all return a rectangle, since their
		// fields are read directly.
		values.put(COLUMN_IMAGE_START_FRAME_LEFT, item.getStartFrame().left);
		values.put(COLUMN_IMAGE_START_FRAME_TOP, item.getStartFrame().top);
		values.put(COLUMN_IMAGE_START_FRAME_RIGHT, item.getStartFrame().right);
		values.put(COLUMN_IMAGE_START_FRAME_BOTTOM, item.getStartFrame().bottom);
		values.put(COLUMN_IMAGE_END_FRAME_LEFT, item.getEndFrame().left);
		values.put(COLUMN_IMAGE_END_FRAME_TOP, item.getEndFrame().top);
		values.put(COLUMN_IMAGE_END_FRAME_RIGHT, item.getEndFrame().right);
		values.put(COLUMN_IMAGE_END_FRAME_BOTTOM, item.getEndFrame().bottom);
		values.put(COLUMN_IMAGE_ORIGINAL_FRAME_LEFT, item.getOriginalRect().left);
		values.put(COLUMN_IMAGE_ORIGINAL_FRAME_TOP, item.getOriginalRect().top);
		values.put(COLUMN_IMAGE_ORIGINAL_FRAME_RIGHT, item.getOriginalRect().right);
		values.put(COLUMN_IMAGE_ORIGINAL_FRAME_BOTTOM, item.getOriginalRect().bottom);
		
		Log.i(TAG, "::saveTimelapseImageItem: " +
				"COLUMN_TIMELAPSE_ID: " + project.getId() +
				", index: " + item.getIndex() +
				", path: " + item.getImagePath() +
				", start_left: " + item.getStartFrame().left  +
				", start_top: " + item.getStartFrame().top  +
				", start_right: " + item.getStartFrame().right  +
				", start_bottom: " + item.getStartFrame().bottom  +
				", end_left: " + item.getEndFrame().left  +
				", end_top: " + item.getEndFrame().top  +
				", end_right: " + item.getEndFrame().right  +
				", end_bottom: " + item.getEndFrame().bottom  +
				", original_left: " + item.getOriginalRect().left  +
				", original_top: " + item.getOriginalRect().top  +
				", original_right: " + item.getOriginalRect().right  +
				", original_bottom: " + item.getOriginalRect().bottom);
		
		// A failed insert returns -1, and that becomes the image's id.
		long imageId = this.getWritableDatabase().insert(
				SamcSQLiteOpenHelper.TABLE_IMAGE_ITEMS, null, values);
		item.setId(imageId);
	}
	
	/**
	 * Replaces the image row with this image's id, rewriting all twelve frame columns, the path
	 * and the index together.
	 */
	public void updateTimelapseImageItem(TimelapseProject project, ImageItem item)
	{
		ContentValues values = new ContentValues();
		
		values.put(COLUMN_IMAGE_ID, item.getId());
		values.put(COLUMN_TIMELAPSE_ID, project.getId());		
		values.put(COLUMN_IMAGE_INDEX, item.getIndex());
		values.put(COLUMN_IMAGE_PATH, item.getImagePath());
		values.put(COLUMN_IMAGE_START_FRAME_LEFT, item.getStartFrame().left);
		values.put(COLUMN_IMAGE_START_FRAME_TOP, item.getStartFrame().top);
		values.put(COLUMN_IMAGE_START_FRAME_RIGHT, item.getStartFrame().right);
		values.put(COLUMN_IMAGE_START_FRAME_BOTTOM, item.getStartFrame().bottom);
		values.put(COLUMN_IMAGE_END_FRAME_LEFT, item.getEndFrame().left);
		values.put(COLUMN_IMAGE_END_FRAME_TOP, item.getEndFrame().top);
		values.put(COLUMN_IMAGE_END_FRAME_RIGHT, item.getEndFrame().right);
		values.put(COLUMN_IMAGE_END_FRAME_BOTTOM, item.getEndFrame().bottom);
		values.put(COLUMN_IMAGE_ORIGINAL_FRAME_LEFT, item.getOriginalRect().left);
		values.put(COLUMN_IMAGE_ORIGINAL_FRAME_TOP, item.getOriginalRect().top);
		values.put(COLUMN_IMAGE_ORIGINAL_FRAME_RIGHT, item.getOriginalRect().right);
		values.put(COLUMN_IMAGE_ORIGINAL_FRAME_BOTTOM, item.getOriginalRect().bottom);
		
		Log.i(TAG, "::updateTimelapseImageItem: " +
				"imageId: " + item.getId() +
				", timelapseProjectId: " + project.getId() +
				", index: " + item.getIndex() +
				", path: " + item.getImagePath() +
				", start_left: " + item.getStartFrame().left  +
				", start_top: " + item.getStartFrame().top  +
				", start_right: " + item.getStartFrame().right  +
				", start_bottom: " + item.getStartFrame().bottom  +
				", end_left: " + item.getEndFrame().left  +
				", end_top: " + item.getEndFrame().top  +
				", end_right: " + item.getEndFrame().right  +
				", end_bottom: " + item.getEndFrame().bottom  +
				", original_left: " + item.getOriginalRect().left  +
				", original_top: " + item.getOriginalRect().top  +
				", original_right: " + item.getOriginalRect().right  +
				", original_bottom: " + item.getOriginalRect().bottom);
		
		// INSERT OR REPLACE on the image id: the matching row is swapped out, and a missing row is
		// created with this id.
		this.getWritableDatabase().replace(SamcSQLiteOpenHelper.TABLE_IMAGE_ITEMS, null, values);
	}
	/**
	 * Deletes the single image row whose id matches the item.
	 */
	public void removeTimelapseImageItem(ImageItem item)
	{
		Log.i(TAG, "::removeVideoItem: id = " + item.getId());
		this.getWritableDatabase().delete(TABLE_IMAGE_ITEMS, COLUMN_IMAGE_ID + "=" + item.getId(), null);
	}
	
	/**
	 * Deletes every image row filed under the TimelapseProject's id and logs the count removed.
	 */
	public void removeAllTimelapseImageItem(TimelapseProject project)
	{
		int num = this.getWritableDatabase().delete(SamcSQLiteOpenHelper.TABLE_IMAGE_ITEMS,
				COLUMN_TIMELAPSE_ID + "=" + project.getId(), null);
		Log.i(TAG, "::removeAllVideoItems: removed = " + num);
	}
	
	/**
	 * Appends the stored images to project.mediaList in index order, without clearing the list
	 * first. SQLite errors are caught and printed.
	 */
	public void loadTimelapseImageItems(TimelapseProject project)
	{
		try
		{
			Cursor cursor = this.getWritableDatabase().query(SamcSQLiteOpenHelper.TABLE_IMAGE_ITEMS,
					new String[] { SamcSQLiteOpenHelper.COLUMN_IMAGE_ID, 
						   SamcSQLiteOpenHelper.COLUMN_TIMELAPSE_ID,
						   SamcSQLiteOpenHelper.COLUMN_IMAGE_INDEX,
						   SamcSQLiteOpenHelper.COLUMN_IMAGE_PATH,
						   SamcSQLiteOpenHelper.COLUMN_IMAGE_START_FRAME_LEFT,
						   SamcSQLiteOpenHelper.COLUMN_IMAGE_START_FRAME_TOP,
						   SamcSQLiteOpenHelper.COLUMN_IMAGE_START_FRAME_RIGHT,
						   SamcSQLiteOpenHelper.COLUMN_IMAGE_START_FRAME_BOTTOM,
						   SamcSQLiteOpenHelper.COLUMN_IMAGE_END_FRAME_LEFT,
						   SamcSQLiteOpenHelper.COLUMN_IMAGE_END_FRAME_TOP,
						   SamcSQLiteOpenHelper.COLUMN_IMAGE_END_FRAME_RIGHT,
						   SamcSQLiteOpenHelper.COLUMN_IMAGE_END_FRAME_BOTTOM,
						   SamcSQLiteOpenHelper.COLUMN_IMAGE_ORIGINAL_FRAME_LEFT,
						   SamcSQLiteOpenHelper.COLUMN_IMAGE_ORIGINAL_FRAME_TOP,
						   SamcSQLiteOpenHelper.COLUMN_IMAGE_ORIGINAL_FRAME_RIGHT,
						   SamcSQLiteOpenHelper.COLUMN_IMAGE_ORIGINAL_FRAME_BOTTOM},
					SamcSQLiteOpenHelper.COLUMN_TIMELAPSE_ID + "=" + project.getId(), null, null, null, SamcSQLiteOpenHelper.COLUMN_IMAGE_INDEX);
			if (cursor != null)
			{
				if (cursor.moveToFirst())
				{
					do
					{
						int imageId = cursor.getInt(cursor.getColumnIndex(SamcSQLiteOpenHelper.COLUMN_IMAGE_ID));
						long timelapseId = cursor.getLong(cursor.getColumnIndex(SamcSQLiteOpenHelper.COLUMN_TIMELAPSE_ID));
						int imageIndex = cursor.getInt(cursor.getColumnIndex(SamcSQLiteOpenHelper.COLUMN_IMAGE_INDEX));
						String imagePath = cursor.getString(cursor.getColumnIndex(SamcSQLiteOpenHelper.COLUMN_IMAGE_PATH));
						float startFrameLeft = cursor.getFloat(cursor.getColumnIndex(SamcSQLiteOpenHelper.COLUMN_IMAGE_START_FRAME_LEFT));
						float startFrameTop = cursor.getFloat(cursor.getColumnIndex(SamcSQLiteOpenHelper.COLUMN_IMAGE_START_FRAME_TOP));
						float startFrameRight = cursor.getFloat(cursor.getColumnIndex(SamcSQLiteOpenHelper.COLUMN_IMAGE_START_FRAME_RIGHT));
						float startFrameBottom = cursor.getFloat(cursor.getColumnIndex(SamcSQLiteOpenHelper.COLUMN_IMAGE_START_FRAME_BOTTOM));
						float endFrameLeft = cursor.getFloat(cursor.getColumnIndex(SamcSQLiteOpenHelper.COLUMN_IMAGE_END_FRAME_LEFT));
						float endFrameTop = cursor.getFloat(cursor.getColumnIndex(SamcSQLiteOpenHelper.COLUMN_IMAGE_END_FRAME_TOP));
						float endFrameRight = cursor.getFloat(cursor.getColumnIndex(SamcSQLiteOpenHelper.COLUMN_IMAGE_END_FRAME_RIGHT));
						float endFrameBottom = cursor.getFloat(cursor.getColumnIndex(SamcSQLiteOpenHelper.COLUMN_IMAGE_END_FRAME_BOTTOM));
						float originalFrameLeft = cursor.getFloat(cursor.getColumnIndex(SamcSQLiteOpenHelper.COLUMN_IMAGE_ORIGINAL_FRAME_LEFT));
						float originalFrameTop = cursor.getFloat(cursor.getColumnIndex(SamcSQLiteOpenHelper.COLUMN_IMAGE_ORIGINAL_FRAME_TOP));
						float originalFrameRight = cursor.getFloat(cursor.getColumnIndex(SamcSQLiteOpenHelper.COLUMN_IMAGE_ORIGINAL_FRAME_RIGHT));
						float originalFrameBottom = cursor.getFloat(cursor.getColumnIndex(SamcSQLiteOpenHelper.COLUMN_IMAGE_ORIGINAL_FRAME_BOTTOM));

						ImageItem item = new ImageItem();
						item.setId(imageId);
						item.setIndex(imageIndex);
						item.setImagePath(imagePath);
						// Each RectF is rebuilt from four columns in left, top, right, bottom
						// order, matching the order in which the save methods wrote them.
						item.setStartFrame(new RectF(startFrameLeft, startFrameTop, startFrameRight, startFrameBottom));
						item.setEndFrame(new RectF(endFrameLeft, endFrameTop, endFrameRight, endFrameBottom));
						item.setOriginalRect(new RectF(originalFrameLeft, originalFrameTop, originalFrameRight, originalFrameBottom));
						
						// The image keeps its stored index, so after a load, list position and
						// index agree only when the stored indexes run 0, 1, 2 and so on without
						// gaps.
						project.mediaList.add(item);
						

						Log.i(TAG, "::loadTimelapseImageItems: " +
								"imageID: " + imageId + 
								", timelapseID: " + timelapseId +
								", imageIndex: " + imageIndex +
								", imagePath: " + imagePath +
								", startFrameLeft: " + startFrameLeft +
								", startFrameTop: " + startFrameTop + 
								", startFrameRight: " + startFrameRight + 
								", startFrameBottom: " + startFrameBottom + 
								", endFrameLeft: " + endFrameLeft +
								", startFrameTop: " + endFrameTop + 
								", startFrameRight: " + endFrameRight + 
								", startFrameBottom: " + endFrameBottom +
								", originalFrameLeft: " + originalFrameLeft +
								", startFrameTop: " + originalFrameTop + 
								", startFrameRight: " + originalFrameRight + 
								", startFrameBottom: " + originalFrameBottom);
					}
					while (cursor.moveToNext());
				}
				cursor.close();
			}
		}
		catch (SQLiteException e)
		{
			e.printStackTrace();
		}
	}
}

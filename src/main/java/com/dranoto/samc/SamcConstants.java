/*
 * Gathers app-wide names, tags and limits. By extending the scope, activity-state and key
 * interfaces, it lets implementing classes such as the application use all of these names without
 * qualification.
 */
package com.dranoto.samc;

public interface SamcConstants extends SamcScopeConstant, ActivityStateConstant,KeyConstants{

	String COM_DRANOTO_SAMC_DB = "com.dranoto.samc.db";
	String MYALBUM_ITEM_DELETE = "myAlbumItemDelete";
	String PROJECT_DELETE = "projectDelete";
	String TIMELAPSE_DELETE = "timelapseDelete";
	String PROJECT_MEDIA_MISSING = "mediaMissing";
	String PROJECT_RENAME = "projectRename";
	String PROJECT_SHARE = "projectShare";
	String PROJECT_DONE_EXPORT = "projectDoneExport";
	String TIMELAPSE_PROJECT_COUNT = "TIMELAPSE_PROJECT_COUNT";

    String MOVIE_PROJECT_COUNT = "MOVIE_PROJECT_COUNT";

	/**
	 * The quoted parts of the pattern are literal text, so only the date and time fields between
	 * them change from file to file.
	 */
	String DEFAULT_OUTPUT_FILE_NAME = "'SAC-'yyyyMMdd'-'HHmmss'.MP4'";
    // define SAMC item missing file_type
	int MISSING_VIDEO = 1;
	int MISSING_MUSIC = 2;
	String MISSING_MEDIA_ACTION = "ACTION";
	String NO_MEMORY_CARD_IN_CAMERA = "noMemoryCardInCamera";

	String PROJECT_MODIFIED_DATE_FORMAT = "dd.MM.yyyy";
	/**
	 * The run of spaces between date and time is literal and appears as-is in formatted output.
	 */
	String PROJECT_MODIFIED_DATE_TIME_FORMAT = "dd.MM.yyyy      HH:mm";

	int DELETE_MEDIA = 0;
	int DELETE_PROJECT = 1;

	int LIMITATION_VIDEO_SPLIT_MIN_DURATION = 1000000;

	int MUSIC_FADE_OUT_DURATION = 700;
	int MUSIC_FADE_IN_DURATION = 100;

	int HELP_PAGE_COUNT = 9;

	int NO_ACTION = 2;

    int TRIM_VIEW_ZOOM_IN_DURATION_US = 8 * 1000 * 1000;		//8s init zoom in region

	int FAST_MOTION_JERKY_PREVIEW_NATIVE_VALUE_FROM = 800;

	int MAX_PROJECT_TITLE_LIMIT = 30;
}

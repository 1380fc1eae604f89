/*
 * Holds compile-time boolean switches that other code can test to turn features and preview
 * behaviours on or off; as interface fields each is implicitly public, static and final.
 */
package com.dranoto.samc;

/**
 * Each value is a constant expression, so javac copies it into every class that reads it: a change
 * here only takes effect in classes that are recompiled, and an if on a false value lets the
 * guarded block be dropped from the compiled output.
 */
public interface SamcScopeConstant {

    boolean SCOPE_LAUNCH_GPS_MOVIE = false;
    boolean SCOPE_LAUNCH_EDITOR = true;

    boolean SCOPE_ALPHA_1 = true;
    boolean SCOPE_ALPHA_2 = false;
    boolean SCOPE_ALPHA_3 = false;
    boolean SCOPE_BETA_1 = false;

    boolean SCOPE_GPS_MOVIE_ADD = false;
    boolean SCOPE_GPS_MOVIE_PLAY_PREVIEW = false;
    boolean SCOPE_GPS_MOVIE_SEEK = false;
    boolean SCOPE_GPS_MOVIE_EXPORT = false;
    boolean SCOPE_GPS_MOVIE_TRIM = false;
    boolean SCOPE_GPS_MOVIE_GPS_INFO_SWIPE = false;
    boolean SCOPE_GPS_MOVIE_GPS_INFO_MAP_ON_OFF = false;

    boolean SCOPE_EDITOR_PROJECT = true;
    boolean SCOPE_EDITOR_ADD = true;
    boolean SCOPE_EDITOR_SELECT_VIDEO = true;
    boolean SCOPE_EDITOR_SELECT_VIDEO_ROTATE = true;
    boolean SCOPE_EDITOR_SELECT_VIDEO_TIME_REMAP = false;
    boolean SCOPE_EDITOR_SELECT_VIDEO_TRIM = true;
    boolean SCOPE_EDITOR_SELECT_VIDEO_NAVIGATE = true;
    boolean SCOPE_EDITOR_PLAY_PREVIEW = true;
    boolean SCOPE_EDITOR_EXPORT = true;

    boolean SCOPE_NATIVE_GALLERY = false;
    boolean SCOPE_GALLEY_DB_CACHING = true;
    boolean SCOPE_GALLEY_DB_RELOAD = false;
    boolean SCOPE_ENABLE_PRE_PROCESSING_ONLYIFRAME = false;
    boolean SCOPE_ENABLE_PRE_PROCESSING = false;
    boolean SCOPE_ENABLE_USE_DECODER_BOOTSER = true;

    boolean SCOPE_SHOWING_JERKY_PREVIEW_WHEN_START_OF_VIDEO = false;
    boolean SCOPE_SHOWING_JERKY_PREVIEW_WHEN_START_PREVIEW = false;
    boolean SCOPE_SHOWING_JERKY_PREVIEW_WHEN_START_OF_SPEED_SEGMENT = true;

    boolean SCOPE_LAUNCH_INFO_MENU = true;
}

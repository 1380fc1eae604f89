/*
 * Describes one music track: media id, file path, title, artist, album, duration, added and
 * modified dates and a content Uri, plus per-use settings for trim interval and volume. Title,
 * album and artist getters shorten long text for display, while the setters store raw values.
 * clearData resets only the per-use settings. exists checks the stored path on disk.
 */
package com.dranoto.samc.item;

import android.net.Uri;

import java.io.File;

public class MusicItem {
	
	/**
	 * The int id is widened into the long field. trimInterval starts null and the volume starts at
	 * 50.
	 */
	public MusicItem(int mId, String mData, String mTitle, String mArtist,
			String mAlbum, int mAlbum_id, int mDuration, String date_add,
			String date_modified,Uri uri) {
		super();
		this.mId = mId;
		this.mData = mData;
		this.mTitle = mTitle;
		this.mArtist = mArtist;
		this.mAlbum = mAlbum;
		this.mAlbum_id = mAlbum_id;
		this.mDuration = mDuration;
		setDate_add(date_add);
		setDate_modified(date_modified);
		this.mUri = uri;
	}
	public long getId() {
		return mId;
	}
	public void setId(long id) {
		mId = id;
	}
	public String getData() {
		return mData;
	}
	public void setData(String data) {
		mData = data;
	}
	/**
	 * An artist longer than 18 characters returns its first 18 plus "..", so a 20-character name
	 * comes back as 20 characters. A null artist throws NullPointerException here.
	 */
	public String getArtist() {
		if (mArtist.length() > MAX_ARTIST_LENGTH) {
			return mArtist.substring(0, MAX_ARTIST_LENGTH) +".."; 
		} else {
			return mArtist;
		}
	}
	public void setArtist(String artist) {
		mArtist = artist;
	}
	/**
	 * Same rule as the artist, with an 18-character cap.
	 */
	public String getAlbum() {
		if (mAlbum.length() > MAX_ALBUM_LENGTH) {
			return mAlbum.substring(0, MAX_ALBUM_LENGTH) +".."; 
		} else {
			return mAlbum;
		}
	}
	public void setAlbum(String album) {
		mAlbum = album;
	}
	public int getDuration() {
		return mDuration;
	}
	public void setDuration(int duration) {
		mDuration = duration;
	}
	/**
	 * Cap is 32, so a 40-character title returns 32 characters plus "..", 34 in total.
	 */
	public String getTitle() {
		if (mTitle.length() > MAX_TITLE_LENGTH) {
			return mTitle.substring(0, MAX_TITLE_LENGTH) +".."; 
		} else {
			return mTitle;
		}
	}
	public void setTitle(String title) {
		mTitle = title;
	}
	public int getAlbumid() {
		return mAlbum_id;
	}
	public void setAlbumid(int albumid) {
		mAlbum_id = albumid;
	}
	public Interval getTrimInterval() {
		return trimInterval;
	}
	public void setTrimInterval(Interval trimInterval) {
		this.trimInterval = trimInterval;
	}
	public int getMusicVolume() {
		return musicVolume;
	}
	public void setMusicVolume(int musicVolume) {
		this.musicVolume = musicVolume;
	}
	public String getDate_add() {
		return mDate_add;
	}
	public void setDate_add(String date_add) {
		mDate_add = date_add;
	}
	public String getDate_modified() {
		return mDate_modified;
	}
	public void setDate_modified(String date_modified) {
		mDate_modified = date_modified;
	}
	private long mId;
	private String mData;
	private String mTitle;
	private String mArtist;
	private String mAlbum;
	private int mAlbum_id;
	private int mDuration;
	private Interval trimInterval;
	private Uri mUri;
	/**
	 * Lengths count UTF-16 chars, so a cut can split a surrogate pair.
	 */
	private final int MAX_TITLE_LENGTH = 32; 
	private final int MAX_ALBUM_LENGTH = 18; 
	private final int MAX_ARTIST_LENGTH= 18;
    private String mDate_add;
    private String mDate_modified;
    private int musicVolume = 50;

	public Uri getUri() {
		return mUri;
	}
	public void setUri(Uri mUri) {
		this.mUri = mUri;
	}
	
	/**
	 * Track metadata and Uri are left alone, so the item can be reused with fresh edit settings.
	 */
	public void clearData(){
		trimInterval = null;
		musicVolume = 50;
	}
	
	/**
	 * Tests mData as a file path and does not consult the content Uri; a null path makes the File
	 * constructor throw.
	 */
	public boolean exists(){
		return new File(this.getData()).exists();
	}
}

/*
 * Mutable holder describing one media item for the video editor: its source as a path, Uri or file
 * descriptor, two Interval values, volume and fade settings, and EffectsDescriptor arrays grouped
 * by kind. All fields are public, so callers may fill them directly or through the setters, each
 * of which assigns one field and returns the same object so calls can be chained. Nothing here
 * checks or copies its inputs; arrays and Interval objects are kept by reference.
 */
package com.dranoto.dsg.mmap.api.videoeditor;

import android.net.Uri;

public class MediaDescriptor
{
	private final static String TAG = MediaDescriptor.class.getName();

	public MediaType type;
	public String mediaPath;
	public Uri uri;
	public Interval edlInterval;
	public Interval mediaInterval;
	public int volumeLevel;
	public int fadeInDuration;
	public int fadeOutDuration;
	public EffectsDescriptor[] segEffects;
	public EffectsDescriptor[] imageOverlay;
	public EffectsDescriptor[] captionText;
	public EffectsDescriptor[] magicMoments;
	public EffectsDescriptor[] colorFilter;
	/**
	 * These defaults apply under both constructors, since neither assigns these two fields, so
	 * they keep these values unless set.
	 */
	public MediaContentType mediaContentType = MediaContentType.MV_MVVE_USER_CONTENT;
	public MediaAspectRatio outputAspectRatio = MediaAspectRatio.MV_MVVE_ASPECT_RATIO_BOX;
	public int fileDescriptor;
	public int frameColorRGB;
	public FaceDescriptor faceDesc;
	public MotionEffectsDescriptor[] motionEffects;

	public MediaDescriptor()
	{
		
	}

	/**
	 * Sets only the listed fields; uri, faceDesc, imageOverlay, captionText, magicMoments,
	 * colorFilter and motionEffects stay null, and fileDescriptor and frameColorRGB stay 0.
	 */
	public MediaDescriptor(String mediaPath, MediaType type, Interval edlInterval,
						   Interval mediaInterval,
						   int volumeLevel,
						   int fadeInDuration,
						   int fadeOutDuration,
						   EffectsDescriptor[] segEffects)
	{
		this.mediaPath = mediaPath;
		this.type = type;
		this.edlInterval = edlInterval;
		this.mediaInterval = mediaInterval;
		this.volumeLevel = volumeLevel;
		this.fadeInDuration = fadeInDuration;
		this.fadeOutDuration = fadeOutDuration;
		this.segEffects = segEffects;
	}

	public MediaDescriptor setMediaPath(String mediaPath)
	{
		this.mediaPath = mediaPath;
		return this;
	}

	public MediaDescriptor setType(MediaType type)
	{
		this.type = type;
		return this;
	}

	/**
	 * Writes outputAspectRatio, replacing the BOX default given at declaration.
	 */
	public MediaDescriptor setAspectRatio(MediaAspectRatio aspectRatio)
	{
		this.outputAspectRatio = aspectRatio;
		return this;
	}

	public MediaDescriptor setEdlInterval(Interval edlInterval)
	{
		this.edlInterval = edlInterval;
		return this;
	}

	public MediaDescriptor setMediaInterval(Interval mediaInterval) {
		this.mediaInterval = mediaInterval;
		return this;
	}

	public MediaDescriptor setVolumeLevel(int volumeLevel)
	{
		this.volumeLevel = volumeLevel;
		return this;
	}

	public MediaDescriptor setFadeInDuration(int fadeInDuration) {
		this.fadeInDuration = fadeInDuration;
		return this;
	}

	public MediaDescriptor setFadeOutDuration(int fadeOutDuration) {
		this.fadeOutDuration = fadeOutDuration;
		return this;
	}

	public MediaDescriptor setSegEffects(EffectsDescriptor[] segEffects)
	{
		this.segEffects = segEffects;
		return this;
	}
}

/*
 * Mutable holder for one music track: its source as a path or file descriptor, the
 * mediaAnalysisDataPath string, two Interval values, volume and fades. Fields are public, and each
 * setter assigns one field and returns this for chaining.
 */
package com.dranoto.dsg.mmap.api.videoeditor;

public class MusicDescriptor
{
	public String mediaPath;
	public int fileDescriptor;
	public String mediaAnalysisDataPath;
	public Interval mediaInterval;
	public Interval edlInterval;
	public int volumeLevel;
	public int fadeInDuration;
	public int fadeOutDuration;

	public MusicDescriptor()
	{
		
	}

	/**
	 * Leaves fileDescriptor at 0 and mediaAnalysisDataPath null; neither has a setter, so callers
	 * assign those public fields directly.
	 */
	public MusicDescriptor(String mediaPath, Interval mediaInterval, Interval edlInterval, int volumeLevel,
						   int fadeInDuration, int fadeOutDuration)
	{
		this.mediaPath = mediaPath;

		this.mediaInterval = mediaInterval;
		this.edlInterval = edlInterval;
		this.volumeLevel = volumeLevel;
		this.fadeInDuration = fadeInDuration;
		this.fadeOutDuration = fadeOutDuration;
	}

	public MusicDescriptor setMediaPath(String mediaPath)
	{
		this.mediaPath = mediaPath;
		return this;
	}

	public MusicDescriptor setMediaInterval(Interval mediaInterval) {
		this.mediaInterval = mediaInterval;
		return this;
	}

	public MusicDescriptor setEdlInterval(Interval edlInterval)
	{
		this.edlInterval = edlInterval;
		return this;
	}

	public MusicDescriptor setVolumeLevel(int volumeLevel)
	{
		this.volumeLevel = volumeLevel;
		return this;
	}

	public MusicDescriptor setFadeInDuration(int fadeInDuration) {
		this.fadeInDuration = fadeInDuration;
		return this;
	}

	public MusicDescriptor setFadeOutDuration(int fadeOutDuration) {
		this.fadeOutDuration = fadeOutDuration;
		return this;
	}
}

/*
 * Mutable settings for a saved file: target path, width, height, bit rate, frame rate, creation
 * and modification times as longs, and a file descriptor. Fields are public; each setter writes
 * one field and returns this so calls can be chained, and no value is checked.
 */
package com.dranoto.dsg.mmap.api.videoeditor;

public class SaveParam
{
	public String savePath;               // path to the saved file
	public int width;						//saved file width
	public int height;						//saved file height
	public int bitRate;					//saved file bit rate
	public int frameRate;					//saved file framerate
	public long creationTime;				//saved file creationTime
	public long modificationTime;			//saved file modificationTime
	public int savedFileDescriptor;

	/**
	 * All numbers start at 0 and savePath at null until set.
	 */
	public SaveParam()
	{
		super();
	}

	/**
	 * Argument order follows field order; the two long times come before the descriptor, and
	 * swapping adjacent ints such as width and height still compiles.
	 */
	public SaveParam(String savePath, int width, int height, int bitRate, int frameRate, long creationTime, long modificationTime, int savedFileDescriptor)
	{
		this.savePath = savePath;
		this.width = width;
		this.height = height;
		this.bitRate = bitRate;
		this.frameRate = frameRate;
		this.creationTime = creationTime;
		this.modificationTime = modificationTime;
		this.savedFileDescriptor = savedFileDescriptor;
	}

	public SaveParam setSavePath(String savePath)
	{
		this.savePath = savePath;
		return this;
	}

	public SaveParam setWidth(int width)
	{
		this.width = width;
		return this;
	}

	public SaveParam setHeight(int height)
	{
		this.height = height;
		return this;
	}

	public SaveParam setBitRate(int bitRate)
	{
		this.bitRate = bitRate;
		return this;
	}

	public SaveParam setFrameRate(int frameRate)
	{
		this.frameRate = frameRate;
		return this;
	}

	public SaveParam setCreationTime(long creationTime)
	{
		this.creationTime = creationTime;
		return this;
	}

	public SaveParam setModificationTime(long modificationTime)
	{
		this.modificationTime = modificationTime;
		return this;
	}

	/**
	 * Writes savedFileDescriptor even though the parameter is named fileDescriptor.
	 */
	public SaveParam setFileDescriptor(int fileDescriptor)
	{
		this.savedFileDescriptor = fileDescriptor;
		return this;
	}
}

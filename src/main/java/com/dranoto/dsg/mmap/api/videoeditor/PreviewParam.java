/*
 * Width, height and frame rate for preview, set through the constructor, the public fields, or
 * chained setters that each return this.
 */
package com.dranoto.dsg.mmap.api.videoeditor;

public class PreviewParam
{
	public int width;								//preview width
	public int height;								//preview height
	public int frameRate;							//preview frameRate

	/**
	 * Leaves all three values at 0 until they are set.
	 */
	public PreviewParam()
	{
		
	}

	public PreviewParam(int width, int height, int frameRate)
	{
		this.width = width;
		this.height = height;
		this.frameRate = frameRate;
	}

	public PreviewParam setWidth(int width)
	{
		this.width = width;
		return this;
	}

	public PreviewParam setHeight(int height)
	{
		this.height = height;
		return this;
	}

	public PreviewParam setFrameRate(int frameRate)
	{
		this.frameRate = frameRate;
		return this;
	}
}

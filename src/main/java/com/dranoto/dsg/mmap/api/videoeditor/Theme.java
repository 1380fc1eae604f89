package com.dranoto.dsg.mmap.api.videoeditor;

/**
 * Locates a theme by directory and file name; both start null.
 */
public class Theme
{
	public String themeDirectoryPath;	//Theme directory path
	public String themeFilename;		//Theme filename
}

/*
 * Callback receiving a float progress value for the job identified by jobID.
 */
package com.dranoto.dsg.mmap.api.videoeditor;

public interface OnProgressUpdateListener 
{
	void onProgressUpdate(int jobID, float progress);
}

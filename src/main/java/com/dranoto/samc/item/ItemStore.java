/*
 * Holds the editing state that screens share: the current regular project, the current timelapse
 * project, the chosen music sort value, share targets, a capture time and a thumbnail-refresh
 * flag. Callers reach it through getItemStore, which asks the application object that ContextUtil
 * derives from a Context. Music and duration reads prefer the regular project over the timelapse
 * one. Setting music writes to both projects when both are set. Pan, zoom and trim edits apply
 * only to the timelapse project.
 */
package com.dranoto.samc.item;

import android.content.Context;
import android.content.pm.ResolveInfo;

import com.dranoto.dsg.aos.ct.PanType;
import com.dranoto.dsg.aos.ct.ZoomType;
import com.dranoto.samc.SamcApplication;
import com.dranoto.samc.util.ContextUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ItemStore {
	private Project currentProject;
	int timelapseDeleteItemPosition;
	private TimelapseProject currentTimelapseProject;
	private int selectedMusicSortValue = 0;
	boolean needToUpdateTimelapseThumbnails;
	List<ResolveInfo> shareListItems;
	long timeUsForCapture;

	/**
	 * Starts as an empty map; setMapAddMusicItems replaces the reference outright, so holders of
	 * the old map keep the old contents.
	 */
	private Map<String, List<MusicItem>> mMapAddMusicItems = new HashMap<String, List<MusicItem>>();

	/**
	 * Reads nothing from the application; fields start at Java defaults (null, 0, false) apart
	 * from the empty music map and sort value 0.
	 */
	public ItemStore(SamcApplication application) {
	}
	
	public TimelapseProject getCurrentTimelapseProject(){
		return currentTimelapseProject;
	}
	
	public void setCurrentTimelapseProject(TimelapseProject currentProject){
		this.currentTimelapseProject = currentProject;
	}

	public static ItemStore getItemStore(Context context) {
		return ContextUtil.toSamcApplication(context).getItemStore();
	}

	/**
	 * Silently does nothing when no timelapse project is current; setZoom and setTrim follow the
	 * same rule.
	 */
	public void setPan(PanType p){
		if(currentTimelapseProject != null)
			currentTimelapseProject.panType = p;
	}
	
	public void setZoom(ZoomType z){
		if(currentTimelapseProject != null)
			currentTimelapseProject.zoomType = z;
	}
	
	public void setTrim(float trimLeft, float trimRight){
		if(currentTimelapseProject != null){
			currentTimelapseProject.trimLeft = trimLeft;
			currentTimelapseProject.trimRight = trimRight;
		}
	}
	
	public Project getCurrentProject() {
		return currentProject;
	}

	public void setCurrentProject(Project project) {
		this.currentProject = project;
	}

	/**
	 * Writes to every project that is set, so the same track comes back whichever project a later
	 * read consults.
	 */
	public void setCurrentProjectMusicItem(MusicItem musicItem) {
		if (currentProject != null) {
			currentProject.setSelectedMusicItem(musicItem);
		}
		if (currentTimelapseProject != null){
			currentTimelapseProject.setSelectedMusicItem(musicItem);
		}
	}

	/**
	 * The regular project wins whenever it is set, even if its music is null; the timelapse
	 * project is read only when currentProject is null.
	 */
	public MusicItem getCurrentProjectMusicItem() {
		if (currentProject != null) {
			return currentProject.getSelectedMusicItem();
		} else if (currentTimelapseProject != null){
			return currentTimelapseProject.getSelectedMusicItem();
		} else
			return null;
	}

	/**
	 * Uses the same precedence as the music getter and returns 0 with no project; the long
	 * millisecond totals are cast to int, so values above Integer.MAX_VALUE wrap to negative.
	 */
	public int getCurrentProjectTotalDuration(){
		if (currentProject != null) {
			return (int) currentProject.getTotalDuration();
		} else if (currentTimelapseProject != null){
			return (int) currentTimelapseProject.getTotalTimeMs();
		} else
			return 0;
	}
	
	public Map<String, List<MusicItem>> getMapAddMusicItems() {
		return mMapAddMusicItems;
	}

	public void setMapAddMusicItems(Map<String, List<MusicItem>> mapAddMusicItems) {
		this.mMapAddMusicItems = mapAddMusicItems;
	}

	public int getSelectedMusicSortValue() {
		return selectedMusicSortValue;
	}

	public void setSelectedMusicSortValue(int selectedMusicSortValue) {
		this.selectedMusicSortValue = selectedMusicSortValue;
	}

	/**
	 * Project calls these after it inserts or removes a clip, and when a loaded project has at
	 * least one clip.
	 */
	public interface OnItemStoreChangedListener {
		void onVideoItemAdded(VideoItem item);

		void onVideoItemRemoved(VideoItem item);
		
		void onCompleteLoadVideoItems(Project videoItems);

	}
	
	public List<ResolveInfo> getShareListItems() {
		return shareListItems;
	}

	public void setShareListItems(List<ResolveInfo> shareListItems) {
		this.shareListItems = shareListItems;
	}

	/**
	 * A null list counts as zero entries.
	 */
	public int getShareListItemsCount() {
		if(shareListItems != null)
			return shareListItems.size();
		else
			return 0;
	}
	
	/**
	 * A null list gives null, but a non-null list with i out of range throws from List.get.
	 */
	public ResolveInfo getShareListItemsAt(int i) {
		if(shareListItems != null)
			return shareListItems.get(i);
		else 
			return null;
	}

	public int getTimelapseDeleteItemPosition() {
		return timelapseDeleteItemPosition;
	}

	public void setTimelapseDeleteItemPosition(int timelapseDeleteItemPosition) {
		this.timelapseDeleteItemPosition = timelapseDeleteItemPosition;
	}

	public long getTimeUsForCapture() {
		return timeUsForCapture;
	}

	public void setTimeUsForCapture(long timeUsForCapture) {
		this.timeUsForCapture = timeUsForCapture;
	}
	
	
	public void setNeedUpdateTimelapaseThumbnails(boolean b){
		needToUpdateTimelapseThumbnails = b;
	}
	
	public boolean getNeedUpdateTimelapaseThumbnails(){
		return needToUpdateTimelapseThumbnails;
	}
	
}

/*
 * Models an edit project: an ordered list of video clips, one selected music track, several
 * working indices and four export flag and Uri pairs. Clip add and remove methods change the list,
 * then notify the listener set via setOnItemStoreChangedListener. Duration is recomputed from clip
 * timeline lengths only for MOVIE projects. getTimeAt turns a Pointer into milliseconds on that
 * timeline. allMediaExist checks the clip and music files on disk.
 */
package com.dranoto.samc.item;

import android.net.Uri;

import com.dranoto.dsg.aos.ct.ProjectType;
import com.dranoto.samc.SamcConstants;

import java.util.ArrayList;
import java.util.List;

public class Project implements SamcConstants {
	long mId;
	String mName;
	/**
	 * Defaults to the construction time in epoch milliseconds.
	 */
	long mModifiedDate = System.currentTimeMillis();
	/**
	 * A stored figure for the project list, separate from getTotalDuration, which recomputes; only
	 * its setter changes it.
	 */
	long totalDuration;
	ProjectType mType;
	/**
	 * Each resolution and credit variant has its own flag and Uri, set independently; nothing here
	 * keeps a flag and its Uri in step.
	 */
	boolean saved720pNoCredit;
	Uri saved720pNoCreditUri;
	boolean saved1080pNoCredit;
	Uri saved1080pNoCreditUri;
	boolean saved720pWithCredit;
	Uri saved720pWithCreditUri;
	boolean saved1080pWithCredit;
	Uri saved1080pWithCreditUri;

	/**
	 * getVideoItems hands out this same list, so changes made through it skip the listener.
	 */
	private List<VideoItem> videoItems = new ArrayList<VideoItem>();
	private VideoItem currentVideoItem;
	private int selectedIndex;
	private MusicItem musicItem;
	/**
	 * Optional; each notifying method checks it for null first.
	 */
	private ItemStore.OnItemStoreChangedListener onItemStoreChangedListener;
	private int splittedIndex;
	private int updateTimeline;
	private VideoItem mFirstVideoItem;
	private boolean noNeedToUpdateUndoTrimAction = false;
	private int selectedIndexForSplitTimeRemap;

	public long getId() {
		return mId;
	}

	public void setId(long id) {
		this.mId = id;
	}

	public String getName() {
		return mName;
	}

	public void setName(String name) {
		this.mName = name;
	}

	public ProjectType getType() {
		return mType;
	}

	public void setType(ProjectType type) {
		this.mType = type;
	}

	public long getModifiedDate() {
		return mModifiedDate;
	}

	public void setModifiedDate(long modifiedDate) {
		this.mModifiedDate = modifiedDate;
	}

	/**
	 * On an empty list the index is ignored and the clip appended, so index 3 still lands at
	 * position 0. Otherwise the index must be 0 to size or List.add throws. The listener hears of
	 * the clip after insertion.
	 */
	public void addVideoItemAt(int index, VideoItem videoItem) {
		if (!videoItems.isEmpty()) {
			videoItems.add(index, videoItem);
		} else {
			videoItems.add(videoItem);
		}
		if (onItemStoreChangedListener != null) {
			onItemStoreChangedListener.onVideoItemAdded(videoItem);
		}
	}

	/**
	 * Inserts a fresh VideoItem with the same empty-list rule and notification as addVideoItemAt.
	 */
	public void addVideoItem(int index, Uri uri) {
		VideoItem videoItem = new VideoItem();
		if (!videoItems.isEmpty()) {
			videoItems.add(index, videoItem);
		} else {
			videoItems.add(videoItem);
		}
		if (onItemStoreChangedListener != null) {
			onItemStoreChangedListener.onVideoItemAdded(videoItem);
		}
	}

	public void addVideoItemAt(int index, String filePath) {
		VideoItem videoItem = new VideoItem();
		if (!videoItems.isEmpty()) {
			videoItems.add(index, videoItem);
		} else {
			videoItems.add(videoItem);
		}
		if (onItemStoreChangedListener != null) {
			onItemStoreChangedListener.onVideoItemAdded(videoItem);
		}
	}

	/**
	 * An empty list is a no-op with no callback. Otherwise the clip is fetched before removal so
	 * the listener receives the removed instance; an out-of-range index throws.
	 */
	public void removeVideoItemAt(int index) {
		if (!videoItems.isEmpty()) {
			VideoItem removed = videoItems.get(index);
			videoItems.remove(index);
			if (onItemStoreChangedListener != null) {
				onItemStoreChangedListener.onVideoItemRemoved(removed);
			}
		}
	}

	public void setOnItemStoreChangedListener(ItemStore.OnItemStoreChangedListener listener) {
		this.onItemStoreChangedListener = listener;
	}

	public List<VideoItem> getVideoItems() {
		return videoItems;
	}

	/**
	 * Only MOVIE projects sum clip timeline durations; any other type, including a null mType,
	 * gives 0. Clips of 3000 and 4500 ms give 7500.
	 */
	public long getTotalDuration() {
		long totalDuration = 0;
		if (mType == ProjectType.MOVIE) {
			for (int i = 0; i < videoItems.size(); ++i) {
				totalDuration += videoItems.get(i).getTimelineDuration();
			}
		}
		return totalDuration;
	}
	
	public long getTotalDurationForProjectList() {
		return totalDuration;
	}

	public void setTotalDurationForProjectList(long totalDuration) {
		this.totalDuration = totalDuration;
	}

	public VideoItem getCurrentVideoItem() {
		return currentVideoItem;
	}

	/**
	 * Relies on List.indexOf, so it matches by equals and returns -1 when absent.
	 */
	public int indexOf(VideoItem currentVideoItem) {
		return videoItems.indexOf(currentVideoItem);
	}

	public void setCurrentVideoItem(VideoItem currentVideoItem) {
		this.currentVideoItem = currentVideoItem;
	}

	/**
	 * Index -1 means no position and yields 0. Otherwise the method adds the full timeline lengths
	 * of the clips before the index, then the clip's length up to factor. Suppose clips of 5000
	 * and 4000 ms, and pointer (1, 0.5) maps to 2000 ms: left is 7000 and right 9000, so the
	 * result is 7000. If left were 8950, the result is min(9050, 9000) = 9000.
	 */
	public long getTimeAt(Pointer position) {
		long result = 0;
		if (position.index != -1) {
			for (int i = 0; i < position.index; ++i) {
				result += videoItems.get(i).getTimelineDuration();
			}
			long rightDuration = result + videoItems.get(position.index).getTimelineDurationAt(1.0f);
			long leftDuration = result + videoItems.get(position.index).getTimelineDurationAt(position.factor);
			// Close to the clip's end: move 100 ms forward, but not past the project's end
			if (rightDuration - leftDuration < 100) {
				result = Math.min(leftDuration + 100, getTotalDuration());
			} else {
				result = leftDuration;
			}
		}
		return result;
	}

	public int getSelectedIndexForSplitTimeRemap() {
		return selectedIndexForSplitTimeRemap;
	}

	public void setSelectedIndexForSplitTimeRemap(int selectedIndexForSplitTimeRemap) {
		this.selectedIndexForSplitTimeRemap = selectedIndexForSplitTimeRemap;
	}
	
	/**
	 * Indexes by selectedIndexForSplitTimeRemap, not by selectedIndex, and throws if that index is
	 * outside the list.
	 */
	public VideoItem getCurrentEditVideoItem() {
		return videoItems.get(selectedIndexForSplitTimeRemap);
	}

	public int getCurrentIndex() {
		return selectedIndex;
	}

	public void setCurrentIndex(int selectedIndex) {
		this.selectedIndex = selectedIndex;
	}

	public void setSelectedMusicItem(MusicItem musicItem) {
		this.musicItem = musicItem;
	}

	public MusicItem getSelectedMusicItem() {
		return musicItem;
	}

	public int getSplittedIndex() {
		return splittedIndex;
	}

	public void setSplittedIndex(int splittedIndex) {
		this.splittedIndex = splittedIndex;
	}

	public int getNeedToUpdateTimeline() {
		return updateTimeline;
	}

	public void setNeedToUpdateTimeline(int updateTimeline) {
		this.updateTimeline = updateTimeline;
	}

	public boolean getNoNeedToUpdateUndoTrimAction() {
		return noNeedToUpdateUndoTrimAction;
	}

	public void setNoNeedToUpdateUndoTrimAction(
			boolean noNeedToUpdateUndoTrimAction) {
		this.noNeedToUpdateUndoTrimAction = noNeedToUpdateUndoTrimAction;
	}
	
	
    /**
     * The live list wins whenever it has clips; the stored mFirstVideoItem is returned only for an
     * empty list.
     */
    public VideoItem getFirstVideoItem() {
    	if(videoItems != null && videoItems.size()>0)
    		return videoItems.get(0);
    	else return mFirstVideoItem; 		
	}

	public void setFirstVideoItem(VideoItem mFirstVideoItem) {
		this.mFirstVideoItem = mFirstVideoItem;
	}

	// 0: all media exist, 1: a video is missing, 2: the music is missing
	public int allMediaExist(){
		// Clips are checked in order and the first missing one returns at once, so a missing clip
		// hides missing music; a null music item counts as present.
		for(int i = 0; i < videoItems.size(); i++){
			if(!videoItems.get(i).exists())
				return MISSING_VIDEO;
		}
		if(musicItem != null && !musicItem.exists())
			return MISSING_MUSIC;
		return 0;
	}

	/**
	 * Passes p, not this, to the listener; it is skipped when no listener is set or p has no
	 * clips.
	 */
	public void completeLoadVideo(Project p){
		if(onItemStoreChangedListener == null || p.getVideoItems().size() <= 0){
			return;
		}
		else{
			onItemStoreChangedListener.onCompleteLoadVideoItems(p);
		}
	}
	
	public boolean isSaved720pNoCredit() {
		return saved720pNoCredit;
	}

	public void setSaved720pNoCredit(boolean saved720pNoCredit) {
		this.saved720pNoCredit = saved720pNoCredit;
	}

	public Uri getSaved720pNoCreditUri() {
		return saved720pNoCreditUri;
	}

	public void setSaved720pNoCreditUri(Uri saved720pNoCreditUri) {
		this.saved720pNoCreditUri = saved720pNoCreditUri;
	}

	public boolean isSaved1080pNoCredit() {
		return saved1080pNoCredit;
	}

	public void setSaved1080pNoCredit(boolean saved1080pNoCredit) {
		this.saved1080pNoCredit = saved1080pNoCredit;
	}

	public Uri getSaved1080pNoCreditUri() {
		return saved1080pNoCreditUri;
	}

	public void setSaved1080pNoCreditUri(Uri saved1080pNoCreditUri) {
		this.saved1080pNoCreditUri = saved1080pNoCreditUri;
	}

	public boolean isSaved720pWithCredit() {
		return saved720pWithCredit;
	}

	public void setSaved720pWithCredit(boolean saved720pWithCredit) {
		this.saved720pWithCredit = saved720pWithCredit;
	}

	public Uri getSaved720pWithCreditUri() {
		return saved720pWithCreditUri;
	}

	public void setSaved720pWithCreditUri(Uri saved720pWithCreditUri) {
		this.saved720pWithCreditUri = saved720pWithCreditUri;
	}

	public boolean isSaved1080pWithCredit() {
		return saved1080pWithCredit;
	}

	public void setSaved1080pWithCredit(boolean saved1080pWithCredit) {
		this.saved1080pWithCredit = saved1080pWithCredit;
	}

	public Uri getSaved1080pWithCreditUri() {
		return saved1080pWithCreditUri;
	}

	public void setSaved1080pWithCreditUri(Uri saved1080pWithCreditUri) {
		this.saved1080pWithCreditUri = saved1080pWithCreditUri;
	}

}

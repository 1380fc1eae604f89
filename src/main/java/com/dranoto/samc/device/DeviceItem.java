package com.dranoto.samc.device;

import android.content.Context;
import android.text.format.DateFormat;

import com.dranoto.samc.item.VideoItem;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * One item of a camera, USB volume or SD card (a video or a still), or a timelapse cluster of
 * stills. A cluster has no file name and no thumbnail URL; its stills are its contents, and its
 * created time is the cluster time.
 */
public class DeviceItem implements Comparable<DeviceItem>{
    private static final String TAG = DeviceItem.class.getName();

    private String uri;
    private String kind;
    private String smallUrl;
    private String largeUrl;
    private boolean isTimelapseCluster = false;
    /**
     * Starts empty and is never replaced, so getContents never returns null.
     */
    private List<DeviceItem> contents = new ArrayList<DeviceItem>();
    private long interval;
    private String resolution;
    private String fileName;
    private String url;
    private long createdTime;
    /**
     * -1 means unknown until a value is set.
     */
    private long duration=-1L, size=-1L;
    private String thumbnailUrl;
    private String filePath;
    private String downloadedFilePath;
    private VideoItem videoItem;
    private String groupName;

    public void setUri(String uri) {
        this.uri = uri;
    }

    /** "movie_mp4", "movie_xavcs" or "still". */
    public String getKind() {
        return kind;
    }

    public void setKind(String kind) {
        this.kind = kind;
    }

    public void setSmallUrl(String smallUrl) {
        this.smallUrl = smallUrl;
    }

    public void setLargeUrl(String largeUrl) {
        this.largeUrl = largeUrl;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public void setThumbnailUrl(String thumbnailUrl) {
        this.thumbnailUrl = thumbnailUrl;
    }

    public long getCreatedTime() {
        return createdTime;
    }

    /**
     * Tries an offset form like "2016-05-01T10:20:30+09:00" first, then local time, then falls
     * back to 0.
     */
    public void setCreatedTime(String time) {
        try {
            // A new formatter is made per call because SimpleDateFormat is not thread-safe.
            this.createdTime= new SimpleDateFormat( "yyyy-MM-dd'T'HH:mm:ssZZZZZ").parse(time).getTime();
        } catch (ParseException e) {
            e.printStackTrace();
            try {
                // Without an offset, the time is read in the device's default time zone.
                this.createdTime = new SimpleDateFormat( "yyyy-MM-dd'T'HH:mm:ss").parse(time).getTime();
            } catch (ParseException e2) {
                e2.printStackTrace();
                // 0 makes the item the oldest, so compareTo places it last.
                this.createdTime = 0;
            }

        }
    }

    /** A cluster's time; getCreatedTime returns it for the cluster. */
    public void setTimelapseClusterCreatedTime(long time) {
        this.createdTime = time;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String path) {
        this.filePath = path;
    }

    public long getDuration(){
        return duration;
    }

    public void setDuration(long duration){
        this.duration=duration;
    }

    public long getSize(){
        return size;
    }

    public void setSize(long size){
        this.size=size;
    }
    /*Setting size from a decimal string, e.g. "464778547"*/
    public void setSizeString(String strSize){
        // A null or non-decimal string throws NumberFormatException and leaves size unchanged.
        this.size=Long.valueOf(strSize);
    }

    /*Setting duration from a string such as "0:0:3.476" (hours:minutes:seconds.milliseconds)*/
    public void setDurationString(String strDuration){

        // Needs three colon-separated parts and a dot in the seconds. "0:0:3" throws
        // ArrayIndexOutOfBoundsException, and duration keeps its old value.
        String[] strDurations = strDuration.split(":");
        long hours = Long.valueOf(strDurations[0]);
        long minutes = Long.valueOf(strDurations[1]);
        String[] strSeconds = strDurations[2].split("\\.");
        long seconds = Long.valueOf(strSeconds[0]);
        long milliseconds = Long.valueOf(strSeconds[1]);
        // Example: "0:1:3.476" gives ((0*60+1)*60+3)*1000+476 = 63476 ms; the fraction is taken as
        // a literal count, so ".5" adds 5 ms.
        this.duration= (((60*hours + minutes)*60 + seconds)*1000)+milliseconds;

    }

    //newest items sort first
    @Override
    public int compareTo(DeviceItem deviceVideoItem) {
        long deviceVideoItemTime=calculateTime(deviceVideoItem);
        // Only the sign is used. Equal times give 0, so a stable sort keeps same-time items in
        // their order.
        long responseTime = this.calculateTime(this)-deviceVideoItemTime;
        if(responseTime==0)
            return 0;
        else if(responseTime>0)
            return -1;
        else
            return 1;
    }

    private long calculateTime(DeviceItem deviceVideoItem){
        // An item without a thumbnail is a date header whose name is a date; it gets the next
        // day's midnight so it sorts ahead of that day's items. Clusters (no thumbnail, no name)
        // and items without a name sort by their created time.
        if(deviceVideoItem.thumbnailUrl==null && !deviceVideoItem.isTimelapseCluster && deviceVideoItem.fileName!=null){
            // Parsed as local midnight of the named day.
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
            try {
                Date date = dateFormat.parse(deviceVideoItem.fileName);
                Calendar c = Calendar.getInstance();
                c.setTime(date);
                // Midnight of the following day is later than any item made on the named day, so
                // the header sorts above them.
                c.add(Calendar.DAY_OF_YEAR, 1);
                return c.getTimeInMillis();
            } catch (ParseException e) {
                e.printStackTrace();
            }
            // Unparseable header names sort last as time 0.
            return 0L;
        }
        else
            return deviceVideoItem.createdTime;
    }

    /**
     * Shows the group date in the device's locale format, or the raw group name if it is not
     * "yyyy-MM-dd". An item without a group (USB files, stills without a date) gives null.
     */
    public String getGroupName(Context context) {
        if (groupName == null) {
            return null;
        }
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        try {
            Date date = dateFormat.parse(groupName);
            // Uses the user's short date format for the context's locale.
            return DateFormat.getDateFormat(context).format(date);
        } catch (ParseException e) {
            e.printStackTrace();
            return groupName;
        }
    }

    public String getDownloadedFilePath() {
        return downloadedFilePath;
    }

    public void setDownloadedFilePath(String downloadedFilePath) {
        this.downloadedFilePath = downloadedFilePath;
    }

    public VideoItem getVideoItem() {
        return videoItem;
    }

    public void setVideoItem(VideoItem videoItem) {
        this.videoItem = videoItem;
    }

    public String getResolution() {
        return resolution;
    }

    public void setResolution(String res){
        this.resolution=res;
    }

    public void setGroupName(String groupName) { this.groupName = groupName; }

    /** The raw group, e.g. "2016-05-01", or null. */
    public String getTimelapseGroupName() {
        return groupName;
    }

    public void setIsTimelapseCluster(boolean isTimelapseCluster) {
        this.isTimelapseCluster = isTimelapseCluster;
    }

    public boolean getIsTimelapseCluster() {
        return isTimelapseCluster;
    }

    public void addContent(DeviceItem item) {
        contents.add(item);
    }

    /** The cluster's stills; the list itself is handed out and may be sorted in place. */
    public List<DeviceItem> getContents() {
        return contents;
    }

    /** Milliseconds between the cluster's stills. */
    public void setInterval(long interval) {
        this.interval = interval;
    }

    public long getInterval() {
        return interval;
    }
}

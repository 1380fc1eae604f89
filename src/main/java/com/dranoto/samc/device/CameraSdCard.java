/*
 * Scans a mounted SD card path for camera media and turns each file into a DeviceItem with a
 * created time, a thumbnail and a date group. getDeviceItemListFromSDCardForMediaType resets the
 * shared contentList, the browse methods append to it, and getDeviceItemFromPath fills in each
 * item. For images, the sorted stills are grouped into timelapse cluster items by
 * processTimelapseImagesFromImageArray. Times pass through dateFormat as local
 * "yyyy-MM-dd'T'HH:mm:ss" text, which DeviceItem.setCreatedTime parses back into milliseconds.
 */
package com.dranoto.samc.device;

import android.media.ExifInterface;
import android.os.Build;
import android.util.Log;

import com.dranoto.dsg.mmap.api.mediareader.MediaReader;
import com.dranoto.dsg.mmap.api.mediareader.StreamInfo;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class CameraSdCard
{
    private static final String TAG                 = CameraSdCard.class.getName();
    /**
     * A run of stills becomes a cluster only if it holds at least this many images; shorter runs
     * stay as separate stills.
     */
    private static final int    MIN_TIMELAPSE_SIZE  = 3;
    /**
     * Milliseconds by which one gap between stills may differ from the previous gap while the run
     * continues.
     */
    private static final int    MAX_INTERVAL_DEVIATION = 2000;

    private String      sdCardPath;
    private MediaReader mediaReader;
    private ExifInterface exifInterface = null;
    /**
     * Replaced on each getDeviceItemListFromSDCardForMediaType call; the browse methods add to it,
     * so they must run after it is reset.
     */
    private List<DeviceItem> contentList;

    private static String IMAGES_PATH      = "/DCIM/";
    private static String XAVCS_MOVIE_PATH = "/PRIVATE/M4ROOT/CLIP/";
    private static String XAVCS_THUMB_PATH = "/PRIVATE/M4ROOT/THMBNL/";
    private static String MP4_PATH         = "/MP_ROOT/100ANV01/";

    private static String DATE_FORMAT      = "yyyy-MM-dd'T'HH:mm:ss";
    private static SimpleDateFormat dateFormat;

    private static String EXIF_DATE_FORMAT = "yyyy:MM:dd HH:mm:ss";
    private static SimpleDateFormat exifDateFormat;

    private static String TYPE_STILL = "still";

    private static String TYPE_MP4  = "movie_mp4";
    private static String TYPE_XAVCS = "movie_xavcs";

    private static String MEDIATYPE_IMAGES = "images";
    private static String MEDIATYPE_VIDEOS = "videos";

    /**
     * Both formats use the default locale and are static, so every instance shares them;
     * dateFormat writes the text that DeviceItem.setCreatedTime and the group name read.
     */
    static
    {
        dateFormat = new SimpleDateFormat(DATE_FORMAT, Locale.getDefault());
        exifDateFormat = new SimpleDateFormat(EXIF_DATE_FORMAT, Locale.getDefault());
    }

    public CameraSdCard(String sdCardPath)
    {
        this.sdCardPath = sdCardPath;
        mediaReader = new MediaReader();
    }

    public List<DeviceItem> getDeviceItemListFromSDCardForMediaType(String mediaType)
    {
        contentList = new ArrayList<DeviceItem>();
        if(mediaType.equals(MEDIATYPE_IMAGES)){
            browseImages();
        }else if(mediaType.equals(MEDIATYPE_VIDEOS)){
            browseMP4();
            browseXAVCS();
        }
        // An unknown media type, missing folders or no matching files all give null rather than an
        // empty list. Otherwise the list is sorted newest first by DeviceItem.compareTo, with
        // clusters placed by their newest still.
        if (contentList.size() == 0)
        {
            return null;
        } else
        {
            Collections.sort(contentList);
            return contentList;
        }
    }

    private void browseImages()
    {
        List<DeviceItem> imageArray = new ArrayList<DeviceItem>();

        File filesFolder = new File(sdCardPath + IMAGES_PATH);
        if (filesFolder.exists())
        {
            File[] files = filesFolder.listFiles();
            if (files != null)
            {
                for (int i = 0; i < files.length; i++)
                {
                    // Only one level of subfolders is searched; JPG files lying directly in the
                    // image folder are skipped because listFiles returns null for a non-directory.
                    File[] imageFiles = files[i].listFiles();
                    if (imageFiles != null)
                    {
                        for (int j = 0; j < imageFiles.length; j++)
                        {
                            File file = imageFiles[j];
                            // The suffix check is case-sensitive, so a name ending in lowercase
                            // "jpg" is not listed.
                            if (file.getName().endsWith("JPG"))
                            {
                                DeviceItem temp = getDeviceItemFromPath(file, TYPE_STILL);
                                imageArray.add(temp);
                            }
                        }
                    }
                }
                // Sorting newest first before clustering puts images that are close in time next
                // to each other, so the gaps measured there are zero or negative.
                Collections.sort(imageArray);
                List<DeviceItem> itemArr = processTimelapseImagesFromImageArray(imageArray);
                contentList.addAll(itemArr);
            }
        } else
        {
            Log.i(TAG, "Image folder does not exist");

        }
    }

    private void browseMP4()
    {
        List<DeviceItem> mp4Array = new ArrayList<DeviceItem>();

        File filesFolder = new File(sdCardPath + MP4_PATH);
        if (filesFolder.exists())
        {
            File[] files = filesFolder.listFiles();

            if (files != null)
            {
                for (int i = 0; i < files.length; i++)
                {
                    File file = files[i];
                    if (file.getName().endsWith("MP4"))
                    {
                        DeviceItem temp = getDeviceItemFromPath(file, TYPE_MP4);
                        mp4Array.add(temp);
                    }
                }
                contentList.addAll(mp4Array);
            }
        } else
        {
            Log.i(TAG, "MP4 folder does not exist");

        }

    }

    private void browseXAVCS()
    {
        List<DeviceItem> xavcsArray = new ArrayList<DeviceItem>();

        File filesFolder = new File(sdCardPath + XAVCS_MOVIE_PATH);
        if (filesFolder.exists())
        {
            File[] files = filesFolder.listFiles();

            if (files != null)
            {
                for (int i = 0; i < files.length; i++)
                {
                    File file = files[i];
                    if (file.getName().endsWith("MP4"))
                    {
                        DeviceItem temp = getDeviceItemFromPath(file, TYPE_XAVCS);
                        xavcsArray.add(temp);
                    }
                }
                contentList.addAll(xavcsArray);
            }
        } else
        {
            Log.i(TAG, "XAVCS folder does not exist");

        }

    }

    private DeviceItem getDeviceItemFromPath(File file, String mediaType)
    {
        String createdTime = null;
        DeviceItem temp = new DeviceItem();

        temp.setFileName(file.getName());
        temp.setKind(mediaType);
        temp.setUrl(file.getAbsolutePath());

        if (mediaType.equals(TYPE_MP4))
        {
            // Every occurrence of "MP4" in the absolute path is replaced; for example,
            // ".../A0001.MP4" becomes ".../A0001.THM".
            temp.setThumbnailUrl(temp.getUrl()
                    .replace("MP4", "THM"));    // thumbnail sits beside the movie as .THM
            StreamInfo si = new StreamInfo();
            // MediaReader.getStreamInfo gets -1 as its last argument on versions above Q and 0
            // otherwise; the creation time it fills in is then formatted as local text.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
                mediaReader.getStreamInfo(file.getAbsolutePath(), si, -1);
            } else {
                mediaReader.getStreamInfo(file.getAbsolutePath(), si, 0);
            }
            createdTime = dateFormat.format(si.getCreationTime());
        } else if (mediaType.equals(TYPE_STILL))
        {
            temp.setThumbnailUrl(temp.getUrl());    // still image is its own thumbnail
            Date tempDate = null;
            try
            {
                // If an image has no EXIF date, or reading or parsing fails, createdTime stays
                // null: setCreatedTime is not called, the item's time stays 0, and it gets no
                // group.
                exifInterface = new ExifInterface(file.getAbsolutePath());
                String dateTimeString = exifInterface.getAttribute(ExifInterface.TAG_DATETIME);
                if (dateTimeString != null)
                {
                    // EXIF text such as "2016:05:01 10:00:00" is parsed and rewritten as
                    // "2016-05-01T10:00:00".
                    tempDate = exifDateFormat.parse(dateTimeString);
                    String exifDateTime = dateFormat.format(tempDate);
                    createdTime = exifDateTime;
                }
            } catch (IOException e)
            {
                e.printStackTrace();
            } catch (ParseException e)
            {
                e.printStackTrace();
            } catch (Exception e)
            {
                e.printStackTrace();
            }
        } else if (mediaType.equals(TYPE_XAVCS))
        {
            // The thumbnail is the first file in the thumbnail folder whose name contains the
            // movie name up to its first dot, for example "C0001" for "C0001.MP4". If none
            // matches, the thumbnail URL stays null.
            File thumbFolder = new File(sdCardPath + XAVCS_THUMB_PATH);
            File[] thumbFiles = thumbFolder.listFiles();
            for (File thumbFile : thumbFiles)
            {
                String sourceName = temp.getFileName().substring(0, temp.getFileName().indexOf("."));
                if (thumbFile.getName().contains(sourceName))
                {
                    temp.setThumbnailUrl(thumbFile.getAbsolutePath());
                    break;
                }
            }
            StreamInfo si = new StreamInfo();
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
                mediaReader.getStreamInfo(file.getAbsolutePath(), si, -1);
            } else {
                mediaReader.getStreamInfo(file.getAbsolutePath(), si, 0);
            }
            createdTime = dateFormat.format(si.getCreationTime());
        }

        if (createdTime != null)
        {
            temp.setCreatedTime(createdTime);
            // The group is the date part before the T; for example, "2016-05-01T10:00:00" gives
            // "2016-05-01".
            String td = createdTime.substring(0, createdTime.indexOf("T"));
            temp.setGroupName(td);
        }
        return temp;
    }

    /**
     * Walks the newest-first stills while keeping a running cluster; each gap is compared with the
     * gap before it, and a change above MAX_INTERVAL_DEVIATION closes the cluster. Example with
     * times 10:00:20, 10:00:10, 10:00:00 and 09:50:00: the second image sets previousInterval to
     * -10000; the third gives -10000 again (difference 0) and is kept; the fourth gives -600000,
     * so the three-image cluster is saved and the fourth image starts a new cluster, which ends as
     * a single still.
     */
    private List<DeviceItem> processTimelapseImagesFromImageArray(List<DeviceItem> imagesArray)
    {
        List<List<DeviceItem>> clusterArray = new ArrayList<List<DeviceItem>>();
        List<DeviceItem> timelapseCluster = new ArrayList<DeviceItem>();
        List<DeviceItem> stillArray = new ArrayList<DeviceItem>();

        long previousInterval = 0;
        long currentInterval = 0;

        DeviceItem currentImage, previousImage = null;

        for (int i = 0; i < imagesArray.size(); i++)
        {
            currentImage = imagesArray.get(i);

            // With one image in the cluster there is no earlier gap to compare against, so the
            // first gap only sets the reference.
            if (timelapseCluster.size() == 1)
            {
                previousInterval = currentImage.getCreatedTime() - previousImage.getCreatedTime();
            } else if (timelapseCluster.size() > 1)
            {
                currentInterval = currentImage.getCreatedTime() - previousImage.getCreatedTime();
                Log.i(TAG, "currentInterval : " + currentInterval);
                if (Math.abs(currentInterval - previousInterval) > MAX_INTERVAL_DEVIATION)
                {
                    if (timelapseCluster.size() >= MIN_TIMELAPSE_SIZE)
                    {
                        List<DeviceItem> temp = new ArrayList<DeviceItem>(timelapseCluster);
                        clusterArray.add(temp);
                    } else
                    {
                        stillArray.addAll(timelapseCluster);
                    }

                    // The current image, added below, starts the new cluster, so it is not lost
                    // when a run breaks.
                    timelapseCluster.clear();
                    previousInterval = 0;
                } else
                {
                    previousInterval = currentInterval;
                }
            }

            timelapseCluster.add(currentImage);
            previousImage = currentImage;
        }

        //handle the left over timelapse cluster
        if (timelapseCluster.size() >= MIN_TIMELAPSE_SIZE)
        {
            List<DeviceItem> temp = new ArrayList<DeviceItem>(timelapseCluster);
            clusterArray.add(temp);
        } else
        {
            stillArray.addAll(timelapseCluster);
        }

        for (int clusterCounter = 0; clusterCounter < clusterArray.size(); clusterCounter++)
        {
            DeviceItem tempCluster = new DeviceItem();
            tempCluster.setIsTimelapseCluster(true);
            for (DeviceItem item : clusterArray.get(clusterCounter))
            {
                tempCluster.addContent(item);
            }
            Collections.sort(tempCluster.getContents());
            // Contents are sorted newest first, so the cluster takes the newest still's time and
            // date group. Undated stills all have time 0 and gaps of 0, so three or more of them
            // in a row also form a cluster.
            tempCluster.setTimelapseClusterCreatedTime(tempCluster.getContents().get(0).getCreatedTime());
            tempCluster.setInterval(this.calculateIntervalFromTimelapseImages(tempCluster.getContents()));
            tempCluster.setGroupName(tempCluster.getContents().get(0).getTimelapseGroupName());
            stillArray.add(tempCluster);
        }
        // Stills come first and clusters after; the caller's sort reorders them by time.
        return new ArrayList<DeviceItem>(stillArray);
    }

    /**
     * Takes the absolute gap between each neighbouring pair; for example, gaps of 10000, 10000 and
     * 9000 give 10000.
     */
    private long calculateIntervalFromTimelapseImages(List<DeviceItem> contents)
    {
        List<Long> intervals = new ArrayList<Long>();
        for (int i = 1; i < contents.size(); i++)
        {
            DeviceItem temp1 = contents.get(i);
            DeviceItem temp2 = contents.get(i - 1);
            intervals.add(Math.abs(temp1.getCreatedTime() - temp2.getCreatedTime()));
        }
        return mode(intervals);
    }

    private long mode(List<Long> data)
    {
        long maxValue = 0;
        long current = 0;
        for (int i = 0; i < data.size(); i++)
        {

            int counter = 0;
            for (int j = 0; j < data.size(); j++)
            {
                if (data.get(j).longValue() == data.get(i).longValue())
                {
                    counter++;
                }
            }
            // The strict comparison keeps the first value that reaches the highest count, so ties
            // go to the earlier gap; an empty list gives 0.
            if (counter > current)
            {
                current = counter;
                maxValue = data.get(i);
            }
        }

        return maxValue;
    }
}

/*
 * Holds a timelapse's settings and the image list that CTEngine builds from them. createMediaList,
 * or createMediaListInBackground, points the engine at the folder, applies pan, zoom and trim, and
 * stores the resulting list. It also records the end time of the last item at that moment. The
 * original* fields are separate stored values, so editing the current trim does not change them.
 * getTotalTimeMs and setOriginalMediaListSize both need mediaList to be filled first.
 */
package com.dranoto.samc.item;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;

import com.dranoto.dsg.aos.ct.CTEngine;
import com.dranoto.dsg.aos.ct.ImageItem;
import com.dranoto.dsg.aos.ct.PanType;
import com.dranoto.dsg.aos.ct.ZoomType;

import java.util.List;

public class TimelapseProject
{
    public long id;
    public String folder;
    private MusicItem musicItem;
    public PanType panType = PanType.NO_PAN;
    public ZoomType zoomType = ZoomType.NO_ZOOM;
    /**
     * Defaults 0 and 1, passed unchanged to CTEngine.setTrim.
     */
    public float trimLeft = 0.f;
    public float trimRight = 1.f;
    public List<ImageItem> mediaList;
    /**
     * Set only by createMediaList, so later changes to mediaList leave it as it was at creation.
     */
    private long originalTotalTimeMs;
    /**
     * Nothing in this class copies trimLeft/trimRight into these fields. Callers set them.
     */
    public float originalTrimLeft = 0.f;
    public float originalTrimRight = 1.f;
    public int originalMediaListSize;

    public long getId() { return id; }

    public void setId(long id) { this.id = id; }

    public String getFolder()
    {
        return folder;
    }

    public void setFolder(String folder)
    {
        this.folder = folder;
    }

    public PanType getPanType()
    {
        return panType;
    }

    public void setPanType(PanType panType)
    {
        this.panType = panType;
    }

    public ZoomType getZoomType()
    {
        return zoomType;
    }

    public void setZoomType(ZoomType zoomType)
    {
        this.zoomType = zoomType;
    }

    public float getTrimLeft()
    {
        return trimLeft;
    }

    public void setTrimLeft(float trimLeft)
    {
        this.trimLeft = trimLeft;
    }

    public float getTrimRight()
    {
        return trimRight;
    }

    public void setTrimRight(float trimRight)
    {
        this.trimRight = trimRight;
    }

    public void setSelectedMusicItem(MusicItem musicItem)
    {
        this.musicItem = musicItem;
    }

    public MusicItem getSelectedMusicItem()
    {
        return musicItem;
    }

    /**
     * The last item's endUs is in microseconds and is divided by 1000 to give milliseconds:
     * 12,500,000 µs gives 12500 ms. A null or empty list throws.
     */
    public long getTotalTimeMs()
    {
        return mediaList.get(mediaList.size() - 1).intervalUs.endUs / 1000;
    }

    /**
     * Runs synchronously on the calling thread and replaces mediaList with a fresh list from a new
     * engine.
     */
    public void createMediaList(Context context)
    {
        CTEngine ctEngine = new CTEngine(context);
        // From API 29 (Q) the engine's Q-specific folder setter is used. Older versions take the
        // plain path setter.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ctEngine.setTimelapseFolderPathQ(folder);
        } else {
            ctEngine.setTimelapseFolderPath(folder);
        }

        // Pan, zoom and trim are set before getMediaList so the returned list reflects them.
        ctEngine.setPan(panType);
        ctEngine.setZoom(zoomType);
        ctEngine.setTrim(trimLeft, trimRight);
        mediaList = ctEngine.getMediaList();
        // Same derivation as getTotalTimeMs, frozen at creation time.
        originalTotalTimeMs = mediaList.get(mediaList.size() - 1).intervalUs.endUs / 1000;
    }

    /**
     * Runs createMediaList on AsyncTask's thread pool so several tasks can run at once.
     */
    public void createMediaListInBackground(final Context context, final Runnable runFinishedCallback)
    {
        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>()
        {
            @Override
            protected Void doInBackground(Void... params)
            {
                createMediaList(context);
                // The callback runs on the background thread right after the list is built.
                // Touching views from it needs a post back to the main thread.
                runFinishedCallback.run();
                return null;
            }
        };
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public long getOriginalTotalTimeMs()
    { return originalTotalTimeMs; }

    public float getOriginalTrimLeft()
    {
        return originalTrimLeft;
    }

    public void setOriginalTrimLeft(float originalTrimLeft)
    {
        this.originalTrimLeft = originalTrimLeft;
    }

    public float getOriginalTrimRight()
    {
        return originalTrimRight;
    }

    public void setOriginalTrimRight(float originalTrimRight)
    {
        this.originalTrimRight = originalTrimRight;
    }

    public int getOriginalMediaListSize()
    {
        return originalMediaListSize;
    }

    /**
     * Snapshots the current list size. It throws if mediaList has not been created.
     */
    public void setOriginalMediaListSize()
    {
        this.originalMediaListSize = mediaList.size();
    }
}

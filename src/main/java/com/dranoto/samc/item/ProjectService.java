/*
 * Keeps an in-memory list of projects and passes every read and write of projects, music items,
 * video items, time remaps and timelapse data to SamcSQLiteOpenHelper. loadProjects fills that
 * list, and getProjectById, getProjectAt, getProjectCount, isValidProjectName and
 * getDefaultProjectName read it, so loadProjects must run first or they see an empty list. Most
 * edits that change a project's content clear the project's four saved flags and then call
 * updateProject. updateProject stamps a new modified date, writes the project and raises
 * needToUpdateProjectView. The view side reads that flag and resets it through its getter and
 * setter.
 */
package com.dranoto.samc.item;

import android.content.SharedPreferences;
import android.util.Log;

import com.dranoto.dsg.aos.ct.ImageItem;
import com.dranoto.dsg.aos.ct.ProjectType;
import com.dranoto.samc.R;
import com.dranoto.samc.SamcApplication;
import com.dranoto.samc.SamcConstants;
import com.dranoto.samc.SamcSQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

public class ProjectService implements SamcConstants
{
    private String TAG = ProjectService.class.getName();

    /**
     * Starts empty. Only loadProjects replaces it and only removeProjectAt shrinks it, so
     * saveProject, updateProject and removeProject change the database without touching this list.
     */
    private List<Project> mProjects = new ArrayList<Project>();
    private SamcSQLiteOpenHelper mSamcSQLiteOpenHelper;
    /**
     * Set to true by every project save, update or removal here. Only setNeedToUpdateProjectView
     * clears it.
     */
    private boolean needToUpdateProjectView;
    /**
     * Stored for callers between setRemovingProjectIndex and getRemovingProjectIndex. Nothing else
     * in this class reads it.
     */
    private int removingProjectIndex;

    public ProjectService(SamcSQLiteOpenHelper omSQLiteOpenHelper)
    {
        this.mSamcSQLiteOpenHelper = omSQLiteOpenHelper;
    }

    /**
     * This is the pattern most content edits below follow: write the item, clear the four saved
     * flags, then updateProject. The last step persists the cleared flags together with a fresh
     * modified date.
     */
    public void saveMusicItem(Project project, MusicItem item)
    {
        // The music methods return quietly on a null project, before any database write.
        if (project == null)
        {
            return;
        }

        mSamcSQLiteOpenHelper.saveMusicItem(project, item);

        // The content changed, so none of the 720p/1080p, with/without-credit combinations is
        // marked saved any more.
        project.setSaved720pNoCredit(false);
        project.setSaved720pWithCredit(false);
        project.setSaved1080pNoCredit(false);
        project.setSaved1080pWithCredit(false);
        updateProject(project);
    }

    public void updateMusicItem(Project project, MusicItem item)
    {
        if (project == null)
        {
            return;
        }

        mSamcSQLiteOpenHelper.updateMusicItem(project, item);

        project.setSaved720pNoCredit(false);
        project.setSaved720pWithCredit(false);
        project.setSaved1080pNoCredit(false);
        project.setSaved1080pWithCredit(false);
        updateProject(project);
    }

    public void removeMusicItems(Project project)
    {
        if (project == null)
        {
            return;
        }

        mSamcSQLiteOpenHelper.removeMusicItems(project);

        project.setSaved720pNoCredit(false);
        project.setSaved720pWithCredit(false);
        project.setSaved1080pNoCredit(false);
        project.setSaved1080pWithCredit(false);
        updateProject(project);
    }

    /**
     * Fills the project's music data from the database. Flags and the modified date are left
     * alone.
     */
    public void loadMusicItems(Project project)
    {
        mSamcSQLiteOpenHelper.loadMusicItems(project);
    }

    public void saveVideoItem(Project project, VideoItem item)
    {
        mSamcSQLiteOpenHelper.saveVideoItem(project, item);

        project.setSaved720pNoCredit(false);
        project.setSaved720pWithCredit(false);
        project.setSaved1080pNoCredit(false);
        project.setSaved1080pWithCredit(false);
        updateProject(project);
    }

    public void updateVideoItem(Project project, VideoItem item)
    {
        mSamcSQLiteOpenHelper.updateVideoItem(project, item);

        project.setSaved720pNoCredit(false);
        project.setSaved720pWithCredit(false);
        project.setSaved1080pNoCredit(false);
        project.setSaved1080pWithCredit(false);
        updateProject(project);
    }

    /**
     * The helper only gets the item. The project is used only for the flag reset and
     * updateProject.
     */
    public void removeVideoItem(Project project, VideoItem item)
    {
        mSamcSQLiteOpenHelper.removeVideoItem(item);

        project.setSaved720pNoCredit(false);
        project.setSaved720pWithCredit(false);
        project.setSaved1080pNoCredit(false);
        project.setSaved1080pWithCredit(false);
        updateProject(project);
    }

    public void removeAllVideoItems(Project project)
    {
        mSamcSQLiteOpenHelper.removeAllVideoItems(project);

        project.setSaved720pNoCredit(false);
        project.setSaved720pWithCredit(false);
        project.setSaved1080pNoCredit(false);
        project.setSaved1080pWithCredit(false);
        updateProject(project);
    }

    public void loadVideoItems(Project project)
    {
        mSamcSQLiteOpenHelper.loadVideoItems(project);
    }

    /**
     * The modified date is set before the write so the stored row carries it.
     */
    public void saveProject(Project project)
    {
        project.setModifiedDate(System.currentTimeMillis());
        mSamcSQLiteOpenHelper.saveProject(project);
        needToUpdateProjectView = true;
    }

    /**
     * Every content edit in this class ends here, so the stored modified date tracks the latest
     * edit.
     */
    public void updateProject(Project project)
    {
        project.setModifiedDate(System.currentTimeMillis());
        mSamcSQLiteOpenHelper.updateProject(project);
        needToUpdateProjectView = true;
    }

    /**
     * Deletes from the database only. The project stays in mProjects until the next loadProjects.
     */
    public void removeProject(Project project)
    {
        mSamcSQLiteOpenHelper.removeProject(project);
        needToUpdateProjectView = true;
    }

    /**
     * Replaces the cached list with a new one from the database. Projects dropped by
     * removeProjectAt therefore stay gone, and ones saved since the last load now appear.
     */
    public List<Project> loadProjects()
    {
        mProjects = mSamcSQLiteOpenHelper.loadProjects();
        for (Project p : mProjects)
        {
            // Only MOVIE projects get a video item loaded, and only the first one. Other types
            // come back without video data.
            if (p.getType() == ProjectType.MOVIE)
            {
                mSamcSQLiteOpenHelper.loadFirstVideoItem(p);
            }
        }
        return mProjects;
    }

    /**
     * Linear search by id over the cached list. Returns null when the id is absent.
     */
    public Project getProjectById(long id)
    {
        if (mProjects != null)
        {
            for (Project p : mProjects)
            {
                if (p.getId() == id)
                {
                    return p;
                }
            }
        }
        return null;
    }

    /**
     * Time remaps are written against the video item. The project is passed only so its flags and
     * modified date change as well.
     */
    public void saveTimeRemapItem(Project project, VideoItem videoItem, TimeRemap timeRemap)
    {
        mSamcSQLiteOpenHelper.saveTimeRemapItem(videoItem, timeRemap);
        project.setSaved720pNoCredit(false);
        project.setSaved720pWithCredit(false);
        project.setSaved1080pNoCredit(false);
        project.setSaved1080pWithCredit(false);
        updateProject(project);
    }

    public void updateTimeRemapItem(Project project, VideoItem videoItem, TimeRemap timeRemap)
    {
        mSamcSQLiteOpenHelper.updateTimeRemapItem(videoItem, timeRemap);

        project.setSaved720pNoCredit(false);
        project.setSaved720pWithCredit(false);
        project.setSaved1080pNoCredit(false);
        project.setSaved1080pWithCredit(false);
        updateProject(project);
    }

    public void removeTimeRemapItem(Project project, TimeRemap timeRemap)
    {
        mSamcSQLiteOpenHelper.removeTimeRemapItem(timeRemap);

        project.setSaved720pNoCredit(false);
        project.setSaved720pWithCredit(false);
        project.setSaved1080pNoCredit(false);
        project.setSaved1080pWithCredit(false);
        updateProject(project);
    }

    public void removeAllTimeRemapItems(Project project, VideoItem videoItem)
    {
        mSamcSQLiteOpenHelper.removeAllTimeRemapItems(videoItem);

        project.setSaved720pNoCredit(false);
        project.setSaved720pWithCredit(false);
        project.setSaved1080pNoCredit(false);
        project.setSaved1080pWithCredit(false);
        updateProject(project);
    }

    public void loadTimeRemapItems(VideoItem videoItem)
    {
        mSamcSQLiteOpenHelper.loadTimeRemapItems(videoItem);
    }

    /**
     * Unlike updateTimelapseItem, this leaves the saved flags and the modified date untouched.
     */
    public void saveTimelapseItem(Project project, TimelapseProject timelapseProject)
    {
        mSamcSQLiteOpenHelper.saveTimelapseItem(project, timelapseProject);
    }

    /**
     * Even when timelapseProject is null, the flags are still cleared and the project is still
     * updated.
     */
    public void updateTimelapseItem(Project project, TimelapseProject timelapseProject)
    {
        // Skipping the helper call here means a null never reaches it.
        if (timelapseProject != null)
        {
            mSamcSQLiteOpenHelper.updateTimelapseItem(project, timelapseProject);
        }

        project.setSaved720pNoCredit(false);
        project.setSaved720pWithCredit(false);
        project.setSaved1080pNoCredit(false);
        project.setSaved1080pWithCredit(false);
        updateProject(project);
    }

    /**
     * Deletes the timelapse record only. No flag reset and no updateProject.
     */
    public void removeTimelapseItem(TimelapseProject timelapseProject)
    {
        mSamcSQLiteOpenHelper.removeTimelapseItem(timelapseProject);
    }

    /**
     * Returns whatever TimelapseProject the helper reads for this project.
     */
    public TimelapseProject loadTimelapseItems(Project project)
    {
        return mSamcSQLiteOpenHelper.loadTimelapseItem(project);
    }

    /**
     * Adding an image leaves the saved flags and the modified date as they are. Updating or
     * removing one resets them.
     */
    public void saveTimelapseImageItem(Project project, TimelapseProject timelapseProject, ImageItem imageItem)
    {
        mSamcSQLiteOpenHelper.saveTimelapseImageItem(timelapseProject, imageItem);
    }

    public void updateTimelapseImageItem(Project project, TimelapseProject timelapseProject, ImageItem imageItem)
    {
        mSamcSQLiteOpenHelper.updateTimelapseImageItem(timelapseProject, imageItem);

        project.setSaved720pNoCredit(false);
        project.setSaved720pWithCredit(false);
        project.setSaved1080pNoCredit(false);
        project.setSaved1080pWithCredit(false);
        updateProject(project);
    }

    public void removeTimelapseImageItem(Project project, TimelapseProject timelapseProject, ImageItem imageItem)
    {
        mSamcSQLiteOpenHelper.removeTimelapseImageItem(imageItem);

        project.setSaved720pNoCredit(false);
        project.setSaved720pWithCredit(false);
        project.setSaved1080pNoCredit(false);
        project.setSaved1080pWithCredit(false);
        updateProject(project);
    }

    /**
     * Loads the image items through timelapseProject.
     */
    public void loadTimelapseImageItem(Project project, TimelapseProject timelapseProject)
    {
        mSamcSQLiteOpenHelper.loadTimelapseImageItems(timelapseProject);
    }

    public int getProjectCount()
    {
        return mProjects.size();
    }

    /**
     * An index outside 0..size-1 throws from List.get.
     */
    public Project getProjectAt(int index)
    {
        Log.i(TAG, "AAAA ::getProjectAt: mProjects "+ mProjects);
        return mProjects.get(index);
    }

    /**
     * Indexes at or past the end are ignored.
     */
    public void removeProjectAt(int index)
    {
        if (mProjects.size() > index)
        {
            // The project leaves the cached list first and is then deleted from the database.
            Project project = mProjects.remove(index);
            mSamcSQLiteOpenHelper.removeProject(project);
            project.setModifiedDate(System.currentTimeMillis());
            needToUpdateProjectView = true;
        }
    }

    public boolean getNeedToUpdateProjectView()
    {
        return needToUpdateProjectView;
    }

    public void setNeedToUpdateProjectView(boolean needToUpdateProjectView)
    {
        this.needToUpdateProjectView = needToUpdateProjectView;
    }

    /**
     * Builds "<localized label> NNN" from a counter kept in preferences, skipping names already
     * used by other projects. For example, with MOVIE_PROJECT_COUNT at 2 the first try is "...
     * 003". If another project already has that name, it tries "... 004", and 4 is stored. Every
     * type other than MOVIE uses the timelapse label and counter.
     */
    public String getDefaultProjectName(SamcApplication application, ProjectType projectType)
    {
        String nameFormat;

        if (projectType == ProjectType.MOVIE)
        {
            nameFormat = application.getResources().getString(R.string.txt_movie_project) + " %03d";
            SharedPreferences sp = application.getPreferences();
            // The stored value is the last number handed out, so the next candidate is one above
            // it. The default is 0, so the first name ends in 001.
            int projectCount = sp.getInt(MOVIE_PROJECT_COUNT, 0) + 1;
            String default_name = String.format(nameFormat, projectCount);
            // The current project is passed as the exception, so its own name does not block the
            // candidate.
            while (!isValidProjectName(default_name, application.getCurrentProject()))
            {
                default_name = String.format(nameFormat, ++projectCount);
            }
            // commit writes synchronously, so the next call sees the advanced counter. The return
            // below formats the same number that default_name already holds.
            sp.edit().putInt(MOVIE_PROJECT_COUNT, projectCount).commit();

            return String.format(nameFormat, projectCount);
        }
        else
        {
            // Same steps as the MOVIE branch, with a separate counter, so movie and timelapse
            // numbering advance independently.
            nameFormat = application.getResources().getString(R.string.txt_time_lapse_project) + " %03d";
            SharedPreferences sp = application.getPreferences();
            int projectCount = sp.getInt(TIMELAPSE_PROJECT_COUNT, 0) + 1;
            String default_name = String.format(nameFormat, projectCount);
            while (!isValidProjectName(default_name, application.getCurrentProject()))
            {
                default_name = String.format(nameFormat, ++projectCount);
            }
            sp.edit().putInt(TIMELAPSE_PROJECT_COUNT, projectCount).commit();

            return String.format(nameFormat, projectCount);
        }
    }

    /**
     * A name is invalid only when some cached project other than currentProject already has
     * exactly that name. A null s never matches, so it counts as valid.
     */
    public boolean isValidProjectName(String s, Project currentProject)
    {
        for (Project project : mProjects)
        {
            if (project.getName() != null && project.getName().equals(s))
            {
                // This is an identity comparison, so a different Project object with the same id
                // still blocks the name.
                if (project != currentProject)
                {
                    return false;
                }
            }
        }

        return true;
    }

    public int getRemovingProjectIndex()
    {
        return removingProjectIndex;
    }

    public void setRemovingProjectIndex(int removingProjectIndex)
    {
        this.removingProjectIndex = removingProjectIndex;
    }
}

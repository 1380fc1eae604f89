/*
 * Checks the app's project persistence through ProjectService backed by SQLite. The first test
 * saves a movie project with two clips and a song, plus a timelapse project. It reads all of them
 * back through a second ProjectService on a new open helper for the same database file, as the
 * next start of the app would. It then removes one project and counts the rows left. The second
 * test checks how default project names are numbered per project type and when a name counts as
 * taken.
 */
package com.dranoto.samc.item;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import com.dranoto.dsg.aos.ct.PanType;
import com.dranoto.dsg.aos.ct.ProjectType;
import com.dranoto.dsg.aos.ct.ZoomType;
import com.dranoto.samc.SamcApplication;
import com.dranoto.samc.SamcSQLiteOpenHelper;
import com.dranoto.samc.launch.LaunchSteps;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Date;
import java.util.List;

/** The project store: its rows survive a restart, deletes and the default names. */
@RunWith(RobolectricTestRunner.class)
public class ProjectServiceTest {

    /** The store as the next start of the app opens it. */
    private static ProjectService reopened() {
        // Opens the same database file by name with a new helper at schema version 2, so loads go
        // through the file rather than the objects the first service holds.
        return new ProjectService(new SamcSQLiteOpenHelper(LaunchSteps.app(), "com.dranoto.samc.db", null, 2));
    }

    /**
     * Builds a clip with a fixed 100 to 900 ms trim, split, duration, size, frame rate and date
     * taken; only index, path, rotation, flip and content uri vary.
     */
    private static VideoItem clip(int index, String path, int rotation, int flip, Uri uri) {
        VideoItem item = new VideoItem();
        item.setIndex(index);
        item.setVideoPath(path);
        item.setTrimInterval(new Interval(100, 900));
        item.setSplitInterval(new Interval(0, 1000));
        item.setVideoDuration(800);
        item.setOriginalVideoDuration(1000);
        item.setVideoWidth(1920);
        item.setVideoHeight(1080);
        item.setVideoFps(60);
        item.setRotation(rotation);
        item.setFlip(flip);
        item.setDateTaken(new Date(1700000000000L));
        item.setVideoURI(uri);
        return item;
    }

    @Test
    public void projectsClipsMusicAndTimelapseSurviveARestart() throws Exception {
        ProjectService service = LaunchSteps.app().getProjectService();
        Project movie = new Project();
        movie.setName("Holiday");
        movie.setType(ProjectType.MOVIE);
        service.saveProject(movie);
        Uri second = Uri.parse("content://media/external/video/media/7");
        // The first clip is saved with no content uri, and the reload must give it none.
        service.saveVideoItem(movie, clip(0, "/sdcard/DCIM/a.mp4", 0, 1, null));
        VideoItem later = clip(5, "/sdcard/DCIM/b.mp4", 90, 1, second);
        service.saveVideoItem(movie, later);
        // Rotation and flip change after the save and are written by updateVideoItem, so the
        // reload must show 180 and -1, not the saved 90 and 1.
        later.setRotation(180);
        later.setFlip(-1);
        service.updateVideoItem(movie, later);
        MusicItem music = new MusicItem(0, "/sdcard/Music/song.mp3", "Song", "Band", "Album", 3, 60000,
                "1", "2", Uri.parse("content://media/external/audio/media/3"));
        music.setTrimInterval(new Interval(5000, 35000));
        music.setMusicVolume(40);
        service.saveMusicItem(movie, music);
        // Projects are ordered by modified time in milliseconds; the pause keeps the timelapse
        // project's time after the movie's.
        Thread.sleep(5);

        Project timelapse = new Project();
        timelapse.setName("Clouds");
        timelapse.setType(ProjectType.TIMELAPSE);
        service.saveProject(timelapse);
        TimelapseProject settings = new TimelapseProject();
        settings.setFolder("/sdcard/DCIM/From Action Cam/20240101120000");
        settings.setPanType(PanType.PAN_LEFT);
        settings.setZoomType(ZoomType.ZOOM_OUT);
        settings.setTrimLeft(0.25f);
        settings.setTrimRight(0.75f);
        service.saveTimelapseItem(timelapse, settings);

        ProjectService next = reopened();
        List<Project> projects = next.loadProjects();
        assertEquals(2, projects.size());
        // The timelapse project, saved later, comes first, so projects load newest first.
        assertEquals("Clouds", projects.get(0).getName());
        assertEquals(ProjectType.TIMELAPSE, projects.get(0).getType());
        Project loaded = projects.get(1);
        assertEquals("Holiday", loaded.getName());
        assertEquals(ProjectType.MOVIE, loaded.getType());
        // loadProjects already gives each project its first clip; the full clip list needs
        // loadVideoItems.
        assertEquals("/sdcard/DCIM/a.mp4", loaded.getFirstVideoItem().getVideoPath());

        next.loadVideoItems(loaded);
        List<VideoItem> clips = loaded.getVideoItems();
        assertEquals(2, clips.size());
        // The clip saved with index 5 comes back with index 1, its position in the list.
        assertEquals(1, clips.get(1).getIndex());
        VideoItem b = clips.get(1);
        assertEquals("/sdcard/DCIM/b.mp4", b.getVideoPath());
        assertEquals(100, b.getTrimInterval().getStartTimeMs());
        assertEquals(900, b.getTrimInterval().getEndTimeMs());
        assertEquals(1000, b.getSplitInterval().getEndTimeMs());
        assertEquals(800, b.getVideoDuration());
        assertEquals(1920, b.getVideoWidth());
        assertEquals(60, b.getVideoFps());
        assertEquals(180, b.getRotation());
        assertEquals(-1, b.getFlip());
        assertEquals(1700000000000L, b.getDateTaken().getTime());
        assertEquals(second, b.getVideoURI());
        assertNull("a clip saved without uri has none", clips.get(0).getVideoURI());

        next.loadMusicItems(loaded);
        MusicItem song = loaded.getSelectedMusicItem();
        assertEquals("/sdcard/Music/song.mp3", song.getData());
        assertEquals(35000, song.getTrimInterval().getEndTimeMs());
        assertEquals(40, song.getMusicVolume());
        assertEquals(Uri.parse("content://media/external/audio/media/3"), song.getUri());

        TimelapseProject again = next.loadTimelapseItems(projects.get(0));
        assertEquals("/sdcard/DCIM/From Action Cam/20240101120000", again.getFolder());
        assertEquals(PanType.PAN_LEFT, again.getPanType());
        assertEquals(ZoomType.ZOOM_OUT, again.getZoomType());
        assertEquals(0.25f, again.getTrimLeft(), 0f);
        assertEquals(0.75f, again.getTrimRight(), 0f);

        // Index 1 is the movie project, and its clips go with it, which is checked by counting
        // rows straight in the file.
        next.removeProjectAt(1);
        assertEquals(1, next.getProjectCount());
        assertEquals(0, LaunchSteps.rows("projects", "project_id=" + movie.getId()));
        assertEquals(0, LaunchSteps.rows("video_items", "project_id=" + movie.getId()));
        assertEquals(1, reopened().loadProjects().size());
    }

    @Test
    public void defaultNamesCountUpPerTypeAndSkipTakenNames() throws Exception {
        SamcApplication app = LaunchSteps.app();
        ProjectService service = app.getProjectService();
        // With no projects stored, the movie counter starts at 001.
        assertEquals("Movie Project 001", service.getDefaultProjectName(app, ProjectType.MOVIE));

        LaunchSteps.saveMovie("Movie Project 002");
        service.loadProjects();
        // Once a stored Movie Project 002 is loaded the next name is 003, while time-lapse
        // numbering is separate and starts at 001.
        assertEquals("Movie Project 003", service.getDefaultProjectName(app, ProjectType.MOVIE));
        assertEquals("Time-lapse Project 001", service.getDefaultProjectName(app, ProjectType.TIMELAPSE));
        // Asking again gives 004 although 003 was never saved, so each call moves the movie
        // counter on.
        assertEquals("Movie Project 004", service.getDefaultProjectName(app, ProjectType.MOVIE));

        Project taken = service.getProjectAt(0);
        // A name held by another project is invalid, but the project that holds it may keep it.
        assertFalse(service.isValidProjectName("Movie Project 002", new Project()));
        assertTrue(service.isValidProjectName("Movie Project 002", taken));
    }
}

/*
 * Base state for the launch screen that wires its buttons and holds the click listeners shared by
 * the INIT and MENU states. Each listener is a static ActionBasedOnClickListener wrapping one
 * action, so every activity instance and every state reuses the same objects. initState runs from
 * onCreate and again at the end of each subclass's setup. It enables the project list only when at
 * least one project exists and keeps the GPS movie entry disabled. It attaches the editor,
 * timelapse, project list, album and channel listeners to whichever of those views the activity
 * returns as non-null.
 */
package com.dranoto.samc.launch.activity.state;

import android.graphics.Color;
import android.os.Bundle;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dranoto.samc.activity.SamcActivity;
import com.dranoto.samc.activity.state.SamcActivityState;
import com.dranoto.samc.editor.activity.EditorActivity;
import com.dranoto.samc.gps.activity.GpsMovieActivity;
import com.dranoto.samc.launch.action.LaunchActivityAction;
import com.dranoto.samc.launch.action.ShowInfoMenuAction;
import com.dranoto.samc.launch.action.onClickMyAlbum;
import com.dranoto.samc.launch.action.onClickSonyChannel;
import com.dranoto.samc.launch.activity.LaunchActivity;
import com.dranoto.samc.projectlist.activity.ProjectListActivity;
import com.dranoto.samc.timelapse.activity.TimelapseActivity;
import com.dranoto.samc.view.listener.ActionBasedOnClickListener;

public class LaunchActivityState extends SamcActivityState {
    private static final String TAG = LaunchActivityState.class.getName();

    /**
     * The protected listeners are the ones subclasses reuse; INIT and MENU both attach this
     * info-menu listener to the info CheckBox.
     */
    protected static final ActionBasedOnClickListener ON_CLICK_INFO_MENU = new ActionBasedOnClickListener(new ShowInfoMenuAction());
    private static final ActionBasedOnClickListener ON_CLICK_LAUNCH_GPS_MOVIE = new ActionBasedOnClickListener(new LaunchActivityAction(GpsMovieActivity.class, REQUEST_CODE_LAUNCH_GPS_MOVIE));
    private static final ActionBasedOnClickListener ON_CLICK_LAUNCH_EDITOR = new ActionBasedOnClickListener(new LaunchActivityAction(EditorActivity.class, REQUEST_CODE_LAUNCH_EDITOR));
    protected static final ActionBasedOnClickListener ON_CLICK_LAUNCH_PROJECT = new ActionBasedOnClickListener(new LaunchActivityAction(ProjectListActivity.class, REQUEST_CODE_LAUNCH_PROJECT));
    protected static final ActionBasedOnClickListener ON_CLICK_MY_ALBUM = new ActionBasedOnClickListener(new onClickMyAlbum());
    protected static final ActionBasedOnClickListener ON_CLICK_SONY_CHANNEL = new ActionBasedOnClickListener(new onClickSonyChannel());
    /**
     * The timelapse launch passes the literal request code 10002 rather than a named constant like
     * the other launches.
     */
    private static final ActionBasedOnClickListener ON_CLICK_LAUNCH_TIMELAPSE = new ActionBasedOnClickListener(new LaunchActivityAction(TimelapseActivity.class, 10002));

    @Override
    public void onCreate(SamcActivity activity, Bundle savedInstanceState) {
        super.onCreate(activity, savedInstanceState);

        // The cast requires this state to be used only with a LaunchActivity.
        initState( (LaunchActivity)activity);
    }

    protected void initState(LaunchActivity activity) {
        // With zero projects the project list button is disabled and its label turned transparent,
        // which hides it; any positive count enables it with white text, so once the count drops
        // to zero the next initState hides the entry.
        if (activity.getSamcApplication().getProjectService().getProjectCount() == 0) {
            activity.getBtnProjectList().setEnabled(false);
            activity.getTxtProjectList().setTextColor(Color.TRANSPARENT);

        } else {
            activity.getBtnProjectList().setEnabled(true);
            activity.getTxtProjectList().setTextColor(Color.WHITE);

        }

        // GPS movie launch stays disabled
        Button btnGpsMovie = activity.getButtonLaunchGpsMovie();
        if(btnGpsMovie != null) {
            btnGpsMovie.setEnabled(false);
            btnGpsMovie.setClickable(false);
        }

        ImageButton btnEditor = activity.getButtonLaunchEditor();
        if(btnEditor != null) {
            btnEditor.setEnabled(true);
            btnEditor.setOnClickListener(ON_CLICK_LAUNCH_EDITOR);
        }

        ImageButton btnTimelapse = activity.getButtonTimelapse();
        // Only the listener is set here; the timelapse button's enabled state is left as the
        // layout has it.
        if(btnTimelapse != null) {
            btnTimelapse.setOnClickListener(ON_CLICK_LAUNCH_TIMELAPSE);
        }

        // The GPS explanation text is disabled to match the disabled GPS button, while the editor
        // text below is enabled along with its button.
        TextView txtGps = activity.getTextViewGpsExplain();
        if(txtGps != null ) {
            txtGps.setEnabled(false);
        }

        TextView txtEditor = activity.gettextViewEditorExplain();
        if(txtEditor != null) {
            txtEditor.setEnabled(true);
        }

        LinearLayout btnProject = activity.getBtnProjectList();
        if(btnProject != null) {
            btnProject.setOnClickListener(ON_CLICK_LAUNCH_PROJECT);
        }

        ImageView btnMyAlbum = activity.getBtnMyAlbum();
        if(btnMyAlbum != null) {
            btnMyAlbum.setOnClickListener(ON_CLICK_MY_ALBUM);
        }

        RelativeLayout btnSonyChannel = activity.getFrmSonyChannel();
        if(btnSonyChannel != null) {
            btnSonyChannel.setOnClickListener(ON_CLICK_SONY_CHANNEL);
        }
    }

}

/*
 * Screen holding the project list and the dialogs that act on its rows. The delete, rename and
 * media-missing dialogs report back through the listener interfaces. Each change goes to the
 * ProjectService and then to updateProjectList, which reloads the projects and redraws the
 * ListView. The row being deleted is remembered in the service; the row being renamed is
 * remembered in this activity, where it survives recreation through the saved state.
 */
package com.dranoto.samc.projectlist.activity;

import android.os.Bundle;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.dranoto.samc.ActivityStateConstant;
import com.dranoto.samc.R;
import com.dranoto.samc.activity.SamcActivity;
import com.dranoto.samc.activity.state.SamcActivityState;
import com.dranoto.samc.item.Project;
import com.dranoto.samc.item.ProjectService;
import com.dranoto.samc.launch.dialog.ProjectDeleteDialogFragment;
import com.dranoto.samc.launch.dialog.ProjectMediaMissingDialogFragment;
import com.dranoto.samc.launch.dialog.ProjectRenameDialogFragment;
import com.dranoto.samc.task.SamcTask;

import java.lang.ref.WeakReference;

/**
 * Lists every saved project, newest first, with thumbnail, name, date, duration and type. A tap
 * opens the project as on the launcher; each row can also rename or delete its project.
 */
public class ProjectListActivity extends SamcActivity implements
        ProjectDeleteDialogFragment.ProjectDeleteDialogListener,
        ProjectMediaMissingDialogFragment.MediaFilesMissingDialogListener,
        ProjectRenameDialogFragment.ProjectRenameDialogListener {

    private static final String TAG = ProjectListActivity.class.getName();

    /**
     * Starts in DEFAULT; getCurrentState hands out the state object of whichever value is held.
     */
    private ActivityStateConstant.ProjectListState currentState = ActivityStateConstant.ProjectListState.DEFAULT;

    /**
     * Held weakly, so the lookup is redone whenever the reference is unset or cleared.
     */
    private WeakReference<ListView> viewProjectList;

    /**
     * Position of the project whose rename dialog is open.
     */
    private int renamingProjectIndex;

    private static final String KEY_RENAMING_PROJECT_INDEX = "renamingProjectIndex";

    @Override
    public SamcActivityState getCurrentState() {
        return currentState.getInstance();
    }

    /**
     * Casts to ProjectListState, so any other type throws ClassCastException.
     */
    @Override
    public void setCurrentState(Object currentState) {
        this.currentState = (ActivityStateConstant.ProjectListState) currentState;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // Restored so that a rename dialog shown again after recreation still targets the same
            // row; with no saved value the field keeps 0.
            renamingProjectIndex = savedInstanceState.getInt(KEY_RENAMING_PROJECT_INDEX, renamingProjectIndex);
        }
        setContentView(R.layout.activity_project_list);

        onCreatePost(savedInstanceState, ActivityStateConstant.ProjectListState.class);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(KEY_RENAMING_PROJECT_INDEX, renamingProjectIndex);
    }

    public ListView getViewProjectList() {
        // Finds the list by id again when nothing is cached or the view was collected; null comes
        // back if the layout has no such view.
        if (viewProjectList == null || viewProjectList.get() == null) {
            viewProjectList = new WeakReference<>((ListView) findViewById(R.id.list_project));
        }
        return viewProjectList.get();
    }

    /**
     * Reloads the projects from the database and redraws the list. The launcher's update flag is
     * left as it is, so the launcher still reloads when this screen closes.
     */
    public void updateProjectList() {
        getSamcApplication().getProjectService().loadProjects();
        // The redraw is skipped when the list or its adapter is not there yet; the reload has
        // happened either way.
        if (getViewProjectList() != null && getViewProjectList().getAdapter() != null) {
            ((BaseAdapter) getViewProjectList().getAdapter()).notifyDataSetChanged();
        }
    }

    /**
     * The index is stored in the service before the dialog opens; onProjectDeleted reads it back.
     */
    public void showDeleteDialog(int position) {
        getSamcApplication().getProjectService().setRemovingProjectIndex(position);
        ProjectDeleteDialogFragment dialog = new ProjectDeleteDialogFragment();
        dialog.show(getSupportFragmentManager(), PROJECT_DELETE);
    }

    public void showRenameDialog(int position) {
        // Held here rather than in the service, and saved in onSaveInstanceState, so
        // onProjectRenamed reads the right row later.
        renamingProjectIndex = position;
        ProjectRenameDialogFragment dialog = new ProjectRenameDialogFragment();
        // The dialog opens filled with the project's current name.
        dialog.setProjectName(getSamcApplication().getProjectService().getProjectAt(position).getName());
        dialog.show(getSupportFragmentManager(), PROJECT_RENAME);
    }

    public void showMediaMissingDialog() {
        ProjectMediaMissingDialogFragment dialog = new ProjectMediaMissingDialogFragment();
        dialog.show(getSupportFragmentManager(), PROJECT_MEDIA_MISSING);
    }

    @Override
    public void onProjectDeleted() {
        ProjectService projectService = getSamcApplication().getProjectService();
        // Reads back the index that showDeleteDialog stored, so the dialog must have been opened
        // through that method.
        projectService.removeProjectAt(projectService.getRemovingProjectIndex());
        updateProjectList();
    }

    /**
     * Same codes as on the launcher: DELETE_PROJECT removes the current project, DELETE_MEDIA drops
     * its missing media and opens the editor, anything else does nothing.
     */
    @Override
    public void onMediaMissing(int btnResult, Bundle extras) {
        if (btnResult == DELETE_PROJECT) {
            // The current project is the one the row tap set, so that is the project removed.
            getSamcApplication().getProjectService().removeProject(getSamcApplication().getCurrentProject());
            updateProjectList();
        } else if (btnResult == DELETE_MEDIA) {
            SamcTask.removeMissingMedia(this, true);
        }
    }

    /**
     * Returns false and changes nothing when another project already has the name.
     */
    @Override
    public boolean onProjectRenamed(String projectName) {
        ProjectService projectService = getSamcApplication().getProjectService();
        // renamingProjectIndex comes from showRenameDialog, or from the saved state after
        // recreation.
        Project project = projectService.getProjectAt(renamingProjectIndex);
        if (projectService.isValidProjectName(projectName, project)) {
            project.setName(projectName);
            // Saved through the service first; the list is then reloaded so the row shows the new
            // name.
            projectService.updateProject(project);
            updateProjectList();
            return true;
        }
        return false;
    }
}

/*
 * Supplies the project list rows from the project service reached through the application. Count,
 * item and id are all read from the service at call time, so the list shows whatever it holds when
 * redrawn. Each row gets a thumbnail started by SamcTask, the name, the modified date, and a
 * duration and icon that depend on the project type. Remove and rename taps are passed to the
 * activity with the row's position.
 */
package com.dranoto.samc.projectlist.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dranoto.dsg.aos.ct.ProjectType;
import com.dranoto.samc.R;
import com.dranoto.samc.SamcApplication;
import com.dranoto.samc.SamcConstants;
import com.dranoto.samc.item.Project;
import com.dranoto.samc.projectlist.activity.ProjectListActivity;
import com.dranoto.samc.task.SamcTask;
import com.dranoto.samc.util.ContextUtil;
import com.dranoto.samc.util.SamcUtil;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * One row per project in the service's cached list, in its order (newest first).
 */
public class ProjectListAdapter extends BaseAdapter implements SamcConstants {

    private static final String TAG = ProjectListAdapter.class.getName();

    private SamcApplication mApplication;

    public ProjectListAdapter(SamcApplication application) {
        mApplication = application;
    }

    @Override
    public int getCount() {
        return mApplication.getProjectService().getProjectCount();
    }

    @Override
    public Object getItem(int position) {
        return mApplication.getProjectService().getProjectAt(position);
    }

    @Override
    public long getItemId(int position) {
        // Uses the project's own id rather than the position, so the id stays with the project as
        // the list changes.
        return mApplication.getProjectService().getProjectAt(position).getId();
    }

    /**
     * A fresh row is inflated on every call, because the thumbnail is filled in later by a
     * background task that holds on to its view.
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // The list's context is converted to the project list activity, which the remove and
        // rename handlers call.
        final ProjectListActivity activity = ContextUtil.toProjectListActivity(parent.getContext());
        View child = View.inflate(parent.getContext(), R.layout.project_list_item, null);
        Project project = mApplication.getProjectService().getProjectAt(position);

        ImageView thumbnail = (ImageView) child.findViewById(R.id.img_project_view_item);
        // Thumbnails are a quarter of the screen width, so 1080 pixels give 270.
        int thumbnailWidth = activity.getResources().getDisplayMetrics().widthPixels / 4;
        SamcTask.showVideoThumbmailForProjectList(thumbnail, project, thumbnailWidth, false);

        TextView title = (TextView) child.findViewById(R.id.project_title);
        title.setText(project.getName());

        TextView modifiedDate = (TextView) child.findViewById(R.id.project_modified_date);
        // The modified date is a millisecond time, and a new formatter is built for each row from
        // the constant pattern.
        modifiedDate.setText(new SimpleDateFormat(PROJECT_MODIFIED_DATE_TIME_FORMAT).format(new Date(project.getModifiedDate())));

        // Only movie projects keep a total duration for this list.
        TextView duration = (TextView) child.findViewById(R.id.project_duration);
        ImageView type = (ImageView) child.findViewById(R.id.btn_project_type);
        if (project.getType() == ProjectType.MOVIE) {
            duration.setText(SamcUtil.ConvertMSToTimeFormat(project.getTotalDurationForProjectList()));
            duration.setVisibility(View.VISIBLE);
            type.setImageResource(R.drawable.icn_projectmovie);
        } else {
            duration.setVisibility(View.GONE);
            // Any type other than movie is shown with the time-lapse icon.
            type.setImageResource(R.drawable.icn_projecttimelapse);
        }

        // The row's own buttons must not take focus, or the list no longer reports item clicks.
        View remove = child.findViewById(R.id.btn_project_remove);
        remove.setFocusable(false);
        remove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The delete dialog receives the position captured when this row was built.
                activity.showDeleteDialog(position);
            }
        });

        // Tapping the info area opens the rename dialog for this row's position.
        View info = child.findViewById(R.id.frm_project_info);
        info.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.showRenameDialog(position);
            }
        });

        return child;
    }
}

package com.dranoto.samc.projectlist.activity.state;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.dranoto.samc.activity.SamcActivity;
import com.dranoto.samc.activity.state.SamcActivityState;
import com.dranoto.samc.projectlist.action.OnClickProjectListItemAction;
import com.dranoto.samc.projectlist.activity.ProjectListActivity;
import com.dranoto.samc.projectlist.adapter.ProjectListAdapter;
import com.dranoto.samc.util.ContextUtil;
import com.dranoto.samc.view.listener.ActionBasedOnItemClickListener;

/**
 * Base project list state. It wires the list and the back button when the screen is created, and
 * reloads the projects each time the screen comes back.
 */
public class ProjectListActivityState extends SamcActivityState {
    private static final String TAG = ProjectListActivityState.class.getName();

    /**
     * Shared by every activity instance; the action gets the activity from the clicked view.
     */
    protected static final ActionBasedOnItemClickListener ON_CLICK_PROJECT_ITEM = new ActionBasedOnItemClickListener(
            new OnClickProjectListItemAction());

    @Override
    public void onCreate(SamcActivity activity, Bundle savedInstanceState) {
        super.onCreate(activity, savedInstanceState);

        // The activity must be a ProjectListActivity for this state to work.
        initState(ContextUtil.toProjectListActivity(activity));
    }

    protected void initState(final ProjectListActivity activity) {
        ListView listView = activity.getViewProjectList();
        if (listView != null) {
            // The adapter reads the service on every call, so it holds no copy of the list that
            // could fall out of step.
            listView.setAdapter(new ProjectListAdapter(activity.getSamcApplication()));
            // One static listener serves every instance, since the action finds the activity from
            // the clicked view.
            listView.setOnItemClickListener(ON_CLICK_PROJECT_ITEM);
        }

        // The layout may have no back button, so it is checked before wiring.
        if (activity.getBackButton() != null) {
            activity.getBackButton().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    activity.finish();
                }
            });
        }
    }

    /**
     * Projects may have been opened, renamed or removed on other screens, so the list is read
     * again from the database.
     */
    @Override
    public void onResume(SamcActivity activity) {
        super.onResume(activity);

        // onResume also runs right after onCreate, so the list is read from the database on first
        // display too.
        ContextUtil.toProjectListActivity(activity).updateProjectList();
    }
}

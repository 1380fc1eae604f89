/*
 * Switches the gallery list to an adapter built from the activity and routes item clicks to the
 * gallery item action. It then sets the empty-state messages by whether that adapter has any
 * items.
 */
package com.dranoto.samc.tlg.action;

import android.content.Context;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.dranoto.samc.action.ViewAction;
import com.dranoto.samc.tlg.activity.TimelapseGalleryActivity;
import com.dranoto.samc.tlg.activity.TimelapseGalleyAdapter;
import com.dranoto.samc.util.ContextUtil;
import com.dranoto.samc.view.listener.ActionBasedOnItemClickListener;

public class OnClickPhoneAction extends ViewAction
{
    @Override
    public void execute(Context context)
    {
        TimelapseGalleryActivity activity = ContextUtil.toTimelapseGalleryActivity(context);
        ListView lv = activity.getViewList();
        ListAdapter adapter = new TimelapseGalleyAdapter(activity);
        lv.setAdapter(adapter);
        lv.setOnItemClickListener(new ActionBasedOnItemClickListener(
                new OnClickTimelapseGalleryItemAction()));

        // With zero items only the local empty message is shown; the SD card message is hidden in
        // both branches.
        if (adapter.getCount() == 0) {
            activity.getNoLocalClustersTextView().setVisibility(View.VISIBLE);
            activity.getNoSDcardClustersTextView().setVisibility(View.GONE);
        }
        else {
            activity.getNoLocalClustersTextView().setVisibility(View.GONE);
            activity.getNoSDcardClustersTextView().setVisibility(View.GONE);
        }
    }
}

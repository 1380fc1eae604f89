/*
 * Backs the share-target list: the constructor loads the share entries into the application's item
 * store, and each row reads its icon and label from that store. A single static click listener
 * serves every row. The view id is set to the row position so each row can be told apart.
 */
package com.dranoto.samc.export.adapter;

import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dranoto.samc.R;
import com.dranoto.samc.SamcConstants;
import com.dranoto.samc.activity.SamcActivity;
import com.dranoto.samc.export.action.OnClickShareListItem;
import com.dranoto.samc.util.ContextUtil;
import com.dranoto.samc.util.SamcUtil;
import com.dranoto.samc.view.listener.ActionBasedOnClickListener;

/**
 * Keeps no list of its own. The count and every row come from the item store filled in the
 * constructor, so another writer to that store changes what this adapter shows.
 */
public class ShareListAdapter extends BaseAdapter implements SamcConstants {
    private static final String TAG = ShareListAdapter.class.getCanonicalName();
    private SamcActivity activity;
    public ShareListAdapter(SamcActivity samcActivity) {
        activity = samcActivity;
        samcActivity.getSamcApplication().getItemStore().setShareListItems(SamcUtil.getShareListItemsInfo(samcActivity));
    }
    @Override
    public int getCount() {
        return activity.getSamcApplication().getItemStore().getShareListItemsCount();
    }

    @Override
    public Object getItem(int position) {
        // Returns the boxed position, not the stored share entry, so callers must look the entry
        // up by index.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Takes the activity from the parent's context rather than the field, so the parent must
        // sit inside a SamcActivity.
        SamcActivity activity = ContextUtil.toSamcActivity(parent.getContext());
        View view = convertView;
        if (view == null) {
            view = View.inflate(parent.getContext(), R.layout.activity_export_share_list_item, null);
        }
        // Rows are reused through convertView, so the id and listener are set again on every call.
        // The id always matches the current position.
        view.setId(position);
        view.setOnClickListener(ON_CLICK_SHARE_LIST_ITEM);
        // When the store holds no list, the row is returned with its click listener set but with
        // the layout's default icon and label.
        if (activity.getSamcApplication().getItemStore().getShareListItems() != null) {
            ImageView imgIcon = (ImageView) view.findViewById(R.id.img_share_list_item_icon);
            ResolveInfo resolveInfo = activity.getSamcApplication().getItemStore().getShareListItemsAt(position);
            imgIcon.setImageDrawable(resolveInfo.activityInfo.applicationInfo.loadIcon(activity.getPackageManager()));
            TextView txtLabel = (TextView) view.findViewById(R.id.txt_share_list_item_label);
            txtLabel.setText(resolveInfo.activityInfo.applicationInfo.loadLabel(activity.getPackageManager()));

        }

        return view;
    }
    private static final ActionBasedOnClickListener ON_CLICK_SHARE_LIST_ITEM = new ActionBasedOnClickListener(new OnClickShareListItem());
}

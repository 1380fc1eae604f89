/*
 * Shares the exported video. It builds an ACTION_SEND intent of type video/mp4 that points at the
 * application's share URI. The intent goes straight to the app stored for the clicked item, or
 * opens a system chooser when none is stored.
 */
package com.dranoto.samc.export.action;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import com.dranoto.samc.R;
import com.dranoto.samc.SamcConstants;
import com.dranoto.samc.action.ViewAction;
import com.dranoto.samc.export.activity.ExportActivity;
import com.dranoto.samc.util.ContextUtil;

public class OnClickShareListItem extends ViewAction implements SamcConstants{

	@Override
	public void execute(Context context) {
		
		ExportActivity activity = ContextUtil.toExportActivity(context);
		Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("video/mp4");
        share.putExtra(Intent.EXTRA_STREAM, activity.getSamcApplication().getShareProjectUri());
        share.putExtra(Intent.EXTRA_TITLE, "video");
        
        // The clicked view's id serves as the index into the item store's share targets.
        ResolveInfo resolveInfo = activity.getSamcApplication().getItemStore().getShareListItemsAt(getView().getId());
        if (resolveInfo != null) {
        	// Setting the explicit class skips the chooser and opens that app's share activity
        	// directly.
        	share.setClassName(resolveInfo.activityInfo.packageName, resolveInfo.activityInfo.name);
        	activity.startActivity(share);
        } else {
        	activity.startActivity(Intent.createChooser(share, activity.getString(R.string.txt_share)));
        }
	}

}

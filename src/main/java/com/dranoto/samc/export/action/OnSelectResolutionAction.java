/*
 * Starts an export at the chosen resolution or reuses an earlier one. It pauses playback and
 * checks free space for that resolution. If credits are on and none is picked yet, it takes the
 * selected preview item as the export credit. The resolution and the credit choice pick one of
 * four saved flags on the current project: a set flag shares its URI through the done dialog,
 * otherwise the activity switches to its export state. Without enough space a warning is shown.
 */
package com.dranoto.samc.export.action;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ImageView;

import com.dranoto.samc.ActivityStateConstant;
import com.dranoto.samc.R;
import com.dranoto.samc.SamcApplication;
import com.dranoto.samc.action.ViewAction;
import com.dranoto.samc.credit.CreditDetail;
import com.dranoto.samc.export.activity.ExportActivity;
import com.dranoto.samc.util.ContextUtil;

import java.util.List;

public class OnSelectResolutionAction extends ViewAction {

	@Override
	public void execute(final Context context) {
		
		final ExportActivity activity = ContextUtil.toExportActivity(context);
		SamcApplication app = activity.getSamcApplication();
		int resolution = getResolution();
		// Unchecking the toggle keeps the button in step with the paused video.
		if(activity.getVideoView().isPlaying()){
			activity.getVideoView().pause();
			activity.getButtonPlayPause().setChecked(false);
		}
		
		//check freespace
		if (activity.getSamcApplication().checkFreeSpace(resolution)) {
			
			//get credit effect
			if (activity.getCreditsSwitch().isChecked() && app.getCreditStore().getExportCreditDetail() == null) {
				List<CreditDetail> creditDetails = activity.getSamcApplication().getCreditStore().getCreditDetails();
				// Child index i is also used as the index into creditDetails, so the preview list
				// order must match the store's order.
				for (int i = 0; i < activity.getCreditsPreviewList().getChildCount(); i++) {
					View item = activity.getCreditsPreviewList()
							.getChildAt(i);
					ImageView creditsImage = (ImageView) item.findViewById(R.id.img_credits);

					if(creditsImage != null){
						// If several items are selected, later ones overwrite earlier ones, so the
						// last selected item in list order wins.
						if (creditsImage.isSelected() && creditDetails != null)
							app.getCreditStore()
									.setExportCreditDetail(creditDetails.get(i));
					}
				}
			}

			//check done state for resolution and credit effect
			if (resolution == 0 && app.getCreditStore().getExportCreditDetail() == null && activity.getSamcApplication().getCurrentProject().isSaved720pNoCredit()){
				// These branches use the same mapping as the progress handler, where 0 is 720p and
				// any other value is 1080p60fps. For example, resolution 0 with no credit and a
				// saved 720p no-credit file reuses that file's URI without exporting.
				activity.getSamcApplication().setShareProjectUri(activity.getSamcApplication().getCurrentProject().getSaved720pNoCreditUri());
				activity.showDoneExportDialog();
			}else
			if (resolution == 0 && app.getCreditStore().getExportCreditDetail() != null && activity.getSamcApplication().getCurrentProject().isSaved720pWithCredit()){
				activity.getSamcApplication().setShareProjectUri(activity.getSamcApplication().getCurrentProject().getSaved720pWithCreditUri());
				activity.showDoneExportDialog();
			}else
			if (resolution != 0 && app.getCreditStore().getExportCreditDetail() == null && activity.getSamcApplication().getCurrentProject().isSaved1080pNoCredit()){
				activity.getSamcApplication().setShareProjectUri(activity.getSamcApplication().getCurrentProject().getSaved1080pNoCreditUri());
				activity.showDoneExportDialog();
			}else
			if (resolution != 0 && app.getCreditStore().getExportCreditDetail() != null && activity.getSamcApplication().getCurrentProject().isSaved1080pWithCredit()){
				activity.getSamcApplication().setShareProjectUri(activity.getSamcApplication().getCurrentProject().getSaved1080pWithCreditUri());
				activity.showDoneExportDialog();
			}else{
				// Only a fresh export stores the resolution, which the progress handler reads back
				// on completion to choose the slot to record.
				activity.getSamcApplication().setSaveResolution(resolution);
				activity.switchState(activity, ActivityStateConstant.ExportState.EXPORT);
			}
				
		}else{
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setTitle(activity.getString(R.string.txt_warning));
			builder.setMessage(activity.getString(R.string.txt_not_enough_storage_on_device));
			builder.setPositiveButton(
					activity.getString(R.string.txt_ok),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							// OK on the storage warning closes the whole export screen, not just
							// the dialog.
							activity.finish();
						}
					});
			AlertDialog alert = builder.create();
			alert.show();
		}
	}

}

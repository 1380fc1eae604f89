/*
 * Toggles the credits section of the export screen from a checkbox. Turning it on shows the
 * preview frame and list, moves the on/off label by setting its margins, and rebuilds the preview
 * list on a pool thread from the credit store's details. Turning it off hides both views and swaps
 * the margins back. It also clears the export credit and pauses playback.
 */
package com.dranoto.samc.export.action;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.FrameLayout;

import com.dranoto.samc.R;
import com.dranoto.samc.action.ViewAction;
import com.dranoto.samc.credit.CreditDetail;
import com.dranoto.samc.export.activity.ExportActivity;
import com.dranoto.samc.util.ContextUtil;
import com.dranoto.samc.util.SamcUtil;

import java.util.List;

public class OnClickCreditSwitch extends ViewAction {
	private static final String TAG = "com.dranoto.samc.export.action.OnClickCreditSwitch";

	@Override
	public void execute(Context context) {

		CheckBox creditsEffect = (CheckBox) getView();
		final ExportActivity activity = ContextUtil.toExportActivity(context);

		if (creditsEffect.isChecked()) {
			Log.i(TAG, "OnClickCreditSwitch On");
			// The switch is disabled here and turned back on in the task's onPostExecute, so it
			// stays unusable while previews load.
			activity.getCreditsSwitch().setEnabled(false);
			activity.getFramePreview().setVisibility(View.VISIBLE);

			activity.getCreditsPreviewList().setVisibility(View.VISIBLE);
			activity.getTextOnOff().setText(activity.getResources().getString(R.string.txt_on));
			FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)activity.getTextOnOff().getLayoutParams();
		    // The start margin takes txt_on_off_margine_start and the end margin takes
		    // txt_on_off_margine_end; the off branch swaps the two, which shifts the label across.
		    params.setMargins((int)activity.getResources().getDimension(R.dimen.txt_on_off_margine_start), 0, (int)activity.getResources().getDimension(R.dimen.txt_on_off_margine_end), 0);
		    activity.getTextOnOff().setLayoutParams(params);
		    
		    final List<CreditDetail> creditDetails = activity.getSamcApplication().getCreditStore()
					.getCreditDetails();
			if (creditDetails.isEmpty() == false) {
				// Items loaded earlier are removed first, so turning the switch on again does not
				// add duplicate previews.
				activity.getCreditsPreviewList().removeAllViews();
				AsyncTask<Void, Void, Void> asyncTask = new AsyncTask<Void, Void, Void>() {
					@Override
					protected void onPostExecute(Void result) {
						activity.getCreditsSwitch().setEnabled(true);
					}

					@Override
					protected Void doInBackground(Void... params) {
						for (CreditDetail creditDetail : creditDetails) {
							SamcUtil.loadCreditsPreviewList(activity, creditDetail);
						}
						return null;
					}
				};

				// The task runs on the shared thread pool instead of AsyncTask's serial default
				// executor.
				asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

			}

		} else {
			Log.i(TAG, "OnClickCreditSwitch Off");
			activity.getFramePreview().setVisibility(View.GONE);
			activity.getCreditsPreviewList().setVisibility(View.GONE);
			activity.getTextOnOff().setText(activity.getResources().getString(R.string.txt_off));
			FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)activity.getTextOnOff().getLayoutParams();
		    params.setMargins((int)activity.getResources().getDimension(R.dimen.txt_on_off_margine_end), 0, (int)activity.getResources().getDimension(R.dimen.txt_on_off_margine_start), 0);
		    activity.getTextOnOff().setLayoutParams(params);		    
		    // With the export credit cleared, the next export goes out without credits unless one
		    // is picked again.
		    activity.getSamcApplication().getCreditStore().setExportCreditDetail(null);
		    activity.getVideoView().pause();
			activity.getButtonPlayPause().setChecked(false);
		}
	}

}

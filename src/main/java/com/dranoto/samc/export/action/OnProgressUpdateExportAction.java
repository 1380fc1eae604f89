/*
 * Reacts to export progress reports by state. State -1 builds a cancellable progress dialog, keeps
 * the screen on and disables both resolution buttons. Other states above -1 show the dialog once
 * media is ready and update its bar. State -2 closes the dialog, has the output file scanned and,
 * unless cancelled, records the file's URI on the current project and shows the done dialog. State
 * -3 closes the dialog, reports failure and reinitialises the engine. The same instance must
 * receive -1 first, because only that state creates the dialog the other states use.
 */
package com.dranoto.samc.export.action;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.util.Log;
import android.view.WindowManager;

import com.dranoto.samc.R;
import com.dranoto.samc.SamcApplication;
import com.dranoto.samc.action.ViewAction;
import com.dranoto.samc.export.activity.ExportActivity;
import com.dranoto.samc.util.ContextUtil;

public class OnProgressUpdateExportAction extends ViewAction {

	private static String TAG = "com.dranoto.samc.export.action.OnProgressUpdateExportAction";
	/**
	 * Created only in the start state; every other state dereferences it.
	 */
	private ProgressDialog progressDialog;
	/**
	 * Set by the dialog's cancel button or by cancelling the dialog. Once true, the dialog is not
	 * shown again and a finished file is not recorded on the project.
	 */
	private boolean cancelCalled = false;
	
	@Override
	@SuppressWarnings("deprecation")
	public void execute(Context context) {
		
		final ExportActivity exportActivity = ContextUtil.toExportActivity(context);
		final SamcApplication application = (SamcApplication) exportActivity.getApplicationContext();
		int state = getProgressState();
		float progress = getProgress();
		final String outputPath = getOutputPath();
		Log.i(TAG, "::exportActivity: " + exportActivity);
		Log.i(TAG, "::state: " + state);
		Log.i(TAG, "::progress: " + progress);
		Log.i(TAG, "::outputPath: " + outputPath);
		switch (state) {
		case -3: //export failed
			progressDialog.dismiss();
			exportActivity.showToast(exportActivity.getString(R.string.txt_export_failed));
			exportActivity.getSamcApplication().initEngineInstance();
			exportActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			exportActivity.getButton720p().setEnabled(true);
			exportActivity.getButton1080p60fps().setEnabled(true);
			break;
		case -2: //export finished
			progressDialog.dismiss();
			// A cancelled export also ends in this state, and after a cancel the engine is
			// reinitialised, the same as after a failure.
			if (cancelCalled == true){
				exportActivity.showToast(exportActivity.getString(R.string.txt_export_cancelled));
				exportActivity.getSamcApplication().initEngineInstance();
			}
			exportActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			// The output file is scanned even after a cancel. The scan callback supplies the
			// content URI, and the cancel flag decides there whether anything is recorded.
			MediaScannerConnection.scanFile(exportActivity,
					new String[] { outputPath }, null,
					new MediaScannerConnection.OnScanCompletedListener() {
						public void onScanCompleted(String path, Uri uri) {
							if (cancelCalled == false){
								exportActivity.getSamcApplication().setShareProjectUri(uri);
								exportActivity.showDoneExportDialog();
								// A save resolution of 0 means 720p and any other value means
								// 1080p60fps. Whether an export credit is set then picks the
								// with-credit or no-credit slot, which gives four stored results.
								if (exportActivity.getSamcApplication().getSaveResolution() == 0){//720p
									if (application.getCreditStore().getExportCreditDetail() != null){
										exportActivity.getSamcApplication().getCurrentProject().setSaved720pWithCredit(true);
										exportActivity.getSamcApplication().getCurrentProject().setSaved720pWithCreditUri(uri);
									}else{
										exportActivity.getSamcApplication().getCurrentProject().setSaved720pNoCredit(true);
										exportActivity.getSamcApplication().getCurrentProject().setSaved720pNoCreditUri(uri);
									}
								}else{//1080p60fps
									if (application.getCreditStore().getExportCreditDetail() != null){
										exportActivity.getSamcApplication().getCurrentProject().setSaved1080pWithCredit(true);
										exportActivity.getSamcApplication().getCurrentProject().setSaved1080pWithCreditUri(uri);
									}else{
										exportActivity.getSamcApplication().getCurrentProject().setSaved1080pNoCredit(true);
										exportActivity.getSamcApplication().getCurrentProject().setSaved1080pNoCreditUri(uri);
									}
								}
								
								// Persisting the flag and URI lets OnSelectResolutionAction reuse
								// this file instead of exporting the same combination again.
								exportActivity.getSamcApplication().getProjectService().updateProject(exportActivity.getSamcApplication().getCurrentProject());
				                
							}
						}
					});
			exportActivity.getButton720p().setEnabled(true);
			exportActivity.getButton1080p60fps().setEnabled(true);
			break;
		case -1: //start
			exportActivity.getButton720p().setEnabled(false);
			exportActivity.getButton1080p60fps().setEnabled(false);
			
			progressDialog = new ProgressDialog(exportActivity);
			progressDialog.setTitle(exportActivity.getString(R.string.txt_export));
			progressDialog.setMessage(outputPath);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			progressDialog.setCanceledOnTouchOutside(false);
			// A null format hides the count text under the bar and leaves only the percentage.
			progressDialog.setProgressNumberFormat(null);
			progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, exportActivity.getString(R.string.txt_cancel),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        	cancelCalled = true;
                        	application.getSamcEngine().cancelExport();
                            dialog.dismiss();
                           
                        }
                    });
			// Cancelling the dialog, for example with back, stops the export the same way as the
			// button; touches outside it are ignored by the line above.
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener(){
				public void onCancel(DialogInterface dialog) {
					cancelCalled = true;
					application.getSamcEngine().cancelExport();
				}
			});
			// The screen stays on for the whole export; both the finished and the failed state
			// clear this flag.
			exportActivity.getWindow().addFlags(
					WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			break;
		default: // in progress
			// The dialog appears here rather than at start, only once the application reports
			// media prepared and set, and never again after a cancel.
			if (exportActivity.getSamcApplication().isCompletePreparedAndSetMedia() && !progressDialog.isShowing() && cancelCalled == false) {
				progressDialog.show();
            }
			// Progress is truncated to an int against the dialog's default maximum of 100, so 42.9
			// shows as 42.
			progressDialog.setProgress((int)progress);
			break;
		}
	}
}

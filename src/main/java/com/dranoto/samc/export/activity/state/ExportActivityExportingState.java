/*
 * Starts a video export when the export screen switches out of this state. It formats the current
 * time with the DEFAULT_OUTPUT_FILE_NAME pattern to get a file name. It picks the output location
 * by SDK level and passes the path, a descriptor and a progress listener to the engine. Only then
 * does it run the parent switchFrom.
 */
package com.dranoto.samc.export.activity.state;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import com.dranoto.samc.SamcApplication;
import com.dranoto.samc.SamcConstants;
import com.dranoto.samc.export.action.OnProgressUpdateExportAction;
import com.dranoto.samc.util.ContextUtil;
import com.dranoto.samc.util.StorageManagerUtil;
import com.dranoto.samc.view.listener.ActionBasedOnProgressUpdateListener;

import java.io.File;
import java.io.FileNotFoundException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ExportActivityExportingState extends ExportActivityState implements SamcConstants {
	private static final String TAG = ExportActivityExportingState.class.getName();
	
	
	@Override
	public void switchFrom(final Context context,final Object source) {
		// The export is started before the parent transition runs.
		export(context);
		super.switchFrom(context, source);
	}
	
	private void export(final Context context){
		final SamcApplication app = (SamcApplication) context.getApplicationContext();
		String filename = (new SimpleDateFormat(DEFAULT_OUTPUT_FILE_NAME))
				.format(new Date(System.currentTimeMillis()));
		Log.i(TAG, "::export: filename: " + filename);
		// Zero is passed to the engine when no descriptor was opened. That happens on Q itself,
		// below Q, and when opening fails.
		int fileDescriptor = 0;
		String outputPath = "";
		// On Q and later the file is registered in MediaStore, and the path is read back from the
		// returned uri instead of the one built here.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			outputPath = StorageManagerUtil.getOutputFolderPath(context) +
					File.separator + filename;
			File videoFile = new File(outputPath);
			Uri uri = StorageManagerUtil.addVideoIntoMediaStore(ContextUtil.toActivity(context),
					StorageManagerUtil.getOutputFolderName(context), videoFile);
			outputPath = StorageManagerUtil.getVideoPathFromURI(context, uri);
			Log.i(TAG, "::export: outputPath: " + outputPath);
			// Only above Q is a read-write descriptor opened. detachFd hands ownership of the raw
			// descriptor to the caller, so the ParcelFileDescriptor no longer closes it.
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
				try {
					ParcelFileDescriptor fileDescriptorgraphics = context.
							getContentResolver().openFileDescriptor(uri, "rw");
					Log.i(TAG, "::outputPath fileDescriptor:"+fileDescriptorgraphics);
					if (fileDescriptorgraphics != null) {
						fileDescriptor = fileDescriptorgraphics.detachFd();
						Log.i(TAG, "::outputPath nativefileDescriptor:"+fileDescriptor);
					}
				} catch (FileNotFoundException e) {
					Log.e(TAG, "::getOutputVideoFile openFileDescriptor error");
				}
			}
			Log.i(TAG, "::export: outputPath: " + outputPath);
			app.getSamcEngine().export(context, outputPath, fileDescriptor,
					new ActionBasedOnProgressUpdateListener(context, outputPath, new OnProgressUpdateExportAction()));
		}else {
			// Below Q a plain file is written in the output folder. mkdirs creates any missing
			// parent folders and its result is not checked.
			File outputVideo = new File(StorageManagerUtil.getOutputFolder(context), filename);
			outputVideo.getParentFile().mkdirs();
			outputPath = outputVideo.getAbsolutePath();
			app.getSamcEngine().export(context, outputPath, 0,
					new ActionBasedOnProgressUpdateListener(context, outputPath, new OnProgressUpdateExportAction()));
		}
	}
}

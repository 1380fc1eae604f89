/*
 * Opens GalleryActivity for a result to pick video.
 */
package com.dranoto.samc.editor.action;

import android.app.Activity;
import com.dranoto.samc.ActivityStateConstant;
import android.content.Context;
import android.content.Intent;

import com.dranoto.samc.SamcConstants;
import com.dranoto.samc.action.ViewAction;
import com.dranoto.samc.gallery.GalleryActivity;

public class OnClickAddVideoAction extends ViewAction implements SamcConstants{

	private static final String TAG = OnClickAddVideoAction.class.getName();
	@Override
	public void execute(Context context) { 
		// The context must be an Activity, otherwise this cast throws ClassCastException.
		Activity activity = (Activity)context;
        
		
        Intent selectVideoIntent = new Intent();
        selectVideoIntent.setClass(activity, GalleryActivity.class);
        // Request code REQUEST_CODE_PICK_FROM_ALBUM_NEW identifies the gallery result in the calling activity's
        // onActivityResult.
        activity.startActivityForResult(selectVideoIntent, ActivityStateConstant.REQUEST_CODE_PICK_FROM_ALBUM_NEW);

		
	}

}

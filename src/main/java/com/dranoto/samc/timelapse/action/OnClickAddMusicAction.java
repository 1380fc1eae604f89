/*
 * Opens MusicActivity for a result when the add-music control is clicked.
 */
package com.dranoto.samc.timelapse.action;

import android.app.Activity;
import com.dranoto.samc.ActivityStateConstant;
import android.content.Context;
import android.content.Intent;

import com.dranoto.samc.SamcConstants;
import com.dranoto.samc.action.ViewAction;
import com.dranoto.samc.music.activity.MusicActivity;
import com.dranoto.samc.util.ContextUtil;

/**
 * Opens the music picker; the chosen track comes back through onActivityResult with request code
 * REQUEST_CODE_PICK_FROM_MUSIC.
 */
public class OnClickAddMusicAction extends ViewAction implements SamcConstants{

	private static String TAG = OnClickAddMusicAction.class.getCanonicalName();
	
	@Override
	public void execute(Context context) {
		// The context must resolve to an Activity, because startActivityForResult is an Activity
		// method and the result must return to that same activity.
		Activity activity = ContextUtil.toActivity(context);
		
		Intent intent = new Intent(context, MusicActivity.class);		
		activity.startActivityForResult(intent, ActivityStateConstant.REQUEST_CODE_PICK_FROM_MUSIC);
	}

}

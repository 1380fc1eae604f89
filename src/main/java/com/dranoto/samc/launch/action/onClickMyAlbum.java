/*
 * Opens the album screen from the launch activity with a plain startActivity, so, unlike the
 * request-coded launches, no result comes back to the launch activity.
 */
package com.dranoto.samc.launch.action;

import android.content.Context;
import android.content.Intent;

import com.dranoto.samc.action.ViewAction;
import com.dranoto.samc.launch.activity.LaunchActivity;
import com.dranoto.samc.myalbum.activity.AlbumActivity;
import com.dranoto.samc.util.ContextUtil;

public class onClickMyAlbum extends ViewAction {
    @Override
    public void execute(Context context) {
        LaunchActivity launchActivity = ContextUtil.toLaunchActivity(context);
        Intent intent = new Intent(context, AlbumActivity.class);
        launchActivity.startActivity(intent);
    }
}

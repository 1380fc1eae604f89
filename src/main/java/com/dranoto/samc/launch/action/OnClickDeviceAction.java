/*
 * Opens the screen for the device at the clicked list position: the position is stored as the
 * current device on the shared connection, then the activity class the connection reports is
 * launched for a result.
 */
package com.dranoto.samc.launch.action;

import android.app.Activity;
import com.dranoto.samc.ActivityStateConstant;
import android.content.Context;
import android.content.Intent;

import com.dranoto.samc.SamcApplication;
import com.dranoto.samc.SamcConstants;
import com.dranoto.samc.action.AdapterViewItemAction;
import com.dranoto.samc.util.ContextUtil;

public class OnClickDeviceAction extends AdapterViewItemAction implements SamcConstants{


    @Override
    public void execute(Context context) {
        SamcApplication samcApplication = ContextUtil.toSamcApplication(context);
        // Set first, because the activity class launched below is read from the same connection
        // afterwards.
        samcApplication.getDeviceConnect().setCurrentDevice(getPosition());
        Activity commingActivity = ContextUtil.toActivity(context);
        // Result code REQUEST_CODE_IMPORT_VIEW identifies this launch in the calling activity's result handling.
        commingActivity.startActivityForResult(new Intent(context, samcApplication.getDeviceConnect().getCurrentDeviceClass()), ActivityStateConstant.REQUEST_CODE_IMPORT_VIEW);
    }
    
}

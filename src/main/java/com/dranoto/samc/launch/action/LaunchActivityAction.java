/*
 * Click action that starts a fixed activity class for a result, using the request code given at
 * construction so the launching activity can tell the reply apart.
 */
package com.dranoto.samc.launch.action;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.dranoto.samc.action.ViewAction;
import com.dranoto.samc.util.ContextUtil;

public class LaunchActivityAction extends ViewAction{
    

    private Class<? extends Activity> activityClass;
    private int requestCode;
    
    public LaunchActivityAction(Class<? extends Activity> activityClass, int requestCode) {
        super();
        this.activityClass = activityClass;
        this.requestCode = requestCode;
    }

    @Override
    public void execute(Context context) {
        // startActivityForResult is an Activity method, so the context has to resolve to an
        // Activity.
        Activity commingActivity = ContextUtil.toActivity(context);
        commingActivity.startActivityForResult(new Intent(context, activityClass), requestCode);
    }

}

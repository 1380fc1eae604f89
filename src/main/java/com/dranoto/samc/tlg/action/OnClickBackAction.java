/*
 * Closes the timelapse gallery screen when back is clicked, reporting a cancelled result to
 * whichever activity started it.
 */
package com.dranoto.samc.tlg.action;

import android.app.Activity;
import android.content.Context;

import com.dranoto.samc.action.ViewAction;
import com.dranoto.samc.tlg.activity.TimelapseGalleryActivity;
import com.dranoto.samc.util.ContextUtil;

public class OnClickBackAction extends ViewAction
{
    public OnClickBackAction()
    {
        super();
    }

    @Override
    public void execute(Context context)
    {
        TimelapseGalleryActivity activity = ContextUtil.toTimelapseGalleryActivity(context);
        // The result must be set before finish() so the caller receives the cancellation.
        activity.setResult(Activity.RESULT_CANCELED);
        activity.finish();
    }
}

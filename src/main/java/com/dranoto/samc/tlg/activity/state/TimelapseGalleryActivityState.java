/*
 * Hooks the timelapse gallery screen into the shared activity lifecycle. onCreate runs the base
 * setup first, then casts the activity to TimelapseGalleryActivity and attaches a back-button
 * listener. Every state object and screen shares one static listener that wraps an
 * OnClickBackAction. Saving state only defers to the base class.
 */
package com.dranoto.samc.tlg.activity.state;

import android.os.Bundle;
import android.widget.ImageButton;

import com.dranoto.samc.activity.SamcActivity;
import com.dranoto.samc.activity.state.SamcActivityState;
import com.dranoto.samc.tlg.action.OnClickBackAction;
import com.dranoto.samc.tlg.activity.TimelapseGalleryActivity;
import com.dranoto.samc.view.listener.ActionBasedOnClickListener;

public class TimelapseGalleryActivityState extends SamcActivityState {

    private static final String TAG = TimelapseGalleryActivityState.class.getName();

    /**
     * Static, so one instance exists for the class; it is built without any activity reference.
     */
    private static final ActionBasedOnClickListener ON_CLICK_BUTTON_BACK =
            new ActionBasedOnClickListener(new OnClickBackAction());

    @Override
    public void onCreate(SamcActivity samcActivity, Bundle state) {
        super.onCreate(samcActivity, state);

        // The cast throws ClassCastException if this state is attached to any other SamcActivity
        // subtype.
        initState((TimelapseGalleryActivity) samcActivity);
    }

    @Override
    public void onSaveInstanceState(SamcActivity samcActivity, Bundle outState) {
        super.onSaveInstanceState(samcActivity, outState);


    }

    private void initState(TimelapseGalleryActivity timelapseGalleryActivity) {
        ImageButton imageButtonBack = timelapseGalleryActivity.getBackButton();

        // A layout without a back button is tolerated, and the button is then just left without a
        // listener.
        if(imageButtonBack != null) {
            imageButtonBack.setOnClickListener(ON_CLICK_BUTTON_BACK);
        }
    }
}

/*
 * Default no-op handler for one activity state: SamcActivity forwards lifecycle and navigation
 * callbacks here, and subclasses override only those they need. stateEnum links the handler to the
 * enum constant that SamcActivity saves and switches on.
 */
package com.dranoto.samc.activity.state;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.SurfaceHolder;

import com.dranoto.samc.SamcConstants;
import com.dranoto.samc.activity.SamcActivity;

public class SamcActivityState implements SamcConstants {

    private Object stateEnum;

    public void setStateEnum(Object stateEnum) {
        this.stateEnum = stateEnum;
    }

    public Object getStateEnum() {
        return stateEnum;
    }

    public void onCreate(SamcActivity activity, Bundle savedInstanceState) {

    }

    public void onRestoreInstanceState(SamcActivity activity, Bundle savedInstanceState) {

    }

    public void onSaveInstanceState(SamcActivity activity, Bundle outState) {

    }

    public void onResume(SamcActivity activity) {

    }

    public void onPause(SamcActivity activity) {

    }

    public void surfaceCreated(SamcActivity activity, SurfaceHolder holder) {

    }

    /**
     * Returning false lets SamcActivity run the default back handling; a state returns true when
     * it consumes the press.
     */
    public boolean onBackPressed(SamcActivity activity) {

        return false;
    }

    public boolean onActivityResult(SamcActivity activity, int requestCode, int resultCode, Intent data) {

        return false;
    }

    /**
     * Called on the incoming state after it became current, with the enum of the state it
     * replaced.
     */
    public void switchFrom(Context serviceContext, Object prevStateEnum) {

    }

    /**
     * Called on the outgoing state before the activity records nextStateEnum as current.
     */
    public void switchTo(Context serviceContext, Object nextStateEnum) {

    }

}

/*
 * Base activity that forwards its lifecycle, back-press and activity-result callbacks to a current
 * state object supplied by the subclass, so each screen mode handles them itself. switchState
 * moves between states: the old state gets switchTo, the subclass records the new state, then the
 * new state's handler is found by reflection and gets switchFrom with the old enum. The current
 * state's enum name is saved in the instance bundle and turned back into a constant by
 * onCreatePost, which a subclass calls from onCreate with its state enum class. It also caches the
 * back button lookup and one reusable toast.
 */
package com.dranoto.samc.activity;

import com.dranoto.samc.KeyConstants;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.dranoto.samc.R;
import com.dranoto.samc.SamcApplication;
import com.dranoto.samc.SamcConstants;
import com.dranoto.samc.activity.state.SamcActivityState;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;

abstract public class SamcActivity extends AppCompatActivity implements SamcConstants {

    private static final String TAG = SamcActivity.class.getName();

    private Toast mMakeToast;

    abstract public SamcActivityState getCurrentState();

    abstract public void setCurrentState(Object currentState);

    /**
     * context is cast to SamcActivity, so it must be one; the old state object is captured before
     * setCurrentState replaces it, so switchTo runs on the outgoing state and its enum can still
     * be passed on afterwards.
     */
    public void switchState(Context context, Object nextState) {

        SamcActivity activity = (SamcActivity) context;
        SamcActivityState state = activity.getCurrentState();

        state.switchTo(context, nextState);

        activity.setCurrentState(nextState);

        // The class of nextState must expose a public getInstance method for this lookup to yield
        // a handler.
        getSamcActivityState(nextState).switchFrom(context, state.getStateEnum());
    }

    /**
     * Invokes getInstance on nextState's class with nextState as receiver, which Java ignores when
     * the method is static; any reflection failure is printed and the result stays null.
     */
    private SamcActivityState getSamcActivityState(Object nextState) {
        SamcActivityState result = null;

        Class clz = nextState.getClass();
        try {
            Method getInstanceMethod = clz.getMethod("getInstance");
            result = (SamcActivityState) getInstanceMethod.invoke(nextState);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {

        // The state saves its own data first, then its enum name is stored so onCreatePost can
        // rebuild the same state with Enum.valueOf.
        getCurrentState().onSaveInstanceState(this, outState);
        outState.putString(KeyConstants.KEY_ACTIVITY_CURRENT_STATE, getCurrentState().getStateEnum().toString());
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Runs after the superclass restores view state; if onCreatePost ran in onCreate, the
        // current state has already been set from this same bundle.
        getCurrentState().onRestoreInstanceState(this, savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();

        getCurrentState().onResume(this);

        // Logs the package name and version for diagnostics; a missing package is ignored.
        try {
            String packageName = getPackageName();
            PackageManager manager = getPackageManager();
            PackageInfo packageInfo = manager.getPackageInfo(packageName, 0);
            if (packageInfo != null) {
                Log.i(TAG, String.format("::onResume: packageName=%s,versionCode=%d,versionName=%s", packageName, packageInfo.versionCode, packageInfo.versionName));
            }
        } catch (PackageManager.NameNotFoundException ignore) {

        }

        ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        // Both memory classes are reported by ActivityManager in megabytes.
        Log.i(TAG, String.format("::onResume: LargeMemory=%d,MemoryClass=%d", activityManager.getLargeMemoryClass(), activityManager.getMemoryClass()));
    }

    @Override
    protected void onPause() {

        // The state pauses before the superclass's onPause runs, mirroring onResume where it runs
        // after.
        getCurrentState().onPause(this);

        super.onPause();
    }

    @Override
    public void onBackPressed() {

        // A state returning true consumes the back press; false falls through to the default
        // behaviour, which finishes the activity.
        if (!getCurrentState().onBackPressed(this)) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Same contract as back presses: true means the state handled the result.
        if (!getCurrentState().onActivityResult(this, requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    private WeakReference<ImageButton> buttonBack;

    public ImageButton getBackButton() {

        // Looks R.id.btn_back up again when nothing is cached or the weak reference was cleared;
        // returns null if the current layout has no such view.
        if (buttonBack == null || buttonBack.get() == null) {
            buttonBack = new WeakReference<>((ImageButton) findViewById(R.id.btn_back));
        }
        return buttonBack.get();
    }

    /**
     * stateClass must be the enum type whose constant names were saved, since a name not in it
     * makes Enum.valueOf throw IllegalArgumentException; with no bundle or no stored name, the
     * subclass's default state stays current.
     */
    protected void onCreatePost(Bundle savedInstanceState, Class stateClass) {

        if (savedInstanceState != null) {

            String currentStateName = savedInstanceState.getString(KeyConstants.KEY_ACTIVITY_CURRENT_STATE);
            if (currentStateName != null) {
                setCurrentState(Enum.valueOf(stateClass, currentStateName));
            }
        }

        // onCreate goes to whichever state is current after any restore.
        getCurrentState().onCreate(this, savedInstanceState);
    }

    public SamcApplication getSamcApplication() {
        SamcApplication result = (SamcApplication) getApplication();
        return result;
    }

    public void showToast(String message) {
        try {
            // One Toast is created lazily and reused, so a new message replaces the text on screen
            // instead of queueing another toast.
            if (mMakeToast == null) {
                mMakeToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            mMakeToast.setText(message);
            mMakeToast.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}

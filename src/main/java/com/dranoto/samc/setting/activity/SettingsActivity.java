package com.dranoto.samc.setting.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;

import com.dranoto.samc.R;
import com.dranoto.samc.activity.SamcActivity;
import com.dranoto.samc.activity.state.SamcActivityState;
import com.dranoto.samc.help.activity.HelpActivity;
import com.dranoto.samc.launch.action.LaunchActivityAction;
import com.dranoto.samc.setting.action.OnClickNotificationSwitch;
import com.dranoto.samc.view.listener.ActionBasedOnCheckedChangeListener;
import com.dranoto.samc.view.listener.ActionBasedOnClickListener;

import java.lang.ref.WeakReference;

/**
 * Settings screen: the information panel switch (preference int settings_notification, 1 by
 * default) and the entry to the help screen.
 */
public class SettingsActivity extends SamcActivity {

    private static final String TAG = SettingsActivity.class.getName();

    /**
     * Must stay the same string as the key in OnClickNotificationSwitch.
     */
    private static final String SETTINGS_NOTIFICATION = "settings_notification";

    /**
     * States of this screen; it has one, which adds nothing to the base state.
     */
    public enum SettingsState {
        DEFAULT(new SamcActivityState()),
        ;

        private SamcActivityState instance;

        private SettingsState(SamcActivityState instance) {
            this.instance = instance;
            // Each constant registers itself with its state object, so the state can report which
            // constant it belongs to.
            instance.setStateEnum(this);
        }

        public SamcActivityState getInstance() {
            return instance;
        }
    }

    /**
     * Listeners are static and shared by every instance, so their actions take the activity from
     * the view's context.
     */
    private static final ActionBasedOnCheckedChangeListener ON_CLICK_NOTIFICATION_SWITCH = new ActionBasedOnCheckedChangeListener(
            new OnClickNotificationSwitch());
    private static final ActionBasedOnClickListener ON_CLICK_HELP = new ActionBasedOnClickListener(
            new LaunchActivityAction(HelpActivity.class, REQUEST_CODE_HELP));

    private SettingsState currentState = SettingsState.DEFAULT;

    private WeakReference<CheckBox> switchNotification;
    private WeakReference<View> buttonHelp;

    @Override
    public SamcActivityState getCurrentState() {
        return currentState.getInstance();
    }

    @Override
    public void setCurrentState(Object currentState) {
        // Any type other than SettingsState throws ClassCastException.
        this.currentState = (SettingsState) currentState;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        // Runs after setContentView, so the views it may look up already exist.
        onCreatePost(savedInstanceState, SettingsState.class);

        // The layout may have no back button, so it is checked first.
        if (getBackButton() != null) {
            getBackButton().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    finish();
                }
            });
        }

        // The switch shows the stored value before its listener is attached, so showing it does
        // not write the preference.
        int isNotification = getSamcApplication().getPreferences().getInt(SETTINGS_NOTIFICATION, 1);
        // Unlike the back button, the switch and help views are not null-checked; the layout must
        // contain both.
        getSwitchNotification().setChecked(isNotification == 1);
        getSwitchNotification().setOnCheckedChangeListener(ON_CLICK_NOTIFICATION_SWITCH);

        getButtonHelp().setOnClickListener(ON_CLICK_HELP);
    }

    public CheckBox getSwitchNotification() {
        if (switchNotification == null || switchNotification.get() == null) {
            // A failed lookup is not kept; the next call tries findViewById again.
            switchNotification = new WeakReference<>((CheckBox) findViewById(R.id.chk_settings_notification));
        }
        return switchNotification.get();
    }

    public View getButtonHelp() {
        if (buttonHelp == null || buttonHelp.get() == null) {
            buttonHelp = new WeakReference<>(findViewById(R.id.frm_settings_help));
        }
        return buttonHelp.get();
    }
}

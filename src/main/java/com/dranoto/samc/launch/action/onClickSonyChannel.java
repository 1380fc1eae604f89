/*
 * A view action that converts its context to an activity and hands it, with the ActionCamChannel
 * address, to UrlUtils.
 */
package com.dranoto.samc.launch.action;

import android.app.Activity;
import android.content.Context;

import com.dranoto.samc.action.ViewAction;
import com.dranoto.samc.setting.activity.SettingsConstants;
import com.dranoto.samc.setting.activity.UrlUtils;
import com.dranoto.samc.util.ContextUtil;

/**
 * Opens the channel page in a browser, using the current activity.
 */
public class onClickSonyChannel extends ViewAction {

    @Override
    public void execute(Context context) {

        // goToUrl takes an activity, so the context passed to execute is converted first.
        Activity activity = ContextUtil.toActivity(context);
        UrlUtils.goToUrl(activity, SettingsConstants.ActionCamChannel.getUrl());

    }

}

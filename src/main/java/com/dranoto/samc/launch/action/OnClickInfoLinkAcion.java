/*
 * Click action whose execute does nothing, so a click has no effect.
 */
package com.dranoto.samc.launch.action;

import android.content.Context;

import com.dranoto.samc.action.ViewAction;

public class OnClickInfoLinkAcion extends ViewAction{
    
    

    @Override
    public void execute(Context context) {
    }

}

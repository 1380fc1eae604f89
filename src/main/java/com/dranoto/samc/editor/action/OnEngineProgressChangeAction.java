/*
 * Implements Action directly and does nothing when executed, so any engine progress change routed
 * here is ignored.
 */
package com.dranoto.samc.editor.action;

import android.content.Context;

import com.dranoto.samc.action.Action;

public class OnEngineProgressChangeAction implements Action {
    @Override
    public void execute(Context context) {
        // intentionally a no-op
    }
}

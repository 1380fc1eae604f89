/*
 * Defines a drag-handling command whose execute returns a boolean; INVOKER.push runs a DragAction
 * on the caller's thread and hands back that result.
 */
package com.dranoto.samc.action;

import android.content.Context;

import com.dranoto.samc.ActivityStateConstant;

public interface ActionDragEvent extends ActivityStateConstant {

    class Invoker {

        public boolean push(Context context, DragAction event) {
            return event.execute(context);
        }
    }

    Invoker INVOKER = new Invoker();

    boolean execute(Context context);
}

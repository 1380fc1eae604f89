/*
 * Defines a command that runs against a Context; the shared INVOKER just calls execute on the
 * pushed Action, synchronously on the caller's thread.
 */
package com.dranoto.samc.action;

import android.content.Context;

import com.dranoto.samc.ActivityStateConstant;

public interface Action extends ActivityStateConstant {

    class Invoker {

        public void push(Context context, Action event) {
            event.execute(context);
        }
    }

    Invoker INVOKER = new Invoker();

    void execute(Context context);
}

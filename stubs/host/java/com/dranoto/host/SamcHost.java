/*
 * Host launcher: starts the app under Robolectric, its host here, as Android would (see Host), prints the texts
 * and controls that the first screen shows and writes a PNG of it to target/start/screen.png.
 * Run (README): mvn -B -q test -Dtest=SamcHost -Dsurefire.failIfNoSpecifiedTests=false
 */
package com.dranoto.host;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SamcHost {

    @Test
    public void start() throws Exception {
        Activity activity = Host.start().get();
        System.out.println("== " + activity.getClass().getName() + " ==");
        System.out.print(Host.describe(activity));
        File png = Host.screenshot(activity, new File("target/start/screen.png"));
        System.out.println("screen: " + png.getAbsolutePath());
    }
}

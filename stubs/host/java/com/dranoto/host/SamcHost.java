/*
 * Host launcher: starts the app under Robolectric, its host here, as Android would (see Host), prints the texts
 * and controls that the first screen shows and writes a PNG of it to target/start/screen.png. The stand-in camera
 * runs meanwhile on 127.0.0.1, serving the folder named by -Dcamera.folder (by default target/start/camera, given
 * a clip and three stills when empty).
 * Run (README): mvn -B -q test -Dtest=SamcHost -Dsurefire.failIfNoSpecifiedTests=false
 */
package com.dranoto.host;

import android.app.Activity;

import com.dranoto.host.camera.CameraServer;
import com.dranoto.host.media.TestMedia;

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
        File folder = new File(System.getProperty("camera.folder", "target/start/camera"));
        if (!folder.isDirectory() || folder.list().length == 0) {
            folder.mkdirs();
            TestMedia.writeMp4(new File(folder, "C0001.MP4"), 320, 240, 30, 30);
            for (int i = 1; i <= 3; i++) {
                TestMedia.writeJpeg(new File(folder, "DSC0000" + i + ".JPG"), 320, 240, 0x336699 * i);
            }
        }
        CameraServer camera = CameraServer.start(folder, true);
        CameraServer.install(camera);
        Activity activity = Host.start().get();
        System.out.println("== " + activity.getClass().getName() + " ==");
        System.out.print(Host.describe(activity));
        File png = Host.screenshot(activity, new File("target/start/screen.png"));
        System.out.println("screen: " + png.getAbsolutePath());
        camera.stop();
    }
}

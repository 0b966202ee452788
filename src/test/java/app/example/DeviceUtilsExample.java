/*
 * Exercises DeviceUtils end to end under Robolectric: prints the collected device JSON and the
 * preferred cache directory, then copies 4096 zero bytes in 1024-byte steps through a LoadTask
 * whose listener prints each step.
 */
package app.example;

import android.app.Activity;

import app.lib.loader.core.LoadTask;
import app.util.DeviceUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The library's example: Robolectric plays the Android host and a plain Activity is the caller.
 * Run it with: mvn -q test -Dtest=DeviceUtilsExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceUtilsExample {

    @Test
    public void run() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        System.out.println("device: " + DeviceUtils.collectDeviceInfo(activity).toString(2));
        System.out.println("cache: " + DeviceUtils.getCacheDirectory(activity, true));

        // The activity is the weak target, so the task stays fresh while the test holds it; with a
        // null handler, runTask falls to Runnable::run, which runs work on this thread.
        LoadTask task = new LoadTask(activity, false,
                (current, total) -> System.out.println("copied " + current + " of " + total), null, Runnable::run);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        boolean complete = DeviceUtils.copyStream(new ByteArrayInputStream(new byte[4096]), out, task, 1024);
        System.out.println("copy complete: " + complete + ", " + out.size() + " bytes");
    }
}

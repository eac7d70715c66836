/*
 * FIHCDA is the firmware folder that the CDAUtil stub and ShadowFirmwareResources read. write goes
 * through the stub, which creates missing parent folders. removeFiles clears the three roots the
 * tests use, then their parent folders when empty.
 */
package com.melrolia.CDA;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.res.CDAUtil;
import android.os.Looper;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** Runs the app's background work in place, and writes the phone's files that a test needs, removing them after. */
@RunWith(RobolectricTestRunner.class)
public abstract class PhoneTestCase {
    static final String FIHCDA = "/hidden/data/CDA/FIHCDA/";
    private static final CDAUtil FILES = new CDAUtil();
    final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void runBackgroundWorkInPlace() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void removeFiles() {
        for (String dir : new String[] {"/hidden/data/CDA", "/sdcard/CDA", "/data/data/com.melrolia.CDA"}) {
            if (new File(dir).exists()) FILES.deleteDir(dir);
        }
        // Children are listed before parents, so each removal can find its folder already empty.
        for (String dir : new String[] {"/hidden/data", "/hidden", "/sdcard", "/data/data", "/data"}) {
            new File(dir).delete(); // only when empty
        }
    }

    static void write(String path, String text) {
        FILES.writeFile(path, text);
    }

    Intent nextStartedActivity() {
        // Idles first, so an activity started from work posted to the main looper is recorded
        // before it is taken.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app).getNextStartedActivity();
    }
}

package com.melrolia.CDA;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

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
    final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void runBackgroundWorkInPlace() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void removeFiles() throws IOException {
        for (String dir : new String[] {"/hidden/data/CDA", "/sdcard/CDA", "/data/data/com.melrolia.CDA"}) {
            if (!new File(dir).exists()) continue;
            try (Stream<Path> all = Files.walk(Path.of(dir))) {
                all.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
            }
        }
        for (String dir : new String[] {"/hidden/data", "/hidden", "/sdcard", "/data/data", "/data"}) {
            new File(dir).delete(); // only when empty
        }
    }

    static void write(String path, String text) throws IOException {
        Files.createDirectories(Path.of(path).getParent());
        Files.write(Path.of(path), text.getBytes(StandardCharsets.UTF_8));
    }

    Intent nextStartedActivity() {
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app).getNextStartedActivity();
    }
}

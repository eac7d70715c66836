/*
 * Sends each broadcast through send, then builds every activity the app asks for in
 * startActivities and prints its views with print. It then applies an optional tap to the list on
 * the newest screen and finally prints the app's own broadcasts. top is the state shared between
 * these steps: the newest activity controller, reused by the tap and by single-top deliveries.
 */
package com.melrolia.CDA;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.Process;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowProcess;

/**
 * Plays the phone's part, as the README's start command: -Dcode=232 (secret codes, comma-separated, dialed in turn)
 * or -Daction=com.melrolia.CDASYSTEM.startInit sends the broadcast, -Dtap=N taps row N of the list (0 is its header).
 * Prints what the screens show and the broadcasts that the app sent. Not run by plain `mvn test`.
 */
@RunWith(RobolectricTestRunner.class)
public class Phone {
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<? extends Activity> top;

    @Test
    public void run() throws Exception {
        // Background tasks run at once, so each printed screen already holds the results of its
        // reading.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        String action = System.getProperty("action", "");
        String codes = System.getProperty("code", "");
        // Splitting an empty property gives one empty entry, so the loop still runs once when only
        // an action is set. The check below skips that entry when neither property is set, and a
        // set action stops the loop after its one broadcast.
        for (String code : codes.split(",")) {
            if (action.isEmpty() && code.isEmpty()) continue;
            Intent broadcast = action.isEmpty()
                    ? new Intent("android.provider.Telephony.SECRET_CODE", Uri.parse("android_secret_code://" + code))
                    : new Intent(action);
            System.out.println("> broadcast " + broadcast.getAction() + " " + code);
            if (!send(broadcast)) System.out.println("  no receiver in the manifest takes it");
            startActivities();
            if (!action.isEmpty()) break;
        }
        String tap = System.getProperty("tap", "");
        // The tap goes to the list of the newest screen and is ignored when no screen was started.
        if (!tap.isEmpty() && top != null) {
            System.out.println("> tap row " + tap);
            ListView list = top.get().findViewById(R.id.list);
            shadowOf(list).performItemClick(Integer.parseInt(tap));
            startActivities();
        }
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            // The copies made by send name a receiver class and are left out, so only the app's
            // own implicit broadcasts are printed.
            if (sent.getComponent() == null) {
                System.out.println("app broadcast: " + sent.getAction() + " " + sent.getExtras());
            }
        }
    }

    /**
     * Sends the broadcast to each receiver that the manifest's filters resolve for it, as the phone does,
     * and runs the main looper for 500 ms. False when no receiver takes it.
     */
    static boolean send(Intent broadcast) {
        Application app = RuntimeEnvironment.getApplication();
        List<ResolveInfo> receivers = app.getPackageManager().queryBroadcastReceivers(broadcast, 0);
        for (ResolveInfo receiver : receivers) {
            // Each copy names one resolved receiver class, so the broadcast reaches just the
            // receivers whose manifest filters match it.
            app.sendBroadcast(new Intent(broadcast).setClassName(app, receiver.activityInfo.name));
        }
        // Runs posted work, including posts delayed up to 500 ms, so what the receivers post has
        // run before the caller looks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        return !receivers.isEmpty();
    }

    /** Starts each activity that the app asked for, waits for its background work, and prints its screen. */
    private void startActivities() throws Exception {
        Intent next;
        // Loops until the queue is empty, so an activity started by another started activity is
        // handled too.
        while ((next = shadowOf(app).getNextStartedActivity()) != null) {
            Class<? extends Activity> activity = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            // A single-top intent for the class already on top goes to that instance through
            // newIntent instead of building a second screen.
            if (top != null && top.get().getClass() == activity && (next.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0) {
                top.newIntent(next);
            } else {
                top = Robolectric.buildActivity(activity, next).setup();
            }
            shadowOf(Looper.getMainLooper()).idle();
            System.out.println("--- " + activity.getSimpleName() + " (" + next.getAction() + ")"
                    + (top.get().isFinishing() ? ", finished" : ""));
            print(top.get().getWindow().getDecorView());
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing()) print(dialog.getWindow().getDecorView());
            // The kill flag is cleared so a later screen in the same run does not report it again.
            if (ShadowProcess.wasKilled(Process.myPid())) {
                System.out.println("(the app ended its process)");
                ShadowProcess.clearKilledProcesses();
            }
        }
    }

    private static void print(View view) {
        if (view instanceof TextView) {
            // Empty text views are skipped; list views print each adapter row with its index, the
            // number the tap property takes.
            if (((TextView) view).length() > 0) System.out.println(((TextView) view).getText());
        } else if (view instanceof AdapterView) {
            Adapter adapter = ((AdapterView<?>) view).getAdapter();
            for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
                System.out.println("[" + i + "] " + ((TextView) adapter.getView(i, null, (ViewGroup) view)).getText());
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}

/*
 * Launches the CDA activity with each of its actions and checks the text, list, dialog, files and
 * broadcasts it produces from the firmware files written through PhoneTestCase. validPhone marks
 * the phone as CDA-capable before each test. ShowInfo tests either let background reading run in
 * place, or queue it with showInfoWithReadingQueued and release it with run, so the screen can be
 * seen both before and after reading.
 */
package com.melrolia.CDA;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowProcess;

public class CDATest extends PhoneTestCase {

    @Before
    public void validPhone() throws Exception {
        // The trailing newline is harmless: the firmware shadow trims file text, so the value read
        // is "true".
        write(FIHCDA + "isCDAValid", "true\n");
        write(FIHCDA + "isCDAUpdate", "false");
    }

    private static CDA launch(String action) {
        return Robolectric.buildActivity(CDA.class, new Intent(action)).setup().get();
    }

    private static String text(CDA cda) {
        return ((TextView) cda.findViewById(R.id.content)).getText().toString();
    }

    /** ShowInfo with the background reading queued until the test runs it. */
    private CDA showInfoWithReadingQueued(List<Runnable> queue) {
        // Replaces the in-place executor set by PhoneTestCase, so each background task waits in
        // the list until run is called.
        ShadowPausedAsyncTask.overrideExecutor(queue::add);
        return launch("com.melrolia.CDA.ShowInfo");
    }

    private static void run(List<Runnable> queue) {
        // Runs the held tasks and clears them so a later call cannot run them twice. It then idles
        // the main looper so results posted back from the tasks reach the activity.
        queue.forEach(Runnable::run);
        queue.clear();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void withoutValidCDAEveryActionSaysNoSupport() throws Exception {
        // A false value and, two lines on, a missing file (the firmware lookup then throws
        // NotFoundException) must both give the same refusal.
        write(FIHCDA + "isCDAValid", "false");
        assertEquals("This phone doesn't support CDA", text(launch("com.melrolia.CDA.ShowInfo")));
        new File(FIHCDA + "isCDAValid").delete();
        assertEquals("This phone doesn't support CDA", text(launch("com.melrolia.CDA.Compare")));
    }

    @Test
    public void showInfoListsCommandsAndATapShowsTheCommandOnceRead() throws Exception {
        write(FIHCDA + "getA", "<a>1</a>");
        write(FIHCDA + "getB", "<b>2</b>");
        List<Runnable> queue = new ArrayList<>();
        ListView list = showInfoWithReadingQueued(queue).findViewById(R.id.list);
        ListAdapter rows = list.getAdapter();
        // Row 0 is a header with the update flag, then one row per firmware get file in sorted
        // order, then the two fixed rows.
        String[] shown = {"IsCDAUpdate : false", "@FIHCDA@getA", "@FIHCDA@getB", "System Property", "Get value by ID"};
        assertEquals(shown.length, rows.getCount());
        for (int i = 0; i < shown.length; i++) {
            assertEquals(shown[i], ((TextView) rows.getView(i, null, list)).getText().toString());
        }

        // Tapping row 1 while reading is still queued opens CommandContent with only the command
        // name, so it shows the wait message. Once reading runs, CDA starts another intent
        // carrying the formatted text, handed here to the same screen through newIntent; for
        // example, <a>1</a> becomes a : 1.
        shadowOf(list).performItemClick(1);
        Intent tap = nextStartedActivity();
        assertEquals("@FIHCDA@getA", tap.getStringExtra("command"));
        ActivityController<CommandContent> screen = Robolectric.buildActivity(CommandContent.class, tap).setup();
        TextView content = screen.get().findViewById(R.id.content);
        assertEquals("Process CDA command \"@FIHCDA@getA\" data. Please wait.", content.getText().toString());

        run(queue);
        screen.newIntent(nextStartedActivity());
        assertEquals("@FIHCDA@getA\n\na : 1\n\n\n", content.getText().toString());
    }

    @Test
    public void commandsWithoutDataUnsupportedOrUnparsableSayWhy() throws Exception {
        write(FIHCDA + "getA", "");
        write(FIHCDA + "getB", "<b>");
        write(FIHCDA + "getC", "<c/>");
        List<Runnable> queue = new ArrayList<>();
        CDA cda = showInfoWithReadingQueued(queue);
        // getC is deleted after the list is built but before the queued reading runs. It is still
        // listed, yet its read fails, which gives the unsupported-command text.
        new File(FIHCDA + "getC").delete();
        run(queue);
        // mCDACmdContent[i] belongs to list row i + 1, since row 0 is the header.
        assertEquals("@FIHCDA@getA\n\nThere is no data in this command.\n\n", cda.mCDACmdContent[0]);
        assertEquals("@FIHCDA@getB\n\nParse error in this command.\n<b>\n\n", cda.mCDACmdContent[1]);
        assertEquals("@FIHCDA@getC\n\nYour phone doesn't support this command. Please download newest system.img.\n\n",
                cda.mCDACmdContent[2]);
    }

    @Test
    public void commandTreeShowsEachNodeOnceUnderItsOwnParent() throws Exception {
        // Each element prints as name : text, indented one tab per depth, with its attributes on
        // the lines after it. The inner menu appears only under the first item.
        write(FIHCDA + "getMenu", "<menu><item id=\"1\"><menu><item>x</item></menu></item><item>y</item></menu>");
        assertEquals("@FIHCDA@getMenu\n\nmenu : \n\titem : \n\tid=1\n\n\t\tmenu : \n\t\t\titem : x\n\titem : y\n\n\n",
                launch("com.melrolia.CDA.ShowInfo").mCDACmdContent[0]);
    }

    @Test
    public void systemPropertiesListMismatchesThenMatches() throws Exception {
        write(FIHCDA + "getA", "<a/>");
        // Each line pairs a property with the value CDA meant to set. The test expects the running
        // SDK to report release 15 and SDK 35; lines reported as differing come first, then the
        // matching ones after two blank lines.
        write("/hidden/data/CDA/cda.prop",
                "ro.build.version.sdk=35\nro.build.version.release=14\nro.cda.unset=\nro.cda.unset=x\n");
        assertEquals("\nSystem Property : \n"
                + "ro.build.version.release= CDA set to 14(2) . But the property is 15(2) .\n"
                + "ro.cda.unset= CDA try to set the value to empty. And it does set empty.\n"
                + "ro.cda.unset= CDA try to set the value to x . And it does set empty.\n"
                + "\n\nro.build.version.sdk = 35\n", launch("com.melrolia.CDA.ShowInfo").mCDACmdContent[1]);
    }

    @Test
    public void valuesByIdListMismatchesThenMatches() throws Exception {
        write(FIHCDA + "getA", "<a/>");
        write(FIHCDA + "getValueByID/ID_1", "Cust_X");
        write(FIHCDA + "getValueByID/ID_2", "Y");
        write(FIHCDA + "getValueByID/ID_4", "");
        // Each !@ line names an ID and the value CDA set, compared with that ID's firmware file.
        // ID_2 differs, ID_3 has no file, and ID_4 matches an empty file.
        write("/hidden/data/CDA/idValue.txt", "!@ID_1 Cust_X\n!@ID_2 Z\n!@ID_3 Q\n!@ID_4 \n");
        assertEquals("ID_2 :  CDA set to Z . But the value is Y .\n"
                + "ID_3 : Can't get it !! Shit !!!!!!!!!!!!!!!!!!\n"
                + "\n\nID_1 : Cust_X\nID_4 : empty(size 0 string)\n",
                launch("com.melrolia.CDA.ShowInfo").mCDACmdContent[2]);
    }

    @Test
    public void compareListsTheCommandsThatDiffer() throws Exception {
        write(FIHCDA + "getA", "<a>1</a>");
        write(FIHCDA + "2/getA", "<a>1</a>");
        write(FIHCDA + "getB", "<b>1</b>");
        write(FIHCDA + "2/getB", "<b>2</b>");
        String shown = text(launch("com.melrolia.CDA.Compare"));
        // Only getB, whose copy under the 2 folder differs, is named; the numbers around it vary,
        // so they are matched with \d+.
        assertTrue(shown, shown.matches("\\d+ \\d+\n@FIHCDA@getB\n1 \\d+ \\d+"));
    }

    @Test
    public void versionInfoShowsProjectModelAndSerialNumber() throws Exception {
        write(FIHCDA + "getCdaInformation",
                "<cda><project>P1</project><model>M1</model><serial-number>SN1</serial-number></cda>");
        assertEquals("Project = P1\nModel = M1\nSerial Number = SN1\n", text(launch("com.melrolia.CDA.ShowVersionInfo")));
    }

    @Test
    public void installFromSDEndsTheProcessThenShowsASpinner() {
        launch("com.melrolia.CDA.InstallFromSD");
        // The first launch in a test ends its own process (ShadowProcess records the kill) and
        // shows no dialog; a second launch shows the progress dialog instead.
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        assertNull(ShadowDialog.getLatestDialog());

        CDA again = launch("com.melrolia.CDA.InstallFromSD");
        ProgressDialog spinner = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(spinner.isShowing());
        assertEquals(again.getString(R.string.fih_cda_initialize_txt), shadowOf(spinner).getMessage().toString());
    }

    @Test
    public void installFromSDMotoCopiesTheCardAndBroadcastsItsPath() throws Exception {
        CDA none = launch("com.melrolia.CDA.InstallFromSDMoto");
        // Without /sdcard/CDA there is nothing to copy: no content view is set and nothing is
        // broadcast.
        assertNull(none.findViewById(R.id.content));
        assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());

        write("/sdcard/CDA/apk/a.apk", "apk");
        CDA cda = launch("com.melrolia.CDA.InstallFromSDMoto");
        assertEquals("Install data from SD card, Please wait.", text(cda));
        File copy = new File("/data/data/com.melrolia.CDA/CDATemp/apk/a.apk");
        // The copy sits under CDATemp and is opened up for reading and writing. The broadcast's
        // Path extra names that folder.
        assertTrue(copy.exists() && copy.canWrite() && copy.getParentFile().canRead());
        Intent sent = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals("com.melrolia.CDA.InstallFromSDMoto", sent.getAction());
        assertEquals("/data/data/com.melrolia.CDA/CDATemp", sent.getStringExtra("Path"));
        assertTrue(cda.isFinishing());
    }

    @Test
    public void installFromSDMotoFinishAsksForAResetAndClearsTheCopy() throws Exception {
        write("/data/data/com.melrolia.CDA/CDATemp/a.apk", "apk");
        CDA cda = launch("com.melrolia.CDASYSTEM.InstallFromSDMotoFinish");
        assertEquals("Please select \"Setting\" -> \"Privacy\" -> \"Factory data reset\" to master reset the phone", text(cda));
        assertFalse(new File("/data/data/com.melrolia.CDA/CDATemp").exists());
        assertEquals("android.intent.action.MASTER_CLEAR", shadowOf(app).getBroadcastIntents().get(0).getAction());
    }
}

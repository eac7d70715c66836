/*
 * Delivers the broadcasts the phone would send and checks what each leaves behind: the finish
 * marker file after startInit, or the CDA activity and action started for a secret code or for the
 * Moto install-finished broadcast. Phone.send hands each broadcast only to receivers the manifest
 * resolves.
 */
package com.melrolia.CDA;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;

public class CDAServiceTest extends PhoneTestCase {
    /**
     * startInit writes "OK" into this marker; the second test puts a marker at the CDA/CDAFinish
     * path instead and expects this one to stay absent.
     */
    private static final String FINISH = "/data/data/com.melrolia.CDA/CDAFinish";

    @Test
    public void startInitWritesTheFinishMarker() throws Exception {
        write(FIHCDA + "isCDAUpdate", "true");
        assertTrue(Phone.send(new Intent("com.melrolia.CDASYSTEM.startInit")));
        assertEquals("OK", Files.readString(Path.of(FINISH)));
    }

    @Test
    public void startInitLeavesAnExistingMarker() throws Exception {
        write(FIHCDA + "isCDAUpdate", "true");
        write("/data/data/com.melrolia.CDA/CDA/CDAFinish", "done");
        Phone.send(new Intent("com.melrolia.CDASYSTEM.startInit"));
        assertFalse(new File(FINISH).exists());
    }

    @Test
    public void secretCodesStartCDAWithTheirAction() {
        // Each pair is a dialed code and the action suffix CDA must be started with.
        // nextStartedActivity takes one started intent at a time, so every dial is checked on its
        // own.
        String[][] codes = {{"23273", "InstallFromSD"}, {"2324636", "ShowVersionInfo"}, {"232", "ShowInfo"},
                {"233", "Compare"}, {"2324678", "InstallFromSDMoto"}};
        for (String[] code : codes) {
            Phone.send(new Intent("android.provider.Telephony.SECRET_CODE", Uri.parse("android_secret_code://" + code[0])));
            Intent started = nextStartedActivity();
            assertEquals("com.melrolia.CDA." + code[1], started.getAction());
            assertEquals(CDA.class.getName(), started.getComponent().getClassName());
        }
        // A code not in the table must start nothing, so the queue of started activities is empty.
        Phone.send(new Intent("android.provider.Telephony.SECRET_CODE", Uri.parse("android_secret_code://2320")));
        assertNull(nextStartedActivity());
    }

    @Test
    public void installFromSDMotoFinishStartsCDA() {
        Phone.send(new Intent("com.melrolia.CDASYSTEM.InstallFromSDMotoFinish"));
        Intent started = nextStartedActivity();
        assertEquals("com.melrolia.CDASYSTEM.InstallFromSDMotoFinish", started.getAction());
        assertEquals(CDA.class.getName(), started.getComponent().getClassName());
    }
}

/*
 * Checks that CommandContent first shows a wait message naming the command from its "command"
 * extra. A later intent with a "content" extra, delivered to the same screen through newIntent,
 * then replaces that text.
 */
package com.melrolia.CDA;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class CommandContentTest extends PhoneTestCase {

    @Test
    public void showCommandShowsTheContentOrAWaitMessageUntilItComes() {
        Intent wait = new Intent("com.melrolia.CDA.ShowCommand").putExtra("command", "@FIHCDA@getAPN");
        ActivityController<CommandContent> screen = Robolectric.buildActivity(CommandContent.class, wait).setup();
        TextView text = screen.get().findViewById(R.id.content);
        assertEquals("Process CDA command \"@FIHCDA@getAPN\" data. Please wait.", text.getText().toString());

        screen.newIntent(new Intent("com.melrolia.CDA.ShowCommand").putExtra("content", "apn : x"));
        assertEquals("apn : x", text.getText().toString());
    }
}

/*
 * Checks the phone top-up PIN screen for two telecoms with a saved account code. The topups helper
 * reads the server's database directly through a Python sqlite3 one-liner and returns each
 * matching top-up as a space-separated line, or an empty string if none. One test expects a sent
 * PIN stored as pending with the field cleared; the other expects an empty and a 17-character PIN
 * refused with nothing stored, then an 18-character one accepted.
 */
package com.norvizo.whitemerakcomic.activity;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.norvizo.whitemerakcomic.Host;
import com.norvizo.whitemerakcomic.R;
import com.norvizo.whitemerakcomic.data.SaveData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.util.Scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class TelecomActivityTest {
    private final Host host = new Host();

    @Before
    public void setUp() {
        Host.server();
        SaveData.getInstance(Host.app()).add("code", "Blue2002");
    }

    /** The top-ups the stand-in holds for this PIN, as "telecom user status" lines. */
    private static String topups(String pin) {
        try {
            // The PIN reaches the query as a bound parameter, not as part of the SQL text.
            Process p = new ProcessBuilder("python3", "-c", "import sqlite3, sys; db = sqlite3.connect(sys.argv[1]); "
                    + "[print(*r) for r in db.execute('SELECT telecom, userid, status FROM topups WHERE pin = ?', sys.argv[2:])]",
                    "stubs/server/data/stand-in.db", pin).start();
            // The \\A delimiter makes next() return the whole output as one token; with no output
            // hasNext is false and the empty string is returned.
            try (Scanner in = new Scanner(p.getInputStream()).useDelimiter("\\A")) {
                return in.hasNext() ? in.next().trim() : "";
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    private void open(String telecom) {
        host.start(new Intent(Host.app(), TelecomActivity.class).putExtra("telecom", telecom), -1);
        host.settle();
    }

    @Test
    public void telenorPinIsSentAsPending() {
        // Nine leading digits of nanoTime plus nine fixed digits give an 18-character PIN that
        // changes between runs.
        String pin = String.valueOf(System.nanoTime()).substring(0, 9) + "123456789";
        open("telenor");
        host.type("telenorpaypin", pin);
        host.click("Submit");
        assertTrue(host.screen(), host.shows("Successfully send Phone Pin code! We will reply you within 24 hours."));
        assertEquals("", ((EditText) host.find("telenorpaypin")).getText().toString());
        assertEquals(View.INVISIBLE, host.top().findViewById(R.id.loadingSpinner).getVisibility());
        assertEquals("telenor Blue2002 pending", topups(pin));
    }

    @Test
    public void mptPinMustBeEighteenCharacters() {
        String pin = String.valueOf(System.nanoTime()).substring(0, 9) + "987654321";
        open("mpt");
        EditText field = (EditText) host.top().findViewById(R.id.mptpaypin);
        host.click("Submit");
        assertEquals("Please Enter Pin Code ! ", String.valueOf(field.getError()));
        // Dropping the first character leaves 17 characters, one short of the required length.
        host.type("mptpaypin", pin.substring(1));
        host.click("Submit");
        assertEquals("Wrong Pin Code! Please check the pin code again.", String.valueOf(field.getError()));
        assertFalse(host.shows("Successfully"));
        // The refused short PIN was never stored.
        assertEquals("", topups(pin.substring(1)));
        host.type("mptpaypin", pin);
        host.click("Submit");
        assertTrue(host.shows("Successfully send Phone Pin code!"));
        assertEquals("mpt Blue2002 pending", topups(pin));
    }
}

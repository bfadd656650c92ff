/*
 * Checks the first registration step: pressing Next with only a too-short phone must report every
 * problem at once, turning the colour prompt red and setting error text on the birthday and phone
 * fields, while the screen stays on top.
 */
package com.norvizo.whitemerakcomic.activity;

import android.content.Intent;
import android.graphics.Color;
import android.widget.EditText;
import android.widget.TextView;

import com.norvizo.whitemerakcomic.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class Register1ActivityTest {
    private final Host host = new Host();

    /**
     * Returns a field's error text, or null when none is set, so assertions compare plain strings.
     */
    private String error(String field) {
        CharSequence error = ((EditText) host.find(field)).getError();
        return error == null ? null : error.toString();
    }

    @Test
    public void nextMarksAMissingColourAndBirthdayAndAShortPhoneTogether() {
        host.start(new Intent(Host.app(), Register1Activity.class), -1);
        host.type("etphone", "09123456");
        host.click("Next");
        host.top(Register1Activity.class);
        assertEquals(Color.RED, ((TextView) host.find("Choose a colour")).getCurrentTextColor());
        assertEquals("birthday must choose", error("etbirthday"));
        assertEquals("invaild phone number", error("etphone"));
    }
}

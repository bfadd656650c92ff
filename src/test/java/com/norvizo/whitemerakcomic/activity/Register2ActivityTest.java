/*
 * Covers the second registration step against a local server with English saved. One test walks
 * the whole flow from the welcome screen, checks the saved code, date, phone and coin values, then
 * logs in again with the new password. Another feeds each password error in turn and then a phone
 * already registered through the API. The last makes the account check fail and expects a single
 * attempt and a touchable screen afterwards.
 */
package com.norvizo.whitemerakcomic.activity;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.view.WindowManager;
import android.widget.EditText;

import com.norvizo.whitemerakcomic.Host;
import com.norvizo.whitemerakcomic.data.SaveData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class Register2ActivityTest {
    private final Host host = new Host();

    @Before
    public void setUp() {
        Host.server();
        SaveData.getInstance(Host.app()).add("language", "english");
    }

    private static String saved(String key) {
        return SaveData.getInstance(Host.app()).get(key);
    }

    private static String newPhone() {
        // The last nine digits of the current time in milliseconds follow "09", e.g. 1700000123456
        // gives 123456 and so "09123456"; leading zeros of the remainder drop out, so the length
        // varies.
        return "09" + System.currentTimeMillis() % 1000000000L;
    }

    private String error(String field) {
        CharSequence error = ((EditText) host.find(field)).getError();
        return error == null ? null : error.toString();
    }

    /** Taps a swatch of the colour chooser, which shows neither text nor id. */

    private void submit(String pass1, String pass2) {
        host.type("etpass1", pass1);
        host.type("etpass2", pass2);
        host.click("Register");
    }

    @Test
    public void registeringOpensHomeAndThePasswordLogsInLater() {
        String phone = newPhone();
        host.start(new Intent(Host.app(), WelcomeActivity.class), -1);
        host.click("Create an account");
        host.click("Choose a colour");
        // Picks the swatch at index 1 of the colour grid, which has no text to click by.
        host.item("md_grid", 1);
        host.click("Done");
        host.click("Choose your birthday");
        ((DatePickerDialog) host.dialogs().get(0)).updateDate(1990, 2, 5);
        host.click("OK");
        host.type("etphone", phone);
        // Next carries the colour, birthday and phone on to the password screen.
        host.click("Next");
        submit("secret44", "secret44");
        host.top(HomeActivity.class);
        String code = saved("code");
        // The new code starts with "Blue", the colour of the swatch picked above.
        assertTrue(code, code.startsWith("Blue"));
        // The date set with month index 2 is saved as "5-Mar-1990" because DatePicker months count
        // from 0; a new account starts with "0" coins.
        assertEquals("5-Mar-1990 " + phone + " 0", saved("dob") + " " + saved("phone") + " " + saved("coin"));
        // Logging in again from the welcome screen with the saved code and the password proves the
        // password was stored.
        host.start(new Intent(Host.app(), WelcomeActivity.class), -1);
        host.click("Log in with your account");
        host.type("input", code);
        host.click("OK");
        host.type("input", "secret44");
        host.click("OK");
        host.top(HomeActivity.class);
    }

    @Test
    public void emptyShortAndUnmatchedPasswordsAndAKnownPhoneAreRefused() {
        String phone = newPhone();
        // Registering the same phone directly first makes the screen's attempt meet an existing
        // number.
        Host.api("user/register", "color", "Red", "birthdate", "1-Jan-2000", "contact", phone, "password", "c2VjcmV0OQ==");
        Intent intent = new Intent(Host.app(), Register2Activity.class).putExtra("color", "Red")
                .putExtra("dob", "1-Jan-2000").putExtra("phone", phone);
        host.start(intent, -1);
        submit("", "");
        assertEquals("invaild password", error("etpass1"));
        submit("abc12", "abc12");
        assertEquals("password must have atleast 6 characters", error("etpass1"));
        submit("secret44", "secret45");
        assertEquals("passwords do not match", error("etpass2"));
        submit("secret44", "secret44");
        assertTrue(host.shows("User Already Exists."));
        host.top(Register2Activity.class);
        // The refused registration leaves the saved code empty.
        assertEquals("", saved("code"));
    }

    @Test
    public void aFailingAccountCheckAfterRegisteringIsNotRepeatedAndUnblocksTheScreen() {
        Intent intent = new Intent(Host.app(), Register2Activity.class).putExtra("color", "Red")
                .putExtra("dob", "1-Jan-2000").putExtra("phone", newPhone());
        host.start(intent, -1);
        // Only the account check made after registering fails; the register call itself goes
        // through.
        host.failing = "api/user/accountcheck";
        submit("secret44", "secret44");
        assertTrue(host.shows("Connection Error! Please Try Again."));
        assertEquals(1, host.sent("user/accountcheck"));
        // A cleared FLAG_NOT_TOUCHABLE bit means the window takes touches again after the error.
        assertEquals(0, host.top(Register2Activity.class).getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
    }
}

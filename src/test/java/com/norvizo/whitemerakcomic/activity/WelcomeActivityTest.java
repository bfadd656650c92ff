/*
 * Tests signing in from the welcome screen with English and the intro value saved. The logIn
 * helper taps the account login and enters a code; tests then answer the password prompt, create a
 * password for an account without one, or use the Facebook sign-in, whose dialog takes a name and
 * an id. Each success lands on home with the account's values saved, while refusals and a cancel
 * leave the welcome screen. A failing account check is tried once and releases the blocked window.
 */
package com.norvizo.whitemerakcomic.activity;

import android.content.Intent;
import android.view.WindowManager;

import com.norvizo.whitemerakcomic.Host;
import com.norvizo.whitemerakcomic.data.SaveData;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class WelcomeActivityTest {
    private final Host host = new Host();

    @Before
    public void setUp() {
        Host.server();
        SaveData.getInstance(Host.app()).add("language", "english");
        SaveData.getInstance(Host.app()).add("intro", "1");
        host.start(new Intent(Host.app(), WelcomeActivity.class), -1);
    }

    private static String saved(String key) {
        return SaveData.getInstance(Host.app()).get(key);
    }

    private void logIn(String code) {
        host.click("Log in with your account");
        host.type("input", code);
        host.click("OK");
    }

    @Test
    public void codeAndPasswordOpenHomeWithTheAccountSaved() {
        logIn("Red1001");
        assertTrue(host.shows("Enter Password"));
        host.type("input", "secret1");
        host.click("OK");
        host.top(HomeActivity.class);
        // Red1001 is the seeded account with id 1, desk 2 and balances of 100, 20 and 30.
        assertEquals("Red1001", saved("code"));
        assertEquals("1", saved("id"));
        assertEquals("2", saved("desk"));
        assertEquals("100+20+30", saved("coin") + "+" + saved("coinx") + "+" + saved("coinfree"));
    }

    @Test
    public void unknownCodeAndWrongPasswordAreRefused() {
        // An unknown code is refused before any password prompt.
        logIn("Nobody0");
        assertTrue(host.shows("Cannot find the user."));
        host.click("OK");
        logIn("Red1001");
        host.type("input", "secret9");
        host.click("OK");
        assertTrue(host.shows("Incorrect Password!"));
        host.click("OK");
        // After a wrong password the prompt returns instead of leaving the screen.
        assertTrue(host.shows("Enter Password"));
        host.top(WelcomeActivity.class);
    }

    @Test
    public void accountWithoutPasswordCreatesOneAfterAMatchingRepeatAndItsSubscriptionIsLoaded() throws Exception {
        // Making the account through accountcheck with a fresh fbid gives one without a password,
        // so logging in asks to create one.
        String code = new JSONObject(Host.api("user/accountcheck", "code", "0", "fbid", "7" + System.currentTimeMillis())).getString("code");
        Host.sql("INSERT INTO subscription(userid, expdate) SELECT id, '2099-12-31 00:00:00' FROM users WHERE code = ?", code);
        logIn(code);
        assertTrue(host.shows("Create New Password"));
        host.type("input", "newpass1");
        host.click("OK");
        host.type("input", "newpass2");
        host.click("OK");
        // A repeat that differs starts over from the first entry, so newpass1 is typed twice more.
        assertTrue(host.shows("Passwords do not match!"));
        host.click("OK");
        host.type("input", "newpass1");
        host.click("OK");
        assertTrue(host.shows("Repeat Password"));
        host.type("input", "newpass1");
        host.click("OK");
        host.top(HomeActivity.class);
        assertEquals(code, saved("code"));
        assertEquals("2099-12-31 00:00:00", saved("subcribe"));
        // The server's checkpassword accepts this pass string for the new code, proving the
        // created password was stored.
        assertEquals("success", Host.api("user/checkpassword", "code", code, "pass", "bmV3cGFzczE="));
    }

    @Test
    public void facebookSignInOfANewIdCreatesTheAccount() throws Exception {
        // The 8 prefix and the current time give an id that a test has not signed in with before.
        String fbid = "8" + System.currentTimeMillis();
        host.click("Log in with Facebook");
        host.type("Name", "Ann Lee");
        host.type("ID", fbid);
        host.click("OK");
        host.top(HomeActivity.class);
        assertEquals(fbid, saved("fbid"));
        // The saved code must match what the server returns for the same fbid.
        assertEquals(new JSONObject(Host.api("user/loginfb", "fbid", fbid)).getString("code"), saved("code"));
    }

    @Test
    public void facebookSignInOfAKnownIdLogsItIn() {
        host.click("Log in with Facebook");
        host.type("Name", "Pink");
        // This id belongs to the seeded account Pink4004 with id 4.
        host.type("ID", "100000000000001");
        host.click("OK");
        host.top(HomeActivity.class);
        assertEquals("Pink4004", saved("code"));
        assertEquals("4", saved("id"));
    }

    @Test
    public void cancelledFacebookSignInUnblocksTheScreen() {
        host.click("Log in with Facebook");
        // While the sign-in dialog is up, the window carries FLAG_NOT_TOUCHABLE.
        assertNotEquals(0, host.top().getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        host.click("Cancel");
        host.top(WelcomeActivity.class);
        assertEquals(0, host.top().getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        // Cancelling saves no code.
        assertEquals("", saved("code"));
    }

    @Test
    public void aFailingAccountCheckAfterFacebookSignInIsNotRepeatedAndUnblocksTheScreen() {
        host.failing = "api/user/accountcheck";
        host.click("Log in with Facebook");
        host.type("Name", "Ann Lee");
        host.type("ID", "9" + System.currentTimeMillis());
        host.click("OK");
        assertTrue(host.screen(), host.shows("Connection Error! Please Try Again."));
        // One account check shows the failure was not retried on its own.
        assertEquals(1, host.sent("user/accountcheck"));
        assertEquals(0, host.top(WelcomeActivity.class).getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
    }
}

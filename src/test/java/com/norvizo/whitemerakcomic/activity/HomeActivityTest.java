/*
 * Exercises HomeActivity with fresh accounts from SplashActivityTest.newAccount() and rows seeded
 * through Host.sql. Tests check the coin total, new-mail note and FAB menu after sign-in, a stored
 * deep link that opens another screen in Home's place, and switching language from the options
 * menu. openFabMenu() is needed because the menu's toggle button has neither text nor id to click
 * by.
 */
package com.norvizo.whitemerakcomic.activity;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.norvizo.whitemerakcomic.Host;
import com.norvizo.whitemerakcomic.R;
import com.norvizo.whitemerakcomic.data.SaveData;
import com.norvizo.whitemerakcomic.fabclans.FloatingActionButton;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {
    private final Host host = new Host();

    @Before
    public void setUp() {
        Host.server();
    }

    /** Taps the FAB menu's own button, which shows neither text nor id. */
    private void openFabMenu() {
        // Clicks every child of fabaction that is a clans FloatingActionButton with no id, which
        // picks out the menu's toggle button among the menu buttons.
        ViewGroup menu = host.top().findViewById(R.id.fabaction);
        for (int i = 0; i < menu.getChildCount(); i++) {
            if (menu.getChildAt(i) instanceof com.github.clans.fab.FloatingActionButton && menu.getChildAt(i).getId() == View.NO_ID) {
                menu.getChildAt(i).performClick();
            }
        }
        host.settle();
    }

    @Test
    public void homeShowsTabsCoinTotalNewMailAndTheFabMenuToMyAccount() {
        String code = SplashActivityTest.newAccount();
        // The three balances add up: 7 + 2 + 1 = 10, shown as "(10)".
        Host.sql("UPDATE users SET bank = 7, bankx = 2, bankfree = 1 WHERE code = ?", code);
        // Two mails for the user give "You have 2 new mails".
        Host.sql("INSERT INTO mails(userid, title, content, created_at) SELECT id, 'Hi', 'Hello', '2024-01-01 00:00:00' FROM users "
                + "WHERE code = ? UNION ALL SELECT id, 'Hi', 'Again', '2024-01-02 00:00:00' FROM users WHERE code = ?", code, code);
        host.signIn(code);
        assertTrue(host.shows("WM Comics") && host.shows("New Gens") && host.shows("(10)"));
        assertTrue(host.shows("You have 2 new mails"));
        // Sign-in leaves "1" saved under "fcmtoken".
        assertEquals("1", SaveData.getInstance(Host.app()).get("fcmtoken"));
        host.click("btnCross");
        openFabMenu();
        for (String label : new String[]{"My Books", "Payment", "Mail", "Promotion", "WM Collectible"}) {
            assertTrue(label, host.shows(label));
        }
        host.click("My Account");
        host.top(AccountAcitivity.class);
    }

    @Test
    public void aStoredLinkOpensItsScreenInsteadAndBackComesHome() {
        SaveData.getInstance(Host.app()).add("code", SplashActivityTest.newAccount());
        // Home is started directly, so the code and the three coin keys are written to SaveData
        // first.
        for (String coins : new String[]{"coin", "coinx", "coinfree"}) SaveData.getInstance(Host.app()).add(coins, "0");
        SaveData.getInstance(Host.app()).add("deeplink", "ads://mail");
        host.start(new Intent(Host.app(), HomeActivity.class), -1);
        // Home opens MailActivity for the stored link, leaves a single activity on the stack, and
        // clears "deeplink" to "" so the link is not followed again.
        host.until(() -> host.top() instanceof MailActivity);
        assertEquals(1, host.activities().size());
        assertEquals("", SaveData.getInstance(Host.app()).get("deeplink"));
        // Back from the mail screen brings Home back.
        host.back();
        host.top(HomeActivity.class);
    }

    @Test
    public void languageFromTheMenuSwitchesFabLabelsAndSectionTitles() {
        host.signIn(SplashActivityTest.newAccount());
        assertFalse(host.shows("new mail"));
        // The same button object is checked after each switch, so its label has to change in
        // place.
        FloatingActionButton account = host.top().findViewById(R.id.fabmyaccount);
        host.menu("Myanmar");
        assertEquals("myanmar", SaveData.getInstance(Host.app()).get("language"));
        // The expected Myanmar label and section title are written as Unicode escapes.
        assertEquals("\u1000\u102D\u102F\u101A\u1039\u1015\u102D\u102F\u1004\u1039\u1021\u1031\u1000\u102C\u1004\u1039\u1037", account.getLabelText());
        assertTrue(host.shows("\u1021\u101E\u1005\u1039\u1019\u103A\u102C\u1038") && !host.shows("New Releases"));
        host.menu("English");
        assertEquals("english", SaveData.getInstance(Host.app()).get("language"));
        assertEquals("My Account", account.getLabelText());
        assertTrue(host.shows("New Releases"));
    }
}

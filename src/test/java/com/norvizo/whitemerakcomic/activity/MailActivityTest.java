/*
 * Robolectric tests for the mail list screen. Each test creates a fresh account and inserts mail
 * rows straight into the server database. It then opens the list, either by signing in and tapping
 * Read on the popup, or by writing the language and code into SaveData first, and drives taps and
 * pulls through the shared Host helper. Assertions check the screen and the local SaveData keys
 * (mailid, coinfree, desk) against what Host.api reports from the server. The static register and
 * mail helpers are also used by other test classes.
 */
package com.norvizo.whitemerakcomic.activity;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.ListView;

import com.norvizo.whitemerakcomic.Host;
import com.norvizo.whitemerakcomic.R;
import com.norvizo.whitemerakcomic.data.DataEpisode;
import com.norvizo.whitemerakcomic.data.DataMail;
import com.norvizo.whitemerakcomic.data.SaveData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MailActivityTest {
    private final Host host = new Host();

    @Before
    public void setUp() {
        // Called before every test; the Host.api and Host.sql calls in each test rely on it.
        Host.server();
    }

    /** A new account, so that each run collects its own gifts. */
    static String register() {
        return Host.newUser();
    }

    /**
     * The INSERT ... SELECT looks up the numeric user id from the code on the server side, so a
     * code that matches no user inserts nothing. Gift values are strings, and the tests pass "0"
     * for a mail with no gift of that kind.
     */
    static void mail(String code, String title, String giftCoin, String giftBook) {
        Host.sql("INSERT INTO mails(userid, title, content, giftcoin, giftbook, created_at) "
                + "SELECT id, ?, 'Mail for you.', ?, ?, '2025-01-01 08:00:00' FROM users WHERE code = ?", title, giftCoin, giftBook, code);
    }

    /**
     * Looks the view up on whichever activity is on top, so it is only meaningful while
     * MailActivity is the top activity.
     */
    private ListView list() {
        return (ListView) host.top().findViewById(R.id.listmail);
    }

    /**
     * Climbs from the view showing the title to the ancestor that is a direct child of the list,
     * then reads that row's imgbg colour. A title not on screen makes find return null and the
     * loop throw. A background that is not a ColorDrawable makes the cast fail.
     */
    private int shade(String title) {
        View row = host.find(title);
        while (row.getParent() != list()) row = (View) row.getParent();
        return ((ColorDrawable) row.findViewById(R.id.imgbg).getBackground()).getColor();
    }

    /**
     * Skips sign-in: the activity reads the language and the account code from SaveData, so both
     * must be written before it starts.
     */
    private void openMail(String code) {
        SaveData.getInstance(Host.app()).add("language", "english");
        SaveData.getInstance(Host.app()).add("code", code);
        host.start(new Intent(Host.app(), MailActivity.class), -1);
        host.settle();
    }

    @Test
    public void readMailFromThePopupAndCollectTheCoinGiftOnce() {
        String code = register();
        mail(code, "Hello reader", "0", "0");
        mail(code, "Fifteen coins", "15", "0");
        host.signIn(code);
        host.click("Read");
        host.top(MailActivity.class);
        String screen = host.screen();
        // Both mails share one creation time, yet the second insert must be listed above the
        // first.
        assertTrue(screen, screen.indexOf("Fifteen coins") < screen.indexOf("Hello reader"));
        // Cuts the first mail id out of the raw msgload JSON by splitting on the first "id":" key.
        // Opening the list must store that newest id as mailid both locally and on the server.
        String newest = Host.api("msgload", "userid", code, "page", "0").split("\"id\":\"")[1].split("\"")[0];
        assertEquals(newest, SaveData.getInstance(Host.app()).get("mailid"));
        assertTrue(Host.api("user/accountcheck", "code", code).contains("\"mailid\":\"" + newest + "\""));

        // An unread row is drawn graydark and turns blackalmost once read. After reading, the
        // server reports read as "1" for that mail.
        assertEquals(ContextCompat.getColor(Host.app(), R.color.graydark), shade("Hello reader"));
        host.click("Hello reader");
        // A mail without a gift shows its content and offers no Collect button.
        assertTrue(host.shows("Mail for you.") && host.find("Collect") == null);
        host.click("OK");
        assertEquals(ContextCompat.getColor(Host.app(), R.color.blackalmost), shade("Hello reader"));
        assertTrue(Host.api("msgload", "userid", code, "page", "0").matches(".*\"Hello reader\"[^}]*\"read\":\"1\".*"));

        // Collecting adds the 15 coins to the free wallet, locally as coinfree and on the server
        // as bankfree. Reopening the same mail no longer offers Collect, so the gift is taken
        // once.
        host.click("Fifteen coins");
        host.click("Collect");
        assertTrue(host.screen(), host.shows("Your coins has been updated. You get 15 coins."));
        assertEquals("15", SaveData.getInstance(Host.app()).get("coinfree"));
        host.click("OK");
        host.click("Fifteen coins");
        assertFalse(host.shows("Collect"));
        assertTrue(Host.api("user/accountcheck", "code", code).contains("\"bankfree\":\"15\""));
    }

    /**
     * Episode 3 is not on the device, so its Collect opens PurchaseAcitivity with the free offer.
     * Episode 5 is saved as a book beforehand, so its Collect asks to read instead.
     */
    @Test
    public void bookGiftOpensTheEpisodeAsFreeOrOffersReadingWhenDownloaded() {
        String code = register();
        mail(code, "Night Raid gift", "0", "3");
        mail(code, "New Moon gift", "0", "5");
        SaveData.getInstance(Host.app()).saveBooks(new DataEpisode("5", "Moon Cat", "Moon Cat", "2", "New Moon", "New Moon",
                "10", "10", "0", "", "", "0.1", "2", 0, 0, 0, 0, "none"));
        openMail(code);
        host.click("Night Raid gift");
        host.click("Collect");
        host.top(PurchaseAcitivity.class);
        assertTrue(host.screen(), host.shows("Night Raid") && host.shows("Get It For FREE!"));
        // desk is a comma-separated id list; the pattern accepts 3 on its own or as the last entry
        // after others.
        assertTrue(SaveData.getInstance(Host.app()).get("desk").matches("(.*,)?3"));
        openMail(code);
        host.click("New Moon gift");
        host.click("Collect");
        assertTrue(host.shows("You have already bought this. Read Now?"));
        host.click("Yes");
        host.top(ComicViewActivity.class);
        // Only one MailActivity instance may be left on the stack once the reader is open.
        assertEquals(1, host.activities().stream().filter(a -> a instanceof MailActivity).count());
    }

    @Test
    public void aFailedRefreshSaysSoOnceAndTheNextPullLoads() {
        String code = register();
        mail(code, "First", "0", "0");
        openMail(code);
        // With msgload made to fail, one pull must send exactly one more msgload request and end
        // in one error dialog. After clearing the failure, the next pull must show the newly
        // inserted mail first.
        host.failing = "api/msgload";
        long sent = host.sent("msgload");
        host.pull(host.find("activity_main_swipe_refresh_layout"));
        assertEquals(sent + 1, host.sent("msgload"));
        assertTrue(host.shows("Connection Error! Please Try Again."));
        host.click("OK");
        host.failing = null;
        mail(code, "Second", "0", "0");
        host.pull(host.find("activity_main_swipe_refresh_layout"));
        assertEquals("Second", ((DataMail) list().getItemAtPosition(0)).getTitle());
    }

    @Test
    public void leavingRightAfterAPullIsQuiet() {
        openMail(register());
        // Fires the refresh listener directly through the layout's private mListener field, then
        // finishes the activity at once. settle lets the pending load finish after the activity is
        // gone, and the test needs no activity left and no exception.
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(host.find("activity_main_swipe_refresh_layout"), "mListener").onRefresh();
        host.top().finish();
        host.settle();
        assertTrue(host.activities().isEmpty());
    }

    @Test
    public void loadsTheNextPageWhenTheListEndShowsAndRefreshesOnAPull() {
        String code = register();
        // After opening, all 31 mails must be in the list, with Note 31 at position 0 and Note 1
        // at position 30. A pull then brings the newly inserted Note 32 to the top.
        for (int i = 1; i <= 31; i++) mail(code, "Note " + i, "0", "0");
        openMail(code);
        assertEquals(31, list().getCount());
        assertEquals("Note 31", ((DataMail) list().getItemAtPosition(0)).getTitle());
        assertEquals("Note 1", ((DataMail) list().getItemAtPosition(30)).getTitle());
        mail(code, "Note 32", "0", "0");
        host.pull(host.find("activity_main_swipe_refresh_layout"));
        assertEquals("Note 32", ((DataMail) list().getItemAtPosition(0)).getTitle());
    }
}

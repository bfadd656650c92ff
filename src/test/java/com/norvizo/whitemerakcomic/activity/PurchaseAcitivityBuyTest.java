/*
 * Drives buying and downloading an episode against a server whose three wallet columns each test
 * sets by SQL. It covers free episodes, a free copy of an item on the local desk that the server
 * does not confirm, and coin buying at a coupon discount. It also covers too few coins,
 * subscription downloads, and operator billing. After each path it compares local SaveData (saved
 * books, the downloading list, coin, the stored phone) with the wallets from balancecheck and the
 * desk list from accountcheck.
 */
package com.norvizo.whitemerakcomic.activity;

import com.norvizo.whitemerakcomic.Host;
import com.norvizo.whitemerakcomic.data.DataEpisode;
import com.norvizo.whitemerakcomic.data.SaveData;
import com.norvizo.whitemerakcomic.lib.LazyCode;
import com.squareup.picasso.Picasso;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PurchaseAcitivityBuyTest {
    private final Host host = new Host();

    @Before
    public void setUp() {
        Host.server();
    }

    /** A new account with these wallets (bought, x, free). */
    private static String newUser(int bank, int bankx, int bankfree) {
        String code = Host.api("user/register", "color", "Red", "birthdate", "1-Jan-2000", "contact", "",
                "password", "c2VjcmV0OQ==").split("&")[0];
        Host.sql("UPDATE users SET bank = ?, bankx = ?, bankfree = ? WHERE code = ?", "" + bank, "" + bankx, "" + bankfree, code);
        return code;
    }

    /** The wallets on the server, as "bank/bankx/bankfree". */
    private static String wallet(String code) {
        String token = LazyCode.createToken(Host.api("timestamp", "token", "1"));
        String json = Host.api("balancecheck", "code", code, "fbid", "0", "token", token);
        return json.replaceAll("\\{\"bank\":\"(\\d+)\",\"bankx\":\"(\\d+)\",\"bankfree\":\"(\\d+)\"}", "$1/$2/$3");
    }

    /** Signs in and opens an episode from the search, as a user finds it. */
    private void open(String code, String keyword, String title) {
        host.signIn(code);
        // A dialog left open after sign-in is closed with Back before the search menu is used.
        if (!host.dialogs().isEmpty()) host.back();
        host.menu("Search");
        host.type("etsearch", keyword);
        host.click(title);
        host.top(PurchaseAcitivity.class);
    }

    private static SaveData saved() {
        return SaveData.getInstance(Host.app());
    }

    /**
     * Waits for the download to finish, then needs exactly one saved book with this id and
     * subscription flag, and an empty downloading list. Tests where nothing was ever queued assert
     * null instead.
     */
    private void assertBook(String id, boolean subscription) {
        host.until(() -> host.shows("Download Completed."));
        List<DataEpisode> books = saved().loadBooks();
        assertEquals(1, books.size());
        assertEquals(id, books.get(0).getId());
        assertEquals(subscription, books.get(0).getSubcribe());
        assertTrue(saved().loadDownloading().isEmpty());
    }

    @Test
    public void freeEpisodeIsTakenAtNoCostAndDownloaded() {
        String code = newUser(7, 0, 0);
        open(code, "Star", "The Fallen Star");
        host.click("Get It For FREE!");
        assertTrue(host.shows("Your Coins: 7 Book Price: Free"));
        host.click("Yes");
        host.top(DownloadActivity.class);
        assertBook("1", false);
        // A free episode leaves the wallets as they were, and the server desk becomes "0,1".
        assertEquals("7/0/0", wallet(code));
        assertTrue(Host.api("user/accountcheck", "code", code, "fbid", "0").contains("\"desk\":\"0,1\""));
    }

    @Test
    public void aSeriesCoverThatFailsToLoadDoesNotStopTheDownload() {
        // Makes the series cover request fail and drops Picasso's cached copy of that URL, so an
        // earlier cached image cannot hide the failure.
        host.failing = "/comics/starhero/cover.jpg";
        Picasso.with(Host.app()).invalidate("http://127.0.0.1:8765" + host.failing);
        open(newUser(0, 0, 0), "Star", "The Fallen Star");
        host.click("Get It For FREE!");
        host.click("Yes");
        host.until(() -> host.top() instanceof DownloadActivity);
        assertBook("1", false);
    }

    @Test
    public void freeCutOfAPaidEpisodeTheServerDoesNotOwnIsRefused() {
        String code = newUser(7, 0, 0);
        host.signIn(code);
        // Putting 5 on the local desk makes the app offer it free. Nothing here gives it to the
        // user on the server, so the claim ends in the connection error, with nothing queued and
        // the wallets unchanged.
        saved().add("desk", "5");
        if (!host.dialogs().isEmpty()) host.back();
        host.menu("Search");
        host.type("etsearch", "Moon");
        host.click("New Moon");
        host.click("Get It For FREE!");
        host.click("Yes");
        assertTrue(host.shows("Connection Error!. Please Try Again."));
        host.top(PurchaseAcitivity.class);
        assertNull(saved().loadDownloading());
        assertEquals("7/0/0", wallet(code));
    }

    @Test
    public void coinsBuyAnEpisodeAtTheDiscountFreeCoinsFirst() {
        // Wallets 10 + 3 + 2 give 15 coins, and SALE20 takes 20% off the price of 15, making 12.
        // Paying leaves 3/0/0: the 2 free and 3 x coins go first, then 7 bought coins, and 10 - 7
        // = 3.
        String code = newUser(10, 3, 2);
        Host.api("couponclaim", "userid", code, "ticket", "SALE20");
        open(code, "Star", "Night Raid");
        host.click("tvbuynow");
        assertTrue(host.shows("Choose how to pay"));
        host.click("imgcoin");
        assertTrue(host.shows("Your Coins: 15 Book Price: 12"));
        // Answering No leaves every wallet unchanged.
        host.click("No");
        assertEquals("10/3/2", wallet(code));
        host.click("tvbuynow");
        host.click("imgcoin");
        host.click("Yes");
        host.top(DownloadActivity.class);
        assertBook("3", false);
        assertEquals("3/0/0", wallet(code));
        // The local coin value follows the remaining server total.
        assertEquals("3", saved().get("coin"));
        assertTrue(Host.api("user/accountcheck", "code", code, "fbid", "0").contains("\"desk\":\"0,3\""));
    }

    @Test
    public void tooFewCoinsOnTheServerOffersOnlyTheCoinStore() {
        String code = newUser(100, 0, 0);
        open(code, "Star", "Night Raid");
        // The bank drops to 5 on the server after the page has opened with 100. The dialog must
        // use the server's 5 against the price of 15, send Yes to the coin store, and update the
        // local coin to 5.
        Host.sql("UPDATE users SET bank = 5 WHERE code = ?", code);
        host.click("tvbuynow");
        host.click("imgcoin");
        assertTrue(host.shows("Your Coins: 5 Book Price: 15 Balance Low. Please top up."));
        host.click("Yes");
        host.top(CoinStoreActivity.class);
        assertEquals("5/0/0", wallet(code));
        assertEquals("5", saved().get("coin"));
        assertNull(saved().loadDownloading());
    }

    @Test
    public void subscriberDownloadsWhileTheServerHoldsTheSubscription() {
        String code = newUser(0, 0, 0);
        // An active subscription row lets Download fetch episode 5 flagged as a subscription, and
        // its phone is copied into SaveData.
        Host.sql("INSERT INTO subscription(userid, expdate, telecom, phone) SELECT id, '2099-12-31 00:00:00', 'telenor', '791234567' "
                + "FROM users WHERE code = ?", code);
        open(code, "Moon", "New Moon");
        host.click("Download");
        host.top(DownloadActivity.class);
        assertBook("5", true);
        assertEquals("791234567", saved().get("telenorphone"));

        // With the subscription row gone, Download on another episode falls back to the payment
        // choice. The local subscription key is cleared to "", and only the first book stays
        // saved.
        Host.sql("DELETE FROM subscription WHERE userid = (SELECT id FROM users WHERE code = ?)", code);
        host.back();
        host.top(SearchActivity.class);
        host.type("etsearch", "Star");
        host.click("Night Raid");
        host.click("Download");
        assertTrue(host.shows("Choose how to pay"));
        assertEquals("", saved().get("subcribe"));
        assertEquals(1, saved().loadBooks().size());
    }

    @Test
    public void operatorBillingAnswersUnpaidAndNothingDownloads() {
        String code = newUser(0, 0, 0);
        open(code, "Star", "Night Raid");
        host.click("tvbuynow");
        host.click("imgtelenor");
        host.click("Verify");
        // Cancelling phone verification returns to the purchase screen with no phone stored.
        host.click("Cancel");
        host.top(PurchaseAcitivity.class);
        assertEquals("", saved().get("telenorphone"));

        host.click("tvbuynow");
        host.click("imgtelenor");
        host.click("Verify");
        // 959791234567 is stored without its leading 959 and shown as 09791234567; the price line
        // shows 15 with 0 tax.
        host.type("Phone", "959791234567");
        host.click("OK");
        host.top(TelenorActivity2.class);
        assertTrue(host.shows("Verified Number - 09791234567") && host.shows("Price: 15 MMK + 0 MMK (5% Tax)"));
        host.click("Confirm");
        assertTrue(host.shows("Payment refused: this billing channel is not available."));
        host.click("OK");
        host.top(PurchaseAcitivity.class);

        // The second operator's Confirm and OK also return to the purchase screen. After both
        // channels nothing is queued, and the server desk has no entry after its leading 0.
        host.click("tvbuynow");
        host.click("imgooredoo");
        host.click("Confirm");
        host.click("OK");
        host.top(PurchaseAcitivity.class);
        assertNull(saved().loadDownloading());
        assertFalse(Host.api("user/accountcheck", "code", code, "fbid", "0").contains("\"desk\":\"0,"));
    }
}

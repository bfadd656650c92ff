/*
 * Checks start-up after sign-in against a local server. The first test sets an account's coin,
 * discount and desk values by SQL and saves a half-finished download, then expects those values
 * saved and the download finished into a book entry and a page file on disk. The second adds a
 * subscription ending ten days ahead and expects its end date saved and the days left shown on
 * home without the offer.
 */
package com.norvizo.whitemerakcomic.activity;

import android.content.Context;

import com.norvizo.whitemerakcomic.Host;
import com.norvizo.whitemerakcomic.data.DataEpisode;
import com.norvizo.whitemerakcomic.data.SaveData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {
    private final Host host = new Host();

    @Before
    public void setUp() {
        Host.server();
    }

    private static String saved(String key) {
        return SaveData.getInstance(Host.app()).get(key);
    }

    /**
     * Kept package-visible, unlike saved, so other tests in the package can reach it.
     */
    static String newAccount() {
        return Host.newUser();
    }

    @Test
    public void returningStartLoadsTheAccountAndResumesAnUnfinishedDownload() {
        String code = newAccount();
        // bank, bankx and bankfree come back saved as coin, coinx and coinfree, and discount_exp
        // as expdate, as the assertions below read them.
        Host.sql("UPDATE users SET bank = 7, bankx = 2, bankfree = 1, discount = 20, discount_exp = '2099-12-31' WHERE code = ?", code);
        Host.sql("INSERT INTO desk(userid, episodeid) SELECT id, 3 FROM users WHERE code = ?", code);
        DataEpisode episode = new DataEpisode("1", "Star Hero", "Star Hero", "1", "The Fallen Star", "The Fallen Star", "0", "0",
                "0", "", "", "0.1", "3", 0, 0, 0, 0, "none");
        episode.setDownloadlink(Host.api("book/request/downloadlink", "epid", "1"));
        // A download link from the API and a count of 2 leave a partial download for start-up to
        // resume.
        episode.setDonwloadedCount(2);
        SaveData.getInstance(Host.app()).saveDownloading(episode);
        host.signIn(code);
        assertEquals("7 2 1 3", saved("coin") + " " + saved("coinx") + " " + saved("coinfree") + " " + saved("desk"));
        assertEquals("20 2099-12-31", saved("discount") + " " + saved("expdate"));
        // With no subscription row the saved subcribe value is empty.
        assertEquals("", saved("subcribe"));
        // A one-element array lets the lambda store the loaded list for the assertions after the
        // wait.
        ArrayList<DataEpisode>[] books = new ArrayList[1];
        host.until(() -> (books[0] = SaveData.getInstance(Host.app()).loadBooks()) != null && !books[0].isEmpty());
        assertEquals("1", books[0].get(0).getId());
        // A non-empty 1/3.wmk in the book's private directory shows the resumed download wrote its
        // file.
        assertTrue(new File(Host.app().getDir("Star Hero", Context.MODE_PRIVATE), "1/3.wmk").length() > 0);
    }

    @Test
    public void subscribedStartSavesTheEndDateAndHomeShowsDaysLeftWithoutTheOffer() {
        String code = newAccount();
        // The end date, ten days from now, uses the server's date-time pattern so home can show
        // "(10 days)".
        String end = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(System.currentTimeMillis() + TimeUnit.DAYS.toMillis(10)));
        Host.sql("INSERT INTO subscription(userid, expdate, telecom, phone) SELECT id, ?, 'none', '' FROM users WHERE code = ?", end, code);
        host.signIn(code);
        assertEquals(end, saved("subcribe"));
        assertTrue(host.screen(), host.shows("(10 days)"));
        assertFalse(host.shows("Subscribe and read every episode free."));
    }
}

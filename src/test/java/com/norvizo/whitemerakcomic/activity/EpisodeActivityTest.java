package com.norvizo.whitemerakcomic.activity;

import android.content.Intent;
import android.net.Uri;
import android.widget.GridView;

import com.norvizo.whitemerakcomic.Host;
import com.norvizo.whitemerakcomic.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class EpisodeActivityTest {
    private final Host host = new Host();

    @Before
    public void setUp() {
        Host.server();
    }

    @Test
    public void coverOpensTheSeriesWithItsEpisodeGridAndAnEpisodeOpensItsPage() {
        host.signIn("Red1001");
        host.back();
        // Back and then "Cancel" leave Home showing, so its cover can be tapped.
        host.click("Cancel");
        host.click("imgcover");
        host.top(EpisodeActivity.class);
        assertTrue(host.screen(), host.shows("Star Hero | Aung Studio | A boy from the rice fields finds a fallen star."));
        // Each episode shows its title and a price, or "free".
        assertTrue(host.screen(), host.shows("The Fallen Star | free | First Flight | 10 | Night Raid | 15 | 20"));
        host.click("Night Raid");
        host.top(PurchaseAcitivity.class);
        assertTrue(host.screen(), host.shows("Night Raid | 2 pages | 0.1 MB | 15 | 20"));
    }

    @Test
    public void theSameFreeEpisodeOpensAgainAfterBack() {
        host.signIn("Red1001");
        host.start(new Intent(Intent.ACTION_VIEW, Uri.parse("ads://episode/Star_Hero")).setClass(Host.app(), EpisodeActivity.class), -1);
        host.settle();
        // Running twice checks that the same free episode opens its page again after backing out.
        for (int i = 0; i < 2; i++) {
            host.click("The Fallen Star");
            host.top(PurchaseAcitivity.class);
            assertTrue(host.screen(), host.shows("The Fallen Star | 3 pages | 0.1 MB | Free | Get It For FREE!"));
            host.back();
        }
    }

    @Test
    public void aCouponDiscountShowsOnEveryPaidEpisode() {
        String code = Host.newUser();
        // Claiming SALE20 before sign-in takes 20 % off the paid episodes (10 becomes 8, 15
        // becomes 12), and the percentage also shows on the free one.
        Host.api("couponclaim", "userid", code, "ticket", "SALE20");
        host.signIn(code);
        host.start(new Intent(Intent.ACTION_VIEW, Uri.parse("ads://episode/Star_Hero")).setClass(Host.app(), EpisodeActivity.class), -1);
        host.settle();
        assertTrue(host.screen(), host.shows("The Fallen Star | free | 20 % | First Flight | 8 | 20 % | Night Raid | 12 | 20"));
    }

    @Test
    public void anAppLinkLoadsTheSeriesByNameAndTheBottomOfTheGridLoadsTheNextPage() throws Exception {
        // Series 901 gets episodes 9001 to 9031 with numbers 1 to 31; the finally block deletes
        // both so later tests never see them.
        Host.sql("INSERT OR IGNORE INTO series(id, titleeng, titlemm, colorcode, creator) VALUES (901, 'Paper Kite', 'Paper Kite', '#000000', 'Kyaw Ink')");
        Host.sql("WITH RECURSIVE n(i) AS (SELECT 1 UNION ALL SELECT i + 1 FROM n WHERE i < 31) "
                + "INSERT OR IGNORE INTO episodes(id, seriesid, number, page) SELECT 9000 + i, 901, i, 1 FROM n");
        try {
            host.signIn("Red1001");
            // An underscore in the link stands for a space in the series name.
            host.start(new Intent(Intent.ACTION_VIEW, Uri.parse("ads://episode/Paper_Kite")).setClass(Host.app(), EpisodeActivity.class), -1);
            host.settle();
            assertTrue(host.screen(), host.shows("Paper Kite | Kyaw Ink | Share this book on facbook and get 5 coins bonus! | Ep 1 | free"));
            GridView grid = host.top().findViewById(R.id.gridepisode);
            assertEquals(30, grid.getCount());
            // Scrolling to the bottom of scrollView loads the next page, taking the grid from 30
            // items to 31.
            host.scroll(host.find("scrollView"));
            assertEquals(31, grid.getCount());
        } finally {
            Host.sql("DELETE FROM episodes WHERE seriesid = 901");
            Host.sql("DELETE FROM series WHERE id = 901");
        }
    }
}

package com.norvizo.whitemerakcomic.activity;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.iarcuschin.simpleratingbar.SimpleRatingBar;
import com.norvizo.whitemerakcomic.Host;
import com.norvizo.whitemerakcomic.R;
import com.norvizo.whitemerakcomic.data.DataEpisode;
import com.norvizo.whitemerakcomic.data.SaveData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PurchaseAcitivityTest {
    private final Host host = new Host();

    @Before
    public void setUp() {
        Host.server();
        SaveData.getInstance(Host.app()).add("language", "english");
        SaveData.getInstance(Host.app()).add("code", "Red1001");
        SaveData.getInstance(Host.app()).add("id", "1");
    }

    private void open(String bookid) {
        // The book id is the last path segment of the URI, and setClass pins the view intent to
        // PurchaseAcitivity.
        host.start(new Intent(Intent.ACTION_VIEW, Uri.parse("ads://purchaseWithCoin/" + bookid)).setClass(Host.app(), PurchaseAcitivity.class), -1);
        host.settle();
    }

    @Test
    public void episodePageShowsDetailsStarsNewestCommentsAndSample() {
        open("4");
        assertTrue(host.screen(), host.shows("Full Moon | 2 pages | 0.1 MB | With sound | Free | Get It For FREE!"));
        assertTrue(host.screen(), host.shows("1 comment | Red1001 | The cat is so cute."));
        // Ratings are compared with zero tolerance: episode 4 must show 5 stars and episode 1 must
        // show 3.8.
        assertEquals(5f, ((SimpleRatingBar) host.top().findViewById(R.id.rating)).getRating(), 0f);
        open("1");
        assertEquals(3.8f, ((SimpleRatingBar) host.top().findViewById(R.id.rating)).getRating(), 0f);
        open("9");
        // Episode 9 has no ratings and no comments, so both placeholders show.
        assertTrue(host.screen(), host.shows("The Golden Gate | 2 pages | 0.1 MB | Rated: 13+ | 20 | Buy Now | Rating: | No Rating Yet."));
        assertTrue(host.screen(), host.shows("Be first to write a comment"));
        // Tapping the sample shows the full-size view. Back must hide it and keep
        // PurchaseAcitivity open rather than leave the screen.
        host.click("imgsample");
        assertEquals(View.VISIBLE, host.top().findViewById(R.id.imgsampleview).getVisibility());
        host.back();
        assertEquals(View.GONE, host.top(PurchaseAcitivity.class).findViewById(R.id.imgsampleview).getVisibility());
        assertTrue(host.screen(), host.shows("The Golden Gate"));
    }

    @Test
    public void priceTakesTheDiscountAndTheButtonFollowsDeskDownloadsAndBooks() {
        String code = Host.newUser();
        Host.api("couponclaim", "userid", code, "ticket", "SALE20");
        SaveData save = SaveData.getInstance(Host.app());
        save.add("code", code);
        open("3");
        // With SALE20 claimed, the price of 15 shows as 12 after 20% off.
        assertTrue(host.screen(), host.shows("Night Raid | 2 pages | 0.1 MB | 12 | 20 | Buy Now"));
        // Each step changes one local list and reopens the page: an id on the desk makes it free,
        // an entry in the downloading list shows Downloading..., and a saved book shows Read Now.
        save.add("desk", "3");
        open("3");
        assertTrue(host.screen(), host.shows("Free | Get It For FREE!"));
        DataEpisode nightRaid = new DataEpisode("3", "Star Hero", "Star Hero", "3", "Night Raid", "Night Raid", "15", "20",
                "0", "", "", "0.1", "2", 0, 0, 0, 0, "none");
        save.saveDownloading(nightRaid);
        open("3");
        assertTrue(host.screen(), host.shows("Downloading..."));
        save.clearDownloading("");
        save.saveBooks(nightRaid);
        open("3");
        assertTrue(host.screen(), host.shows("Read Now"));
    }

    @Test
    public void failedLoadsEndInErrorDialogs() {
        // An unknown id ends in "Error Loading Book", while a failed couponcheck for a known id
        // ends in the shorter "Error Loading".
        open("999");
        assertTrue(host.screen(), host.shows("dialog: | Error Loading Book | Please Try Again"));
        host.failing = "couponcheck";
        open("1");
        assertTrue(host.screen(), host.shows("dialog: | Error Loading | Please Try Again"));
    }

    @Test
    public void failedCommentsAreNotAskedForAgainAtOnce() {
        // With comment requests failing, the page still shows its title, and commentcount and
        // commentselect are each sent exactly once, so a failure brings no immediate retry.
        host.failing = "comment";
        open("4");
        assertTrue(host.screen(), host.shows("Full Moon"));
        assertEquals(1, host.sent("commentcount"));
        assertEquals(1, host.sent("commentselect"));
    }
}

/*
 * Drives the rating screen under Robolectric against a local server that Host starts, with a fresh
 * account whose code and English language are saved before each test. The rate helper opens the
 * screen with a seeded episode and waits until the loading text is gone, so every assertion reads
 * a populated screen. The count helper reads the item count of one of the screen's recycler lists.
 * Tests cover sending a changed star rating on Done and reading it back through the API, the
 * end-of-series messages, a failed load followed by Retry, and a tap on a cell after scrolling.
 */
package com.norvizo.whitemerakcomic.activity;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.iarcuschin.simpleratingbar.SimpleRatingBar;
import com.norvizo.whitemerakcomic.Host;
import com.norvizo.whitemerakcomic.R;
import com.norvizo.whitemerakcomic.data.DataEpisode;
import com.norvizo.whitemerakcomic.data.SaveData;

import org.json.JSONArray;
import org.json.JSONException;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class RatingActivityTest {
    private final Host host = new Host();
    private String code;

    @Before
    public void setUp() {
        Host.server();
        // A new account per test makes the per-user rating select in the first test return exactly
        // the one row sent there.
        code = Host.newUser();
        SaveData.getInstance(Host.app()).add("language", "english");
        SaveData.getInstance(Host.app()).add("code", code);
    }

    /** The rating screen as the viewer opens it past the last page of a seeded episode. */
    private SimpleRatingBar rate(String id, int last) {
        // The id fills both the first and fourth arguments and last fills the second int argument;
        // everything else is fixed, so tests differ only by id and last.
        DataEpisode episode = new DataEpisode(id, "Star Hero", "Star Hero", id, "-", "-", "0", "0", "", "", "", "0.1", "2", 0, last, 0, 0, "none");
        host.start(new Intent(Host.app(), RatingActivity.class).putExtra("epdata", episode), -1);
        // Waiting for "Loading..." to disappear means the server replies are applied before the
        // caller reads the rating bar or the lists.
        host.until(() -> !host.shows("Loading..."));
        return host.top().findViewById(R.id.rating);
    }

    private int count(int list) {
        return ((RecyclerView) host.top().findViewById(list)).getAdapter().getItemCount();
    }

    @Test
    public void changedStarsAreSentOnLeavingAndTheEpisodePageAveragesThemAndANextEpisodeOpensItsPage() throws JSONException {
        SimpleRatingBar stars = rate("1", 0);
        assertTrue(host.shows("Next Episodes") && host.shows("Share this book on facbook and get 10 coins bonus!"));
        assertEquals(2, count(R.id.rvnextepisodes));
        assertTrue(count(R.id.rvmostdownloaded) > 0);
        assertEquals(0f, stars.getRating(), 0);
        // The touch at 70% of the bar's width is what produces the 4.0 stored below.
        host.touch(stars, stars.getWidth() * 0.7f, 10);
        // The rating goes out on leaving with Done, and the select then returns it as the string
        // "4.0".
        host.click("Done");
        assertEquals("[{\"stars\":\"4.0\"}]", Host.api("book/rating/select", "bookid", "1", "userid", code));

        // Reopening the same episode loads the stored rating back into the bar.
        assertEquals(4f, rate("1", 0).getRating(), 0);
        // The reopened screen's episode object is kept so the purchase page can later be opened
        // with what the rating screen held.
        DataEpisode rated = host.top(RatingActivity.class).epData;
        // Tapping the cover of a next episode opens the purchase screen for episode "2".
        host.click("imgepisodecover");
        assertEquals("2", host.top(PurchaseAcitivity.class).data.getId());
        host.start(new Intent(Host.app(), PurchaseAcitivity.class).putExtra("epdata", rated).putExtra("screenname", "home/"), -1);
        host.until(() -> host.shows("Rating:"));
        // The select with userid "0" returns the rows the page average is checked against; rows of
        // 4.0 and 3.0, for example, sum to 7.0 and give 3.5, and the page's bar must match within
        // 0.1.
        JSONArray rows = new JSONArray(Host.api("book/rating/select", "bookid", "1", "userid", "0"));
        float sum = 0;
        for (int i = 0; i < rows.length(); i++) sum += Float.parseFloat(rows.getJSONObject(i).getString("stars"));
        assertEquals(sum / rows.length(), ((SimpleRatingBar) host.top().findViewById(R.id.rating)).getRating(), 0.1);
    }

    @Test
    public void withoutNextEpisodesAGoingOnSeriesSaysComingSoonAndAFinishedOneSaysNothing() {
        rate("3", 0);
        assertTrue(host.shows("New Episode Coming Soon!"));
        rate("7", 1);
        assertFalse(host.shows("New Episode Coming Soon!") || host.shows("Next Episodes"));
    }

    @Test
    public void failedLoadsAreNotRepeatedByThemselvesAndRetryLoadsTheScreenAgain() {
        // Requests under api/book/ fail while this is set, so every book call the screen makes
        // fails.
        host.failing = "api/book/";
        rate("1", 0);
        assertTrue(host.shows("Connection Error! Please Try Again"));
        // A single rating select shows the screen did not retry on its own after the error.
        assertEquals(1, host.sent("book/rating/select"));
        host.failing = null;
        // Retry loads the screen again, which is the second rating select counted below.
        host.click("Retry");
        host.until(() -> count(R.id.rvmostdownloaded) > 0);
        assertEquals(2, count(R.id.rvnextepisodes));
        assertEquals(2, host.sent("book/rating/select"));
    }

    @Test
    public void aMostDownloadedCellTappedAfterScrollingOpensItsOwnEpisode() {
        rate("1", 0);
        RecyclerView list = host.top().findViewById(R.id.rvmostdownloaded);
        // Scrolling to the last item makes the first laid-out child a later item, so its adapter
        // position, not the child index, names the episode the click must open.
        list.scrollToPosition(count(R.id.rvmostdownloaded) - 1);
        host.settle();
        View cell = list.getChildAt(0);
        int position = list.getChildAdapterPosition(cell);
        assertTrue(position > 0);
        // The expected id is read by reflection from the activity's private datasMostDownloaded
        // list at that adapter position.
        String id = ReflectionHelpers.<List<DataEpisode>>getField(host.top(), "datasMostDownloaded").get(position).getId();
        cell.performClick();
        host.settle();
        assertEquals(id, host.top(PurchaseAcitivity.class).data.getId());
    }
}

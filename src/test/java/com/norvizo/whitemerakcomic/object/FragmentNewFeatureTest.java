/*
 * Tests the home screen of an existing user after sign-in: the banner of featured series with its
 * dot indicator, the sections and bookmarks, the banner advancing by itself, pull-to-refresh,
 * paging on scroll, and retry after a server failure. Two further tests cover a reply that arrives
 * after home is destroyed and a language switch made before the sections load. Failures come from
 * host.failing, and host.sent counts requests.
 */
package com.norvizo.whitemerakcomic.object;

import android.app.Activity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.norvizo.whitemerakcomic.Host;
import com.norvizo.whitemerakcomic.R;
import com.norvizo.whitemerakcomic.activity.EpisodeActivity;
import com.norvizo.whitemerakcomic.data.DataBookmark;
import com.norvizo.whitemerakcomic.data.SaveData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FragmentNewFeatureTest {
    /**
     * Series titles in banner page order: five pages for three series, with the first two repeated
     * at the end. Page i lights dot (i + 2) % 3. For example, page 2 (Moon Cat) lights dot 1, and
     * page 3 (Iron Monk) lights dot 2, the same as page 0.
     */
    private static final String[] BANNER = {"Iron Monk", "Star Hero", "Moon Cat", "Iron Monk", "Star Hero"};
    private final Host host = new Host();

    @Before
    public void setUp() {
        Host.server();
    }

    @Test
    public void homeShowsBannerSectionsAndBookmarksAndTheBannerOpensItsSeries() {
        // A saved bookmark is what brings the Continue Reading section.
        SaveData.getInstance(Host.app()).saveBookmark(new DataBookmark(1, 2, 0, "Star Hero", 1));
        Activity home = host.signIn("Red1001");
        host.back();
        host.click("Cancel");
        Banner banner = home.findViewById(R.id.banner);
        assertEquals(5, banner.getAdapter().getCount());
        assertEquals(3, ((LinearLayout) home.findViewById(R.id.llindicator)).getChildCount());
        assertTrue(host.screen(), host.shows("Continue Reading | New Releases | 3 | 2 | 2 | Popular | Classics"));

        // The tap lands on the page in view.
        View page = banner.getChildAt(0);
        // Banner pages lie side by side, so the page in view is the child whose left edge is
        // nearest the banner's scroll offset.
        for (int i = 0; i < banner.getChildCount(); i++) {
            View v = banner.getChildAt(i);
            if (Math.abs(v.getLeft() - banner.getScrollX()) < Math.abs(page.getLeft() - banner.getScrollX())) page = v;
        }
        // The page index is its left edge over the banner width; a left edge of twice the width
        // gives index 2, Moon Cat.
        String shown = BANNER[page.getLeft() / banner.getWidth()];
        page.findViewById(R.id.imgfeature).performClick();
        host.settle();
        assertEquals(shown, host.top(EpisodeActivity.class).getSupportActionBar().getTitle().toString());
    }

    @Test
    public void bannerAdvancesByItselfAndRefreshKeepsOneSetOfSectionsAndDots() throws Exception {
        Activity home = host.signIn("Red1001");
        Banner banner = home.findViewById(R.id.banner);
        LinearLayout dots = home.findViewById(R.id.llindicator);
        int first = banner.getCurrentItem();
        // Runs the main looper for four real seconds so the banner's own timer moves it on at
        // least once.
        long end = System.currentTimeMillis() + 4000;
        while (System.currentTimeMillis() < end) host.step();
        host.settle();
        assertNotEquals(first, banner.getCurrentItem());
        int lit = (banner.getCurrentItem() + 2) % 3;
        assertEquals(R.drawable.indicatoron, shadowOf(((ImageView) dots.getChildAt(lit)).getDrawable()).getCreatedFromResId());

        LinearLayout main = home.findViewById(R.id.llmain);
        // A refresh must rebuild in place: the same number of children in the main layout and
        // still three dots, not a second set.
        int children = main.getChildCount();
        SwipeRefreshLayout swipe = home.findViewById(R.id.episode_swipe_refresh_layout);
        host.pull(swipe);
        assertFalse(swipe.isRefreshing());
        assertEquals(3, dots.getChildCount());
        assertEquals(children, main.getChildCount());
    }

    @Test
    public void retryLoadsTheCatalogueAfterTheServerFailed() {
        host.failing = "book/serie/";
        host.signIn("Red1001");
        assertTrue(host.screen(), host.shows("Connection Error! | Retry"));
        assertFalse(host.shows("New Releases"));
        host.failing = null;
        host.click("Retry");
        assertTrue(host.screen(), host.shows("New Releases") && !host.shows("Retry"));
    }

    @Test
    public void scrollingToTheEndAsksForTheNextPage() {
        host.signIn("Red1001");
        host.scroll(host.find("scrollView"));
        assertEquals(2, host.sent("book/serie/listing"));
    }

    @Test
    public void refreshesThatFailOrFindNoFeaturesKeepTheSections() {
        Activity home = host.signIn("Red1001");
        SwipeRefreshLayout swipe = home.findViewById(R.id.episode_swipe_refresh_layout);
        // With the listing failing, the pull adds just one request to the initial load's one, so
        // the count is 2 and there is no repeat.
        host.failing = "book/serie/listing";
        host.pull(swipe);
        assertEquals(2, host.sent("book/serie/listing"));
        host.failing = null;
        // Marking every featured series as 2 leaves the server with no features, so the refreshed
        // banner must end up empty while the sections stay. The finally block restores the
        // features.
        Host.sql("UPDATE series SET featured = 2 WHERE featured = 1");
        try {
            host.pull(swipe);
            long end = System.currentTimeMillis() + 4000;
            while (System.currentTimeMillis() < end) host.step();
        } finally {
            Host.sql("UPDATE series SET featured = 1 WHERE featured = 2");
        }
        assertEquals(0, ((Banner) home.findViewById(R.id.banner)).getAdapter().getCount());
        assertTrue(host.screen(), host.shows("New Releases") && !host.shows("Retry"));
    }

    @Test
    public void aReplyThatArrivesAfterHomeClosedIsDropped() {
        Activity home = host.signIn("Red1001");
        // Calls the swipe layout's private refresh listener directly to start a refresh without a
        // pull gesture.
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(
                home.findViewById(R.id.episode_swipe_refresh_layout), "mListener").onRefresh();
        // Takes home off host's stack and destroys it before the refresh reply is handled; the
        // listing count must stay at the initial load's single request.
        host.stack.remove(0).pause().stop().destroy();
        host.settle();
        assertEquals(1, host.sent("book/serie/listing"));
    }

    @Test
    public void theLanguageChangesBeforeTheSectionsArrive() {
        host.failing = "book/serie/";
        host.signIn("Red1001");
        // The language is switched while the catalogue has failed; after Retry the sections must
        // already carry the expected Myanmar text.
        host.menu("Myanmar");
        host.failing = null;
        host.click("Retry");
        assertTrue(host.screen(), host.shows("\u1021\u101e\u1005\u1039\u1019\u103a\u102c\u1038"));
    }
}

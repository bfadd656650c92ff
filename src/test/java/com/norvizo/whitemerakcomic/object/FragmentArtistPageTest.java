/*
 * Drives the artist feed opened through btnCross and "New Gens" after sign-in: the monthly
 * leaderboard, posts with up to three thumbnails, pull-to-refresh, paging on scroll and recovery
 * from failed requests. Posts are inserted straight into the server database with Host.sql, and
 * the rows of the "listArtist" ListView are then read by view id. Failures are simulated by
 * setting host.failing to part of a request path, and host.sent counts the requests made.
 */
package com.norvizo.whitemerakcomic.object;

import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.norvizo.whitemerakcomic.Host;
import com.norvizo.whitemerakcomic.R;
import com.norvizo.whitemerakcomic.activity.ArtistPostViewActivity;
import com.norvizo.whitemerakcomic.data.DataPost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class FragmentArtistPageTest {
    private final Host host = new Host();

    @Before
    public void setUp() {
        Host.server();
    }

    /**
     * The SELECT on users turns the insert into a no-op when no user has the given code. imgcount
     * is the picture count the row's thumbnails are built from.
     */
    private static void post(String code, String title, int pictures) {
        Host.sql("INSERT INTO posts(userid, title, description, imgcount, created_at, updated_at) "
                + "SELECT id, ?, '', ?, '2025-01-02 10:00:00', '2025-01-02 10:00:00' FROM users WHERE code = ?", title, "" + pictures, code);
    }

    /**
     * Searches only the rows currently laid out, not every item in the adapter; a miss fails with
     * a dump of the screen.
     */
    private View row(String title) {
        ListView list = (ListView) host.find("listArtist");
        for (int i = 0; i < list.getChildCount(); i++) {
            if (text(list.getChildAt(i), R.id.tvTitle).equals(title)) return list.getChildAt(i);
        }
        throw new AssertionError("no post " + title + " on\n" + host.screen());
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void feedShowsTheLeaderboardAndPostsWithUpToThreeThumbnails() {
        String me = Host.newUser();
        post(me, me + " one", 1);
        post(me, me + " five", 5);
        host.signIn(me);
        host.click("btnCross");
        host.click("New Gens");
        host.until(() -> host.shows(me + " five"));
        assertTrue(host.shows("Top Artists of the Month | 1 Dec - 31 Dec | Artist | VOTE | TITLE | Red1001 | 2 | My first drawing"));
        // With 5 pictures the row shows three thumbnails and "+2" for the rest (5 - 3). With 1
        // picture the second thumbnail and the image block are hidden, the empty description is
        // hidden too, and no comments gives the "Be first" text.
        View five = row(me + " five"), one = row(me + " one");
        assertEquals(me, text(five, R.id.tvUser));
        assertEquals("+2", text(five, R.id.tvExtra));
        assertEquals(View.VISIBLE, five.findViewById(R.id.img3).getVisibility());
        assertEquals(View.GONE, one.findViewById(R.id.img2).getVisibility());
        assertEquals(View.GONE, one.findViewById(R.id.rlImg).getVisibility());
        assertEquals(View.GONE, one.findViewById(R.id.tvdescrip).getVisibility());
        assertEquals("Be first to write a comment", text(one, R.id.tvCommentCount));
        host.click("Rules & Regulations");
        assertTrue(host.shows("Rules And Regulations | Rules  1. Be kind to other artists."));
        host.back();
        host.click("My first drawing");
        // "My first drawing" is the leaderboard's entry; clicking it opens the post view with that
        // post (id 1) as PostData.
        assertEquals("1", ((DataPost) host.top(ArtistPostViewActivity.class).getIntent().getSerializableExtra("PostData")).getId());
    }

    @Test
    public void pullRefreshesAndScrollingToTheEndLoadsTheNextPage() throws ReflectiveOperationException {
        String me = Host.newUser();
        host.signIn(me);
        host.click("btnCross");
        host.click("New Gens");
        ListView list = (ListView) host.find("listArtist");
        host.until(() -> list.getCount() > 0);
        // The recursive query counts 1 to 31 and inserts one post per number, titled with the
        // user's code and the number. Since a page holds 30 rows, the pull shows post 31 first and
        // 30 rows in all. Scrolling then loads the next page, whose first row at index 30 is post
        // 1.
        Host.sql("WITH RECURSIVE n(i) AS (SELECT 1 UNION ALL SELECT i + 1 FROM n WHERE i < 31) "
                + "INSERT INTO posts(userid, title, description, imgcount, created_at, updated_at) "
                + "SELECT u.id, u.code || ' ' || n.i, '', 1, '2025-01-03 10:00:00', '2025-01-03 10:00:00' FROM n, users u WHERE u.code = ?", me);
        // The ScrollView is the list's grandparent and the swipe layout sits above it; these casts
        // depend on that nesting.
        ScrollView scroll = (ScrollView) list.getParent().getParent();
        host.pull((View) scroll.getParent());
        host.until(() -> text(list.getChildAt(0), R.id.tvTitle).equals(me + " 31"));
        assertEquals(30, list.getCount());
        host.scroll(scroll);
        host.until(() -> list.getCount() > 30);
        assertEquals(me + " 1", text(list.getChildAt(30), R.id.tvTitle));
    }

    @Test
    public void aRefreshWhoseLeadersOrPostsFailStopsWithoutAskingAgain() {
        host.signIn(Host.newUser());
        host.click("btnCross");
        host.click("New Gens");
        ListView list = (ListView) host.find("listArtist");
        host.until(() -> list.getCount() > 0);
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) list.getParent().getParent().getParent();
        // For each request in turn: with that request failing, a pull must send it exactly once
        // more and leave the refresh indicator off, with no automatic second try.
        for (String api : new String[]{"post/leader/load", "post/load"}) {
            long sent = host.sent(api);
            host.failing = api;
            host.pull(swipe);
            assertEquals(sent + 1, host.sent(api));
            assertFalse(swipe.isRefreshing());
        }
    }

    @Test
    public void retryAfterAConnectionErrorLoadsTheFeed() {
        host.signIn(Host.newUser());
        host.click("btnCross");
        // "/api/" matches every API request, so opening the feed shows the connection error;
        // clearing it and pressing Retry must load the feed.
        host.failing = "/api/";
        host.click("New Gens");
        assertTrue(host.shows("Connection Error! | Retry"));
        host.failing = null;
        host.click("Retry");
        assertTrue(host.shows("Top Artists of the Month"));
        assertTrue(!host.shows("Connection Error!"));
    }

    @Test
    public void retryAfterAFailedRefreshWhenThereIsNoLeaderPeriod() {
        // An empty leader period is the case under test. The finally block restores the value
        // other tests assert on, before the final check runs.
        Host.sql("UPDATE settings SET value = '' WHERE key = 'leader_period'");
        try {
            String me = Host.newUser();
            post(me, me + " art", 1);
            host.signIn(me);
            host.click("btnCross");
            host.click("New Gens");
            host.until(() -> host.shows(me + " art"));
            ScrollView scroll = (ScrollView) host.find("listArtist").getParent().getParent();
            // Only the period request fails during the pull; after Retry the posts must show and
            // Retry must be gone.
            host.failing = "post/leader/period";
            host.pull((View) scroll.getParent());
            host.failing = null;
            host.click("Retry");
        } finally {
            Host.sql("UPDATE settings SET value = ? WHERE key = 'leader_period'", "Top Artists of the Month<br>1 Dec - 31 Dec");
        }
        assertTrue(host.screen(), host.shows(" art | Views") && !host.shows("Retry"));
    }
}

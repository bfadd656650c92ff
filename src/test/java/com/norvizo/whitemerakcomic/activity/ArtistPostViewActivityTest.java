/*
 * Checks the full-screen post viewer that opens from a feed row. A post with a set number of
 * pictures is seeded for a new user, the feed is opened, a picture in the first row is tapped, and
 * the tests swipe the pager page by page. Swiping past the last page is expected to open the
 * voting screen, and a post deleted after the feed loaded is expected to show an error instead.
 */
package com.norvizo.whitemerakcomic.activity;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.TextView;

import com.norvizo.whitemerakcomic.Host;
import com.norvizo.whitemerakcomic.R;
import com.norvizo.whitemerakcomic.lib.TouchImageView;
import com.norvizo.whitemerakcomic.object.PostView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ArtistPostViewActivityTest {
    private final Host host = new Host();

    @Before
    public void setUp() {
        Host.server();
    }

    /**
     * The title is prefixed with the new user's code so the row can be told apart from other
     * posts. The method waits until the first feed row carries that title, so the seeded post has
     * to come first in the feed.
     */
    private void openFeedWithAPost(String title, int pictures) {
        String me = Host.newUser();
        Host.sql("INSERT INTO posts(userid, title, description, imgcount, created_at, updated_at) "
                + "SELECT id, ?, '', ?, '2025-01-02 10:00:00', '2025-01-02 10:00:00' FROM users WHERE code = ?", me + title, "" + pictures, me);
        host.signIn(me);
        host.click("btnCross");
        host.click("New Gens");
        ListView list = (ListView) host.find("listArtist");
        host.until(() -> ((TextView) list.getChildAt(0).findViewById(R.id.tvTitle)).getText().toString().equals(me + title));
    }

    /**
     * Clicks the view with this id inside the first feed row, which openFeedWithAPost has made the
     * seeded post.
     */
    private void tap(int id) {
        ((ListView) host.find("listArtist")).getChildAt(0).findViewById(id).performClick();
        host.settle();
    }

    /** A finger swipes the pager to the left; the frames that follow let the page settle. */
    private void swipe(View pager) {
        // Ten moves of 20 pixels carry the finger 200 pixels left over 120 milliseconds before it
        // lifts.
        long t = SystemClock.uptimeMillis();
        float x = pager.getWidth() / 2f, y = pager.getHeight() / 2f;
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            pager.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x - 20 * i, y, 0));
        }
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, x - 200, y, 0));
        // Sixty 16-millisecond frames, about one second in all, give the fling time to finish;
        // computeScroll advances the pager's scroll on each frame.
        for (int i = 0; i < 60; i++) {
            pager.computeScroll();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        }
        host.settle();
    }

    @Test
    public void picturesPageAndSwipingPastTheLastOpensVoting() {
        openFeedWithAPost(" two pictures", 2);
        tap(R.id.img2);
        ArtistPostViewActivity view = host.top(ArtistPostViewActivity.class);
        // The viewer window must carry FLAG_SECURE.
        assertTrue((view.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);
        PostView pager = (PostView) view.findViewById(R.id.postView);
        assertEquals(2, pager.getAdapter().getCount());
        assertTrue(pager.getChildAt(0) instanceof TouchImageView);
        // The first swipe moves from page 0 to page 1. The second goes past the last page and is
        // expected to open PostVotingActivity, which shows one view and no votes.
        swipe(pager);
        assertEquals(1, pager.getCurrentItem());
        swipe(pager);
        host.top(PostVotingActivity.class);
        host.until(() -> host.shows("Views | 1 | Votes | 0"));
    }

    @Test
    public void anotherPostViewLeavesTheLastPageOfThisOne() {
        openFeedWithAPost(" two pages", 2);
        tap(R.id.img2);
        ArtistPostViewActivity view = host.top(ArtistPostViewActivity.class);
        // A second PostView, built on the same activity with a single page, must not change where
        // this pager's last page is: it still takes two swipes to reach voting.
        new PostView(view).init(view, new ArrayList<>(Collections.singletonList("one page")), "1");
        PostView pager = (PostView) view.findViewById(R.id.postView);
        swipe(pager);
        host.top(ArtistPostViewActivity.class);
        assertEquals(1, pager.getCurrentItem());
        swipe(pager);
        host.top(PostVotingActivity.class);
    }

    @Test
    public void aDeletedPostSaysSo() {
        openFeedWithAPost(" deleted", 1);
        // The post is marked deleted after the feed has loaded it, so the feed still lists it and
        // the tap has to learn of the deletion from the server.
        Host.sql("UPDATE posts SET deleted = 1 WHERE title LIKE ?", "% deleted");
        tap(R.id.img1);
        assertTrue(host.shows("Invalid | Post has been delete."));
        host.click("OK");
        // Confirming the message returns to HomeActivity.
        host.top(HomeActivity.class);
    }
}

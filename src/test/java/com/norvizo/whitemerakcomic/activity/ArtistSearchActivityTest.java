/*
 * Checks artist search and the artist account screen it leads to. One test seeds an artist's post,
 * searches for the artist, and opens their page both from the search result and from the avatar in
 * the feed. The other makes the search request fail, then leaves the screen while a request waits,
 * and expects no further request to be counted.
 */
package com.norvizo.whitemerakcomic.activity;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.norvizo.whitemerakcomic.Host;
import com.norvizo.whitemerakcomic.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ArtistSearchActivityTest {
    private final Host host = new Host();

    @Before
    public void setUp() {
        Host.server();
    }

    @Test
    public void anArtistFoundBySearchOrAvatarShowsTheirPosts() {
        String artist = Host.newUser(), me = Host.newUser();
        Host.sql("INSERT INTO posts(userid, title, description, imgcount, created_at, updated_at) "
                + "SELECT id, ?, '', 1, '2025-01-02 10:00:00', '2025-01-02 10:00:00' FROM users WHERE code = ?", artist + " art", artist);
        host.signIn(me);
        host.click("btnCross");
        host.click("New Gens");
        host.menu("Search");
        host.top(ArtistSearchActivity.class);
        ListView found = (ListView) host.find("gridsearch");
        // Typing the code without its first character must still find exactly one artist, so the
        // search matches part of a name.
        host.type("etsearch", artist.substring(1));
        host.until(() -> found.getCount() == 1);
        // Clearing the text empties the list at once, without waiting for a reply.
        host.type("etsearch", "");
        assertEquals(0, found.getCount());
        host.type("etsearch", artist.substring(1));
        host.click(artist);
        host.top(ArtistAccountAcitivity.class);
        host.until(() -> host.shows(artist + " art"));
        assertTrue(host.shows(artist + " | " + artist));
        // Two backs leave the artist page and then the search screen, returning to the feed.
        host.back();
        host.back();
        ListView feed = (ListView) host.find("listArtist");
        host.until(() -> host.shows(artist + " art"));
        // Only the row whose title is the seeded post has its avatar clicked, since the feed may
        // hold other users' posts.
        for (int i = 0; i < feed.getChildCount(); i++) {
            View row = feed.getChildAt(i);
            if (((TextView) row.findViewById(R.id.tvTitle)).getText().toString().equals(artist + " art")) {
                row.findViewById(R.id.imgprofile).performClick();
            }
        }
        host.settle();
        assertEquals(artist, host.top(ArtistAccountAcitivity.class).getIntent().getStringExtra("artistCode"));
    }

    @Test
    public void aFailedSearchIsSentOnceAndALeftScreenIgnoresItsReply() {
        host.start(new Intent(Host.app(), ArtistSearchActivity.class), -1);
        host.failing = "post/search/artist";
        host.type("etsearch", "Red");
        // The failed search is sent once and not retried, and no loading spinner is left in the
        // layout.
        assertEquals(1, host.sent("post/search/artist"));
        assertTrue(host.find("loadingSpinner") == null);
        host.failing = null;
        // While requests are held, typing a shorter query and finishing the screen must not add a
        // request, so the count stays at one.
        host.whileRequestsWait(() -> {
            host.type("etsearch", "Re");
            host.top().finish();
            host.settle();
        });
        assertEquals(1, host.sent("post/search/artist"));
    }
}

/*
 * Tests deleting posts from the New Gens list on Home. Posts are inserted straight into the
 * database for fresh users, with each title prefixed by its owner's code so rows from different
 * runs differ. Each test opens a row's popup menu and follows the confirm dialogs. It checks that
 * the row disappears whether the success dialog closes with OK or Back, that the server no longer
 * has the post, and that only the owner's posts offer Delete.
 */
package com.norvizo.whitemerakcomic.activity;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.norvizo.whitemerakcomic.Host;
import com.norvizo.whitemerakcomic.R;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPopupMenu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PostDeleteActivityTest {
    private final Host host = new Host();

    @Before
    public void setUp() {
        Host.server();
    }

    /**
     * Each title becomes the user code followed by the given text, e.g. code + " deleted". Every
     * post has an empty description and imgcount 1.
     */
    private static String newUserWithPosts(String... titles) {
        String me = Host.newUser();
        for (String title : titles) {
            Host.sql("INSERT INTO posts(userid, title, description, imgcount, created_at, updated_at) "
                    + "SELECT id, ?, '', 1, '2025-01-02 10:00:00', '2025-01-02 10:00:00' FROM users WHERE code = ?", me + title, me);
        }
        return me;
    }

    /**
     * Waits for the title to show, then looks only at the list's attached child rows for an exact
     * tvTitle match and taps that row's menu button. A post outside the laid-out rows is not found
     * and the helper throws.
     */
    private void openMenuOf(String title) {
        ListView list = (ListView) host.find("listArtist");
        host.until(() -> host.shows(title));
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (((TextView) row.findViewById(R.id.tvTitle)).getText().toString().equals(title)) {
                row.findViewById(R.id.reportMenu).performClick();
                host.settle();
                return;
            }
        }
        throw new AssertionError("no post " + title);
    }

    @Test
    public void deletingMyPostRemovesItsRow() throws Exception {
        String me = newUserWithPosts(" kept", " deleted");
        // Takes the first post that post/load returns for this user. The last assertion needs that
        // to be the later " deleted" insert, whose id must be gone afterwards.
        String id = new JSONArray(Host.api("post/load", "page", "0", "userid", me)).getJSONObject(0).getString("id");
        host.signIn(me);
        host.click("btnCross");
        host.click("New Gens");
        openMenuOf(me + " deleted");
        // The menu item and the confirm button are both labelled Delete, so Delete is tapped
        // twice.
        host.click("Delete");
        assertTrue(host.shows("Delete Post | Are you sure want to delete this post?"));
        host.click("Delete");
        assertTrue(host.shows("Delete Successful | This Post is deleted."));
        host.click("OK");
        host.top(HomeActivity.class);
        assertTrue(!host.shows(me + " deleted") && host.shows(me + " kept"));
        // post/check answers with the text null for a post that no longer exists.
        assertEquals("null", Host.api("post/check", "postid", id));
    }

    @Test
    public void backOnTheSuccessDialogStillRemovesTheRow() {
        String me = newUserWithPosts(" gone");
        host.signIn(me);
        host.click("btnCross");
        host.click("New Gens");
        openMenuOf(me + " gone");
        host.click("Delete");
        host.click("Delete");
        host.back();
        host.top(HomeActivity.class);
        assertTrue(!host.shows(me + " gone"));
    }

    @Test
    public void onlyMyPostOffersDeleteAndCancelKeepsIt() {
        String artist = newUserWithPosts(" theirs"), me = newUserWithPosts(" mine");
        host.signIn(me);
        host.click("btnCross");
        host.click("New Gens");
        openMenuOf(artist + " theirs");
        // Another user's post offers Report but not Delete.
        assertTrue(host.find("Report") != null && host.find("Delete") == null);
        // Closes the first popup before opening the menu on the user's own post.
        ShadowPopupMenu.getLatestPopupMenu().dismiss();
        openMenuOf(me + " mine");
        host.click("Delete");
        host.click("Cancel");
        host.top(HomeActivity.class);
        assertTrue(host.shows(me + " mine"));
    }
}

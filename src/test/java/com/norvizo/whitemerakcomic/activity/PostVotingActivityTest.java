/*
 * Tests the single-post screen, opened with a postid extra. Posts and comments are seeded directly
 * in the database. The tests check the header counts, which comments are shown, and vote toggling
 * as the server records it. They also check the jump to the comment screen, and the share button
 * both when the post failed to load and when the shared image request fails.
 */
package com.norvizo.whitemerakcomic.activity;

import android.content.Intent;
import android.view.WindowManager;

import com.norvizo.whitemerakcomic.Host;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PostVotingActivityTest {
    private final Host host = new Host();

    @Before
    public void setUp() {
        Host.server();
    }

    @Test
    public void voteTogglesAndTheCountsFollow() throws Exception {
        String artist = Host.newUser(), me = Host.newUser();
        Host.sql("INSERT INTO posts(userid, title, description, imgcount, created_at, updated_at) "
                + "SELECT id, 'Vote me', '', 1, '2025-01-02 10:00:00', '2025-01-02 10:00:00' FROM users WHERE code = ?", artist);
        String id = new JSONArray(Host.api("post/load", "page", "0", "userid", artist)).getJSONObject(0).getString("id");
        // Four comments by the artist make the screen show "4 Comments", comments 4 and 2 but not
        // 1, and a "see more comments" link.
        for (int i = 1; i <= 4; i++) {
            Host.sql("INSERT INTO post_comments(postid, userid, message, created_at) "
                    + "SELECT ?, id, ?, '2025-01-02 11:00:00' FROM users WHERE code = ?", id, "Comment " + i, artist);
        }
        host.signIn(me);
        host.click("btnCross");
        host.start(new Intent(Host.app(), PostVotingActivity.class).putExtra("postid", id), -1);
        host.until(() -> host.shows("4 Comments"));
        assertTrue(host.shows(artist + " | Views | 0 | Votes | 0"));
        assertTrue(host.shows("Comment 4") && host.shows("Comment 2") && !host.shows("Comment 1") && host.shows("see more comments"));
        // The first tap adds a vote, and the server then reports isvoted as "voted"; the second
        // tap takes the vote back to 0.
        host.click("btnVote");
        assertTrue(host.shows("Views | 0 | Votes | 1"));
        JSONObject post = new JSONObject(Host.api("post/view/final", "postid", id, "userid", me));
        assertEquals("voted", post.getString("isvoted"));
        host.click("btnVote");
        assertTrue(host.shows("Views | 0 | Votes | 0"));
        host.click("4 Comments");
        host.top(CommentPostActivity.class);
    }

    @Test
    public void shareWaitsForThePostAndAFailedImageFreesTheScreen() throws Exception {
        String me = Host.newUser();
        host.signIn(me);
        host.click("btnCross");
        // postid "0" has no post, so loading ends in the error dialog. Tapping share and the
        // comment count afterwards must leave PostVotingActivity on top.
        host.start(new Intent(Host.app(), PostVotingActivity.class).putExtra("postid", "0"), -1);
        host.until(() -> host.shows("Connection Error!"));
        host.click("lLFbShare");
        host.click("tvcmtCount");
        host.top(PostVotingActivity.class);

        Host.sql("INSERT INTO posts(userid, title, description, imgcount, created_at, updated_at) "
                + "SELECT id, 'Share me', '', 1, '2025-01-02 10:00:00', '2025-01-02 10:00:00' FROM users WHERE code = ?", me);
        String id = new JSONArray(Host.api("post/load", "page", "0", "userid", me)).getJSONObject(0).getString("id");
        host.start(new Intent(Host.app(), PostVotingActivity.class).putExtra("postid", id), -1);
        host.until(() -> host.shows("Be first to write a comment."));
        // The failing pattern matches this post's image path, so sharing fails while fetching the
        // image and must end in the error dialog.
        host.failing = "/posts/" + id + "/";
        host.click("lLFbShare");
        host.until(() -> host.shows("Connection Error! Please Try Again."));
        // The masked value is 0 only when the FLAG_NOT_TOUCHABLE bit is cleared, meaning the
        // window takes touches again after the failure.
        assertEquals(0, host.top().getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
    }
}

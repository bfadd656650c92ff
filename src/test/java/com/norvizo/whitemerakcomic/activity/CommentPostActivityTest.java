/*
 * Exercises CommentPostActivity, the comments on a user's post, using accounts and rows created
 * for each test. userWithAPost() makes a user with one post and returns the code and the post id,
 * which the tests use for SQL seeding, API checks and the "postid" extra. The screen is reached
 * either from the Home feed's comment button or by starting it directly. Failure handling uses
 * host.failing and host.sent, and the last test changes the JVM's default time zone, restoring it
 * in finally.
 */
package com.norvizo.whitemerakcomic.activity;

import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.norvizo.whitemerakcomic.Host;
import com.norvizo.whitemerakcomic.R;
import com.norvizo.whitemerakcomic.data.SaveData;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.SimpleTimeZone;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class CommentPostActivityTest {
    private final Host host = new Host();

    @Before
    public void setUp() {
        Host.server();
    }

    /** A new user with one post; returns the user and the post id. */
    private static String[] userWithAPost() throws Exception {
        // The post title is the code plus " talk", which the feed test waits for. The id comes
        // from page 0 of that user's posts, where the only post sits at index 0.
        String me = Host.newUser();
        // The two ? parameters bind in order, to the title and then to the code that selects the
        // user row.
        Host.sql("INSERT INTO posts(userid, title, description, imgcount, created_at, updated_at) "
                + "SELECT id, ?, '', 1, '2025-01-02 10:00:00', '2025-01-02 10:00:00' FROM users WHERE code = ?", me + " talk", me);
        return new String[]{me, new JSONArray(Host.api("post/load", "page", "0", "userid", me)).getJSONObject(0).getString("id")};
    }

    @Test
    public void aCommentFromTheFeedAppearsAndTheRowCountFollows() throws Exception {
        String[] me = userWithAPost();
        host.signIn(me[0]);
        // btnCross closes Home's offer so the "New Gens" tab can be clicked.
        host.click("btnCross");
        host.click("New Gens");
        ListView feed = (ListView) host.find("listArtist");
        host.until(() -> host.shows(me[0] + " talk"));
        // The row at index 0 is taken to be the new post, and its comment button opens the comment
        // screen.
        feed.getChildAt(0).findViewById(R.id.etComment).performClick();
        host.settle();
        host.top(CommentPostActivity.class);
        host.click("Send");
        // Sending from an empty box stores nothing: the API still answers the text "null" for this
        // post's comments.
        assertEquals("null", Host.api("post/comment/load", "page", "0", "postid", me[1]));
        host.type("etcomment", "Nice lines");
        host.click("Send");
        assertTrue(host.shows("1 comment | " + me[0] + " | Nice lines"));
        host.back();
        host.top(HomeActivity.class);
        // Back on Home, the same feed row's count reads "1 comment".
        assertEquals("1 comment", ((TextView) feed.getChildAt(0).findViewById(R.id.tvCommentCount)).getText().toString());
    }

    @Test
    public void scrollingToTheLastCommentLoadsTheNextPage() throws Exception {
        String[] me = userWithAPost();
        // Seeds 31 comments on the post, all by the same user with the same timestamp.
        Host.sql("WITH RECURSIVE n(i) AS (SELECT 1 UNION ALL SELECT i + 1 FROM n WHERE i < 31) "
                + "INSERT INTO post_comments(postid, userid, message, created_at) "
                + "SELECT ?, u.id, 'Comment ' || n.i, '2025-01-02 11:00:00' FROM n, users u WHERE u.code = ?", me[1], me[0]);
        host.signIn(me[0]);
        host.start(new Intent(Host.app(), CommentPostActivity.class).putExtra("postid", me[1]), -1);
        ListView list = (ListView) host.find("listcomment");
        // Loading is asynchronous, so the test waits until the first page of 30 rows is in.
        host.until(() -> list.getCount() == 30);
        // The label counts all 31 while only 30 rows are loaded, and "Comment 31" is shown first.
        assertTrue(host.shows("31 comments | " + me[0] + " | Comment 31"));
        list.setSelection(29);
        host.until(() -> list.getCount() == 31);
    }

    @Test
    public void aFailedLoadOrSendIsShownOnceAndTheTextIsKept() throws Exception {
        String[] me = userWithAPost();
        SaveData.getInstance(Host.app()).add("code", me[0]);
        // The comment load fails first; the insert is made to fail after OK.
        host.failing = "post/comment/load";
        host.start(new Intent(Host.app(), CommentPostActivity.class).putExtra("postid", me[1]), -1);
        host.settle();
        assertTrue(host.shows("Connection Error! Please Try Again."));
        assertEquals(1, host.sent("post/comment/load"));
        host.click("OK");
        host.failing = "post/comment/insert";
        host.type("etcomment", "Lost words");
        host.click("Send");
        assertTrue(host.shows("Connection Error! Please Try Again."));
        assertEquals(1, host.sent("post/comment/insert"));
        assertEquals("Lost words", ((TextView) host.find("etcomment")).getText().toString());
        // The refresh spinner is off after the failed send.
        assertFalse(((SwipeRefreshLayout) host.find("comment_swipe_refresh_layout")).isRefreshing());
    }

    @Test
    public void aCommentFromEarlierTodayIsLabelledToday() throws Exception {
        String[] me = userWithAPost();
        Host.sql("INSERT INTO post_comments(postid, userid, message, created_at) "
                + "SELECT ?, id, 'Early bird', '2025-01-02 11:00:00' FROM users WHERE code = ?", me[1], me[0]);
        // The server's current time comes back on each comment row. Its first 10 characters, the
        // yyyy-MM-dd date, are combined with 00:00:00 to set the comment to the first moment of
        // the server's day.
        String now = new JSONArray(Host.api("post/comment/load", "page", "0", "postid", me[1])).getJSONObject(0).getString("currenttime");
        Host.sql("UPDATE post_comments SET created_at = ? WHERE postid = ?", now.substring(0, 10) + " 00:00:00", me[1]);
        // The default zone is JVM-wide, so it is saved and restored in finally to keep it from
        // leaking into later tests.
        TimeZone zone = TimeZone.getDefault();
        // a device a minute east of UTC: the day's first minute there is the day before in UTC
        TimeZone.setDefault(new SimpleTimeZone(60000, "one minute east"));
        try {
            host.signIn(me[0]);
            host.start(new Intent(Host.app(), CommentPostActivity.class).putExtra("postid", me[1]), -1);
            host.until(() -> host.shows("Early bird"));
            // A comment stored at 00:00:00 of the server's day has to read "Today at 12:00 am" on
            // this device.
            assertTrue(host.screen(), host.shows("Early bird | Today at 12:00 am"));
        } finally {
            TimeZone.setDefault(zone);
        }
    }
}

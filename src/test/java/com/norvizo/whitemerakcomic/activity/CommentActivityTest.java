/*
 * Exercises CommentActivity, the comment list of a book, against the API reached through Host.
 * setUp writes language, code and id to SaveData so the screen acts as user Red1001. Tests open
 * the list either from the purchase page's "See all comments" or directly with bookid, screenname
 * and currentTime extras. host.failing names an API path to fail and host.sent counts requests to
 * a path, which together show that each failure is requested and reported once. Paging is checked
 * by seeding 31 rows and expecting 30 at first and 31 after scrolling.
 */
package com.norvizo.whitemerakcomic.activity;

import android.content.Intent;
import android.net.Uri;
import android.widget.ListView;
import android.widget.TextView;

import com.norvizo.whitemerakcomic.Host;
import com.norvizo.whitemerakcomic.R;
import com.norvizo.whitemerakcomic.data.SaveData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class CommentActivityTest {
    private final Host host = new Host();

    @Before
    public void setUp() {
        Host.server();
        SaveData.getInstance(Host.app()).add("language", "english");
        SaveData.getInstance(Host.app()).add("code", "Red1001");
        SaveData.getInstance(Host.app()).add("id", "1");
    }

    @Test
    public void aCommentSentFromTheEpisodePageAppearsFirstAndCounts() {
        // The count is read before sending so the expected label holds either way: before 0 gives
        // "1 comment", and before 4 gives "5 comments".
        int before = Integer.parseInt(Host.api("commentcount", "bookid", "8"));
        // The time suffix keeps the message unique, so the check cannot match a comment left by an
        // earlier run.
        String message = "Rainy fun " + System.currentTimeMillis();
        host.start(new Intent(Intent.ACTION_VIEW, Uri.parse("ads://purchaseWithCoin/8")).setClass(Host.app(), PurchaseAcitivity.class), -1);
        host.settle();
        host.click("See all comments");
        host.top(CommentActivity.class);
        host.type("etcomment", message);
        host.click("Send");
        String count = before == 0 ? "1 comment" : (before + 1) + " comments";
        // The new comment comes straight after the count label, dated "Today at".
        assertTrue(host.screen(), host.shows(count + " | Red1001 | " + message + " | Today at"));
        host.back();
        host.top(PurchaseAcitivity.class);
        // The purchase page shows the same count and newest comment once back.
        assertTrue(host.screen(), host.shows(count + " | Red1001 | " + message));
    }

    @Test
    public void emptyCommentIsNotSentAndTheListPagesOnScroll() {
        // The recursive CTE counts i from 1 to 31, giving ids 9001 to 9031 for book 905 by user 2;
        // INSERT OR IGNORE skips ids that already exist on a rerun.
        Host.sql("WITH RECURSIVE n(i) AS (SELECT 1 UNION ALL SELECT i + 1 FROM n WHERE i < 31) "
                + "INSERT OR IGNORE INTO comments(id, bookid, userid, message, date) SELECT 9000 + i, 905, 2, 'Note ' || i, '2024-11-01 10:00:00' FROM n");
        host.start(new Intent(Host.app(), CommentActivity.class).putExtra("bookid", "905").putExtra("screenname", "test").putExtra("currentTime", ""), -1);
        host.settle();
        assertTrue(host.screen(), host.shows("31 comments | Blue2002 | Note 31"));
        host.click("Send");
        // An empty box sends no commentinsert request at all.
        assertEquals(0, host.sent("commentinsert"));
        ListView list = host.top().findViewById(R.id.listcomment);
        // The first load holds 30 rows; selecting index 29, the last row, loads the next page
        // holding the 31st.
        assertEquals(30, list.getCount());
        list.setSelection(29);
        host.settle();
        assertEquals(31, list.getCount());
    }

    @Test
    public void aFailedLoadOrSendIsShownOnceAndTheTextIsKept() {
        // Only commentselect fails here, so the rest of the start-up still goes through.
        host.failing = "commentselect";
        host.start(new Intent(Host.app(), CommentActivity.class).putExtra("bookid", "8").putExtra("screenname", "test").putExtra("currentTime", ""), -1);
        host.settle();
        assertTrue(host.shows("Connection Error! Please Try Again."));
        assertEquals(1, host.sent("commentselect"));
        host.click("OK");
        host.failing = "commentinsert";
        host.type("etcomment", "Lost words");
        host.click("Send");
        assertTrue(host.shows("Connection Error! Please Try Again."));
        assertEquals(1, host.sent("commentinsert"));
        // The text typed into the box survives the failed send.
        assertEquals("Lost words", ((TextView) host.find("etcomment")).getText().toString());
    }

    @Test
    public void aFailedTimeOrCountIsAskedOnceAndAPullLoadsAgain() {
        Intent comments = new Intent(Host.app(), CommentActivity.class).putExtra("bookid", "8").putExtra("screenname", "test").putExtra("currentTime", "");
        // A failing timestamp request gives one error dialog and exactly one request, with no
        // retry.
        host.failing = "timestamp";
        host.start(comments, -1);
        host.settle();
        assertTrue(host.shows("Connection Error! Please Try Again."));
        assertEquals(1, host.sent("timestamp"));
        host.click("OK");
        host.failing = "commentcount";
        // With commentcount failing, a pull still sends commentselect once.
        host.pull(host.find("comment_swipe_refresh_layout"));
        assertEquals(1, host.sent("commentselect"));
        host.start(comments, -1);
        host.settle();
        // commentcount is still failing on the restart, so it is asked a second time, two in all,
        // and the title "Comments" still shows.
        assertEquals(2, host.sent("commentcount"));
        assertTrue(host.screen(), host.shows("Comments"));
    }
}

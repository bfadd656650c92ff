/*
 * Tests reporting a post: from the home list through a row's menu, opened directly with a post id,
 * and with the screen recreated while requests wait. The report helper finds the list row whose
 * title matches, opens its menu, picks Report, checks the reason dialog, chooses a reason and
 * confirms. The first test seeds two posts by SQL for a new artist, reports one twice and reports
 * the other after marking it deleted.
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
import org.robolectric.shadows.ShadowDialog;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ReportActivityTest {
    private final Host host = new Host();

    @Before
    public void setUp() {
        Host.server();
    }

    private void report(String title, String reason) {
        ListView list = (ListView) host.find("listArtist");
        // Rows exist only once the list has loaded, so the title must show before the children are
        // walked.
        host.until(() -> host.shows(title));
        // Only rows currently laid out are searched, so the post must be visible without
        // scrolling.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (((TextView) row.findViewById(R.id.tvTitle)).getText().toString().equals(title)) {
                row.findViewById(R.id.reportMenu).performClick();
                host.settle();
                host.click("Report");
                host.top(ReportActivity.class);
                assertTrue(host.shows("Report | Give a reason. | Spam | Nudity or sexual content | Violence | Copied art"));
                host.click(reason);
                host.click("md_buttonDefaultPositive");
                return;
            }
        }
        // Reached only when no visible row carries the title.
        throw new AssertionError("no post " + title);
    }

    @Test
    public void aReportIsSentOnceAndADeletedPostCannotBeReported() {
        String artist = Host.newUser(), me = Host.newUser();
        // Each title is the artist's code plus a suffix, so the rows belong to this test's artist
        // alone.
        for (String title : new String[]{" copied", " gone"}) {
            Host.sql("INSERT INTO posts(userid, title, description, imgcount, created_at, updated_at) "
                    + "SELECT id, ?, '', 1, '2025-01-02 10:00:00', '2025-01-02 10:00:00' FROM users WHERE code = ?", artist + title, artist);
        }
        host.signIn(me);
        // btnCross and then the New Gens tab bring up the list the report helper searches.
        host.click("btnCross");
        host.click("New Gens");
        report(artist + " copied", "Copied art");
        assertTrue(host.shows("Reported! | You've reported this post."));
        host.click("OK");
        // A second report of the same post, whatever the reason, is answered as already in
        // progress.
        report(artist + " copied", "Spam");
        assertTrue(host.shows("Report in Progress! | You've already reported this post."));
        host.click("OK");
        // The post is deleted after the list loaded, so the app learns of it only when it sends
        // the report.
        Host.sql("UPDATE posts SET deleted = 1 WHERE title = ?", artist + " gone");
        report(artist + " gone", "Violence");
        assertTrue(host.shows("This post had been deleted."));
        host.click("OK");
        // After the deleted-post notice the app is back on home.
        host.top(HomeActivity.class);
    }

    @Test
    public void reportWithoutAReasonAsksForOneAgain() {
        host.start(new Intent(Host.app(), ReportActivity.class).putExtra("PostId", "1"), -1);
        host.until(() -> host.shows("Give a reason."));
        // Confirming with no reason chosen must keep the reason dialog and the screen.
        host.click("md_buttonDefaultPositive");
        assertTrue(host.screen(), host.shows("Report | Give a reason. | Spam"));
        host.top(ReportActivity.class);
    }

    @Test
    public void aReasonListPendingWhenTheScreenTurnsOpensOnlyOnTheNewScreen() {
        host.whileRequestsWait(() -> {
            host.start(new Intent(Host.app(), ReportActivity.class).putExtra("PostId", "1"), -1);
            // The screen is recreated while the reason request is held; a single shown dialog
            // afterwards means the old screen's reply opened nothing.
            host.stack.get(0).recreate();
        });
        host.until(() -> host.shows("Give a reason."));
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }
}

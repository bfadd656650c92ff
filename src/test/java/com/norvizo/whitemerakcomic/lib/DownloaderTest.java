/*
 * Exercises the episode download flow against the local test server: an episode is saved as
 * downloading, DownloaderManager starts it, and DownloadActivity, the posted notification and
 * SaveData are checked as pages fail, are retried and finish. Every download test ends in
 * assertInBooks, which requires the episode to have moved from the downloading list into the books
 * list with its three page files on disk. The last test covers the download list's close button on
 * rows that scrolling has reused.
 */
package com.norvizo.whitemerakcomic.lib;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.norvizo.whitemerakcomic.Host;
import com.norvizo.whitemerakcomic.R;
import com.norvizo.whitemerakcomic.activity.ComicViewActivity;
import com.norvizo.whitemerakcomic.activity.DownloadActivity;
import com.norvizo.whitemerakcomic.data.DataEpisode;
import com.norvizo.whitemerakcomic.data.SaveData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DownloaderTest {
    private final Host host = new Host();
    /**
     * The size string "0.1" is what the screen later shows as "Downloading: 0.1MB", and
     * assertInBooks expects exactly three page files, 1.wmk to 3.wmk. setUp and one test mutate
     * this episode, which is harmless because JUnit builds a new test instance for each test
     * method.
     */
    private final DataEpisode episode = new DataEpisode("1", "Star Hero", "Star Hero", "1", "The Fallen Star", "The Fallen Star",
            "0", "0", "0", "", "", "0.1", "3", 0, 0, 0, 0, "none");
    /**
     * Pages and the cover are expected in the "1" subfolder of this app-private directory.
     */
    private final File folder = Host.app().getDir("Star Hero", Context.MODE_PRIVATE);

    @Before
    public void setUp() {
        Host.server();
        // The link is a folder URL; the cover and page files are fetched relative to it, which is
        // why a failure set on "/1/cover.jpg" hits only the cover.
        episode.setDownloadlink("http://127.0.0.1:" + Host.PORT + "/comics/starhero/1/");
    }

    private Notification notification() {
        NotificationManager manager = (NotificationManager) Host.app().getSystemService(Context.NOTIFICATION_SERVICE);
        // Reads whatever was last posted under id 1, so each call sees the notification's current
        // title and progress.
        return shadowOf(manager).getNotification(1);
    }

    /**
     * The page name is passed as the assertion message, so a failure reports which page file is
     * missing.
     */
    private void assertInBooks() {
        assertEquals("1", SaveData.getInstance(Host.app()).loadBooks().get(0).getId());
        assertTrue(SaveData.getInstance(Host.app()).loadDownloading().isEmpty());
        for (String name : new String[]{"1.wmk", "2.wmk", "3.wmk"}) assertTrue(name, new File(folder, "1/" + name).isFile());
    }

    /** A returning user's start, as the app is when a purchase starts a download. */
    private void signIn() {
        host.signIn(Host.newUser());
        // Backs out only when a dialog is open, so the test continues from the home screen either
        // way.
        if (!host.dialogs().isEmpty()) host.back();
    }

    @Test
    public void failedPageRetriesThenOffersRetryWhichFinishesTheEpisode() {
        signIn();
        // A directory sitting at the path of page 3, with a child so it is not empty, stops page 3
        // from being written as a file while pages 1 and 2 complete; that is why progress and the
        // saved count both stop at 2.
        File blocker = new File(folder, "1/3.wmk/x");
        assertTrue(blocker.mkdirs());
        // as PurchaseAcitivity starts a download and shows it
        SaveData.getInstance(Host.app()).saveDownloading(episode);
        DownloaderManager.getInstance(Host.app()).startNewDownload(episode);
        host.start(new Intent(Host.app(), DownloadActivity.class), -1);
        assertTrue(host.shows("Star Hero Ep 1"));
        // Waits until the failure has been reported and the row offers Retry.
        host.until(() -> host.shows("Retry"));
        assertTrue(host.shows("Downloading: 0.1MB"));
        assertEquals("Downloading", notification().extras.getString(Notification.EXTRA_TITLE));
        assertEquals(2, notification().extras.getInt(Notification.EXTRA_PROGRESS));
        assertEquals(2, SaveData.getInstance(Host.app()).loadDownloading().get(0).getDonwloadedCount());

        // Removes the child before its parent; the && makes the test fail if either delete does
        // not happen, so the retry can write page 3.
        assertTrue(blocker.delete() && blocker.getParentFile().delete());
        host.click("Retry");
        host.until(() -> host.shows("Read"));
        assertTrue(host.shows("Download Completed."));
        assertEquals("Download Completed", notification().extras.getString(Notification.EXTRA_TITLE));
        assertInBooks();
        assertTrue(new File(folder, "1/cover.jpg").isFile());
        host.click("Read");
        // The reader is opened with the episode id in "fromdownload".
        assertEquals("1", host.top(ComicViewActivity.class).getIntent().getStringExtra("fromdownload"));
    }

    @Test
    public void unfinishedDownloadResumesAtTheNextStart() {
        // A count of 1 marks one page as already done, yet the episode must still end with all
        // three page files. No startNewDownload call is made, so signing in alone has to resume
        // it.
        episode.setDonwloadedCount(1);
        SaveData.getInstance(Host.app()).saveDownloading(episode);
        signIn();
        // Waits until a books list exists at all; assertInBooks then checks what it holds.
        host.until(() -> SaveData.getInstance(Host.app()).loadBooks() != null);
        assertInBooks();
    }

    @Test
    public void retryAfterTheCoverFailedFetchesTheCover() {
        // Only the cover request fails, so the episode stops at Retry with the cover missing.
        host.failing = "/1/cover.jpg";
        SaveData.getInstance(Host.app()).saveDownloading(episode);
        DownloaderManager.getInstance(Host.app()).startNewDownload(episode);
        host.start(new Intent(Host.app(), DownloadActivity.class), -1);
        host.until(() -> host.shows("Retry"));
        host.failing = null;
        host.click("Retry");
        host.until(() -> host.shows("Read"));
        assertTrue(new File(folder, "1/cover.jpg").isFile());
        // Page files are numbered from 1; a 0.wmk would mean the retry after the cover asked for a
        // page before the first.
        assertFalse(new File(folder, "1/0.wmk").exists());
        assertInBooks();
    }

    @Test
    public void closeOnARowScrolledIntoSightClosesThatRow() {
        // Eight rows are more than fit on screen, so scrolling has to reuse row views.
        for (int i = 1; i <= 8; i++) {
            SaveData.getInstance(Host.app()).saveDownloading(new DataEpisode("" + i, "Star Hero", "Star Hero", "" + i,
                    "", "", "0", "0", "0", "", "", "0.1", "3", 0, 0, 0, 0, "none"));
        }
        host.start(new Intent(Host.app(), DownloadActivity.class), -1);
        ListView list = (ListView) host.find("listdownloads");
        // a finger's scroll to the end: rows leaving the top are reused below
        for (int i = 0; i < 8; i++) list.scrollListBy(list.getHeight() / 2);
        host.settle();
        // The last visible row must show episode 8, proving that reused rows are bound to their
        // new item.
        View last = list.getChildAt(list.getChildCount() - 1);
        assertEquals("Star Hero Ep 8", ((TextView) last.findViewById(R.id.tvtitle)).getText().toString());
        // Close on a reused row must remove the item that row now shows. Episode 8 goes, and 1 to
        // 7 stay in order.
        last.findViewById(R.id.btnclose).performClick();
        host.settle();
        assertEquals(7, list.getCount());
        for (int i = 0; i < 7; i++) assertEquals("" + (i + 1), ((DataEpisode) list.getItemAtPosition(i)).getNumber());
    }
}

/*
 * Drives the comic reader under Robolectric through one shared Host. Tests reach ComicViewActivity
 * in one of two ways: by downloading an episode with download(), clicking "Read" and waiting in
 * cover(), or by starting the activity directly with an "epdata" episode extra. Taps, swipes and
 * double-taps then change the reader's fields (inPanelMode, panelCount, mediaPlayer, activeImg),
 * which the tests read back together with window flags and the requested orientation. download()
 * has to finish before "Read" is clicked, and cover() has to return before "imgpointer" is tapped,
 * because each waits for text that the later steps depend on. Two tests also edit the downloaded
 * page archives on disk.
 */
package com.norvizo.whitemerakcomic.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.WindowManager;
import android.widget.ImageView;

import com.norvizo.whitemerakcomic.Host;
import com.norvizo.whitemerakcomic.R;
import com.norvizo.whitemerakcomic.data.DataEpisode;
import com.norvizo.whitemerakcomic.data.SaveData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import org.apache.commons.io.IOUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ComicViewActivityTest {
    /**
     * JUnit makes a new instance for each test method, so each test gets its own Host and its own
     * activity stack and settings.
     */
    private final Host host = new Host();

    @Before
    public void setUp() {
        // Runs before every test, ahead of any Host call that reaches the API or app data.
        Host.server();
    }

    /**
     * A new account gets a free episode through its page's link, as the app downloads it; with
     * home it signs in through Splash first and closes Home's offer, otherwise only its code is saved.
     */
    static String download(Host host, String bookid, boolean home) {
        // The account code is returned so a caller can refer to the same user later; bookid picks
        // the episode whose page the link opens.
        String code = Host.newUser();
        // With home set, the app ends on Home after back, which the bookmark test needs. Without
        // it, only language and code are written to SaveData and no Home screen is left
        // underneath.
        if (home) {
            host.signIn(code);
            host.back();
        } else {
            SaveData.getInstance(Host.app()).add("language", "english");
            SaveData.getInstance(Host.app()).add("code", code);
        }
        // The link goes in as an ACTION_VIEW intent aimed explicitly at PurchaseAcitivity, so the
        // episode is taken from the path after purchaseWithCoin.
        host.start(new Intent(Intent.ACTION_VIEW, Uri.parse("ads://purchaseWithCoin/" + bookid)).setClass(Host.app(), PurchaseAcitivity.class), -1);
        // The page fills in asynchronously, so clicking before the button shows would find nothing
        // to click.
        host.until(() -> host.shows("Get It For FREE!"));
        host.click("Get It For FREE!");
        host.click("Yes");
        // Returns only once the download has finished, so a caller can click "Read" straight away.
        host.until(() -> host.shows("Download Completed."));
        return code;
    }

    /** Waits on the cover until every page is unpacked. */
    static ComicViewActivity cover(Host host) {
        // "Loading Done" marks the end of unpacking; returning earlier would let taps reach a
        // reader whose pages are not yet in place.
        host.until(() -> host.shows("Loading Done"));
        return host.top(ComicViewActivity.class);
    }

    @Test
    public void readsPanelByPanelWithSpriteAndSoundSwitchesModeLanguageAndPageThenRates() {
        // The assertions below expect episode 4's first panel to set a background on imgAni and to
        // start a playing MediaPlayer.
        download(host, "4", false);
        host.click("Read");
        ComicViewActivity view = cover(host);
        assertNotNull(((ImageView) view.findViewById(R.id.img1)).getDrawable());
        // This downloaded episode leaves FLAG_SECURE off; the secured case is checked in the third
        // test.
        assertEquals(0, view.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE);
        // Tapping the pointer enters panel mode on page 1.
        host.click("imgpointer");
        assertTrue(host.shows("Page 1") && view.inPanelMode);
        assertNotNull(((ImageView) view.findViewById(R.id.imgAni)).getBackground());
        assertTrue(view.mediaPlayer.isPlaying());

        // After one left swipe panelCount is 1, and the next left swipe already shows Page 2.
        host.swipe(-200, 0);
        assertEquals(1, view.panelCount);
        host.swipe(-200, 0);
        assertTrue(host.shows("Page 2"));
        // Double-tapping toggles panel mode; the later double-tap with 400 goes back into panel
        // mode with panelCount 1.
        host.doubleTap(100);
        assertFalse(view.inPanelMode);
        // The bitmap object is kept so it can be compared after switching language; a different
        // object means the other language's image was loaded.
        Object english = ((BitmapDrawable) view.activeImg.getDrawable()).getBitmap();
        host.click("Language");
        assertNotEquals(english, ((BitmapDrawable) view.activeImg.getDrawable()).getBitmap());
        host.doubleTap(400);
        assertTrue(view.inPanelMode);
        assertEquals(1, view.panelCount);

        // Rotate requests landscape orientation.
        host.click("Rotate");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, view.getRequestedOrientation());
        // After tapping imgaudio and jumping to page 1 through the page list, the reader is
        // expected to hold no MediaPlayer.
        host.click("imgaudio");
        host.click("tvpageindicator");
        host.click("Page No: 1");
        assertTrue(host.shows("Page 1") && view.mediaPlayer == null);
        // A right swipe on the first page stays on Page 1.
        host.swipe(200, 0);
        assertTrue(host.shows("Page 1"));
        // Four left swipes from page 1 run past the end, and RatingActivity is then expected on
        // top.
        for (int i = 0; i < 4; i++) host.swipe(-200, 0);
        host.top(RatingActivity.class);
    }

    @Test
    public void leavingMidEpisodeKeepsABookmarkThatHomeContinuesAndTheLastPageDropsIt() {
        // home is true so that leaving the reader lands on HomeActivity, where the bookmark shows
        // as "Continue Reading".
        download(host, "1", true);
        host.click("Read");
        cover(host);
        host.click("imgpointer");
        host.click("tvpageindicator");
        host.click("Page No: 2");
        // Backing out asks for confirmation, and "Yes" leaves with page 2 kept as the bookmark.
        host.back();
        host.click("Yes");
        host.back();
        host.top(HomeActivity.class);
        assertTrue(host.shows("Continue Reading"));

        // Reopened from Home's cover, the pointer tap asks first, and "Yes" resumes at the
        // bookmarked page 2.
        host.click("imgcover");
        cover(host);
        host.click("imgpointer");
        host.click("Yes");
        assertTrue(host.shows("Page 2"));
        host.click("tvpageindicator");
        // Page 3 is treated as the last page here: leaving from it empties the stored bookmark and
        // removes "Continue Reading".
        host.click("Page No: 3");
        host.back();
        host.click("Yes");
        host.top(HomeActivity.class);
        assertFalse(host.shows("Continue Reading"));
        assertTrue(SaveData.getInstance(Host.app()).loadBookmark().isEmpty());
    }

    @Test
    public void securedEpisodeBlocksScreenshotsAndAnExpiredSubscriptionBlocksReading() {
        // The expiry is stored as text in this pattern; Locale.US keeps the digits ASCII whatever
        // the default locale is.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        // The episode is built in memory rather than downloaded, and setSubcribe(true) marks it as
        // needing a subscription.
        DataEpisode episode = new DataEpisode("9", "Golden Lotus", "Golden Lotus", "1", "The Golden Gate", "The Golden Gate",
                "20", "20", "", "", "", "0.1", "2", 1, 0, 1, 0, "13+");
        episode.setSubcribe(true);
        SaveData.getInstance(Host.app()).add("language", "english");
        // The expiry is set exactly one day (86,400,000 ms) before now, so opening the reader has
        // to show "Expired Duration".
        SaveData.getInstance(Host.app()).add("subcribe", format.format(new Date(System.currentTimeMillis() - 86400000L)));
        host.start(new Intent(Host.app(), ComicViewActivity.class).putExtra("epdata", episode), -1);
        host.settle();
        assertTrue(host.shows("Expired Duration"));
        host.click("extend");
        // After "extend", only MyBooksShelfActivity and SubcriptionActivity remain and the reader
        // is gone. Sorting by simple name makes the check independent of push order.
        assertEquals("[MyBooksShelfActivity, SubcriptionActivity]", host.activities().stream()
                .map(a -> a.getClass().getSimpleName()).sorted().collect(Collectors.toList()).toString());

        // The pattern drops milliseconds, so this expiry is at or just before the moment of the
        // check, and it is still accepted.
        SaveData.getInstance(Host.app()).add("subcribe", format.format(new Date()));
        Activity view = host.start(new Intent(Host.app(), ComicViewActivity.class).putExtra("epdata", episode), -1);
        host.settle();
        assertTrue(host.shows("Preparing...") && !host.shows("Expired Duration"));
        // A secured episode sets FLAG_SECURE on the reader's window.
        assertTrue((view.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);
    }

    /** The downloaded page archive with this name. */
    private static File archive(String name) throws IOException {
        // Walks the whole data directory and returns the first file with exactly this name; get()
        // throws NoSuchElementException if there is none. Closing the stream matters because
        // Files.walk holds directory handles open.
        try (Stream<Path> files = Files.walk(Host.app().getDataDir().toPath())) {
            return files.filter(p -> p.getFileName().toString().equals(name)).findFirst().get().toFile();
        }
    }

    @Test
    public void aMissingPageEndsTheLoadAndDeflatedCommandsWithPanelsAtTheEdgeAreRead() throws IOException {
        download(host, "1", false);
        File second = archive("2.wmk"), away = new File(second.getPath() + ".away");
        // With page 2's archive renamed aside, the load stops with "Image Corrupted!", and after
        // OK no reader is left on the stack.
        assertTrue(second.renameTo(away));
        host.click("Read");
        host.until(() -> host.shows("Image Corrupted!"));
        host.click("OK");
        assertTrue(host.activities().stream().noneMatch(a -> a instanceof ComicViewActivity));
        // Restoring the file makes the episode whole again for the second half of the test.
        assertTrue(away.renameTo(second));

        File first = archive("1.wmk");
        Map<String, byte[]> entries = new LinkedHashMap<>();
        // Every entry of 1.wmk is read into an insertion-ordered map, so the archive can be
        // rewritten with the same entries in the same order.
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(first))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) entries.put(e.getName(), IOUtils.toByteArray(in));
        }
        // Only command.txt changes, to two '&'-separated records; put() on an existing key keeps
        // the entry's original position.
        entries.put("command.txt", "1,1000,2,1,2&2,0,0,1,2".getBytes(StandardCharsets.UTF_8));
        // ZipOutputStream defaults to DEFLATED, so every rewritten entry, command.txt included, is
        // compressed.
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(first))) {
            for (Map.Entry<String, byte[]> e : entries.entrySet()) {
                out.putNextEntry(new ZipEntry(e.getKey()));
                out.write(e.getValue());
            }
        }
        host.click("Read");
        ComicViewActivity view = cover(host);
        host.click("imgpointer");
        // The first double-tap leaves panel mode, and the second comes back with panelCount 1.
        host.doubleTap(100);
        assertFalse(view.inPanelMode);
        host.doubleTap(100);
        assertEquals(1, view.panelCount);
    }

    @Test
    public void leavingTheReaderReleasesThePanelSound() {
        download(host, "4", false);
        host.click("Read");
        ComicViewActivity view = cover(host);
        host.click("imgpointer");
        // The player is captured before leaving; a shadow state of END means release() was called
        // on it.
        MediaPlayer sound = view.mediaPlayer;
        assertTrue(sound.isPlaying());
        host.back();
        host.click("Yes");
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(sound).getState());
    }
}

package com.norvizo.whitemerakcomic.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.BitmapDrawable;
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

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.stream.Collectors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ComicViewActivityTest {
    private final Host host = new Host();

    @Before
    public void setUp() {
        Host.server();
    }

    /**
     * A new account gets a free episode through its page's link, as the app downloads it; with
     * home it signs in through Splash first and closes Home's offer, otherwise only its code is saved.
     */
    static String download(Host host, String bookid, boolean home) {
        String code = Host.newUser();
        if (home) {
            host.signIn(code);
            host.back();
        } else {
            SaveData.getInstance(Host.app()).add("language", "english");
            SaveData.getInstance(Host.app()).add("code", code);
        }
        host.start(new Intent(Intent.ACTION_VIEW, Uri.parse("ads://purchaseWithCoin/" + bookid)).setClass(Host.app(), PurchaseAcitivity.class), -1);
        host.until(() -> host.shows("Get It For FREE!"));
        host.click("Get It For FREE!");
        host.click("Yes");
        host.until(() -> host.shows("Download Completed."));
        return code;
    }

    /** Waits on the cover until every page is unpacked. */
    static ComicViewActivity cover(Host host) {
        host.until(() -> host.shows("Loading Done"));
        return host.top(ComicViewActivity.class);
    }

    @Test
    public void readsPanelByPanelWithSpriteAndSoundSwitchesModeLanguageAndPageThenRates() {
        download(host, "4", false);
        host.click("Read");
        ComicViewActivity view = cover(host);
        assertNotNull(((ImageView) view.findViewById(R.id.img1)).getDrawable());
        assertEquals(0, view.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE);
        host.click("imgpointer");
        assertTrue(host.shows("Page 1") && view.inPanelMode);
        assertNotNull(((ImageView) view.findViewById(R.id.imgAni)).getBackground());
        assertTrue(view.mediaPlayer.isPlaying());

        host.swipe(-200, 0);
        assertEquals(1, view.panelCount);
        host.swipe(-200, 0);
        assertTrue(host.shows("Page 2"));
        host.doubleTap(100);
        assertFalse(view.inPanelMode);
        Object english = ((BitmapDrawable) view.activeImg.getDrawable()).getBitmap();
        host.click("Language");
        assertNotEquals(english, ((BitmapDrawable) view.activeImg.getDrawable()).getBitmap());
        host.doubleTap(400);
        assertTrue(view.inPanelMode);
        assertEquals(1, view.panelCount);

        host.click("Rotate");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, view.getRequestedOrientation());
        host.click("imgaudio");
        host.click("tvpageindicator");
        host.click("Page No: 1");
        assertTrue(host.shows("Page 1") && view.mediaPlayer == null);
        host.swipe(200, 0);
        assertTrue(host.shows("Page 1"));
        for (int i = 0; i < 4; i++) host.swipe(-200, 0);
        host.top(RatingActivity.class);
    }

    @Test
    public void leavingMidEpisodeKeepsABookmarkThatHomeContinuesAndTheLastPageDropsIt() {
        download(host, "1", true);
        host.click("Read");
        cover(host);
        host.click("imgpointer");
        host.click("tvpageindicator");
        host.click("Page No: 2");
        host.back();
        host.click("Yes");
        host.back();
        host.top(HomeActivity.class);
        assertTrue(host.shows("Continue Reading"));

        host.click("imgcover");
        cover(host);
        host.click("imgpointer");
        host.click("Yes");
        assertTrue(host.shows("Page 2"));
        host.click("tvpageindicator");
        host.click("Page No: 3");
        host.back();
        host.click("Yes");
        host.top(HomeActivity.class);
        assertFalse(host.shows("Continue Reading"));
        assertTrue(SaveData.getInstance(Host.app()).loadBookmark().isEmpty());
    }

    @Test
    public void securedEpisodeBlocksScreenshotsAndAnExpiredSubscriptionBlocksReading() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        DataEpisode episode = new DataEpisode("9", "Golden Lotus", "Golden Lotus", "1", "The Golden Gate", "The Golden Gate",
                "20", "20", "", "", "", "0.1", "2", 1, 0, 1, 0, "13+");
        episode.setSubcribe(true);
        SaveData.getInstance(Host.app()).add("language", "english");
        SaveData.getInstance(Host.app()).add("subcribe", format.format(new Date(System.currentTimeMillis() - 86400000L)));
        host.start(new Intent(Host.app(), ComicViewActivity.class).putExtra("epdata", episode), -1);
        host.settle();
        assertTrue(host.shows("Expired Duration"));
        host.click("extend");
        assertEquals("[MyBooksShelfActivity, SubcriptionActivity]", host.activities().stream()
                .map(a -> a.getClass().getSimpleName()).sorted().collect(Collectors.toList()).toString());

        SaveData.getInstance(Host.app()).add("subcribe", format.format(new Date()));
        Activity view = host.start(new Intent(Host.app(), ComicViewActivity.class).putExtra("epdata", episode), -1);
        host.settle();
        assertTrue(host.shows("Preparing...") && !host.shows("Expired Duration"));
        assertTrue((view.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);
    }
}

package com.norvizo.whitemerakcomic.object;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.norvizo.whitemerakcomic.Host;
import com.norvizo.whitemerakcomic.R;
import com.norvizo.whitemerakcomic.activity.EpisodeActivity;
import com.norvizo.whitemerakcomic.activity.PurchaseAcitivity;
import com.norvizo.whitemerakcomic.data.SaveData;

import com.squareup.picasso.Picasso;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class FbShareTest {
    private final Host host = new Host();

    @Before
    public void setUp() {
        Host.server();
        // English is stored so that the screen texts match the English strings the tests look for.
        SaveData.getInstance(Host.app()).add("language", "english");
    }

    @Test
    public void sharingAnEpisodeCreditsTheBonusCoins() throws Exception {
        String code = Host.newUser();
        // Storing the new user's code makes the app act as that user, whose account is queried
        // again at the end.
        SaveData.getInstance(Host.app()).add("code", code);
        host.start(new Intent(Intent.ACTION_VIEW, Uri.parse("ads://purchaseWithCoin/1")).setClass(Host.app(), PurchaseAcitivity.class), -1);
        host.settle();
        host.click("Share this book on facbook and get 5 coins bonus!");
        assertTrue(host.screen(), host.shows("dialog: | Your coins has been updated. You get 5 coins."));
        assertEquals("5", SaveData.getInstance(Host.app()).get("coinfree"));
        // Asking the server confirms that the bonus was credited there too, not only stored
        // locally as coinfree.
        assertEquals(5, new JSONObject(Host.api("user/accountcheck", "code", code, "fbid", "0")).getInt("bankfree"));
    }

    @Test
    public void theShareGoesOnWhenMemoryIsCollectedDuringThePictureDownload() {
        SaveData.getInstance(Host.app()).add("code", Host.newUser());
        host.start(new Intent(Intent.ACTION_VIEW, Uri.parse("ads://purchaseWithCoin/1")).setClass(Host.app(), PurchaseAcitivity.class), -1);
        host.settle();
        // Dropping the cached cover makes the share download the picture again, so the garbage
        // collection below happens while that download is pending.
        Picasso.with(Host.app()).invalidate(Host.app().getString(R.string.s3_link) + "starhero/1/cover.jpg");
        View share = host.find("Share this book on facbook and get 5 coins bonus!");
        while (!share.hasOnClickListeners()) share = (View) share.getParent();
        share.performClick();
        // A collection during the pending picture load must not drop the share; the coin message
        // still has to appear.
        System.gc();
        host.settle();
        assertTrue(host.screen(), host.shows("Your coins has been updated."));
    }

    @Test
    public void theShareRowShowsOnlyWhereSharingIsOn() {
        SaveData.getInstance(Host.app()).add("code", "Red1001");
        // Sharing is switched off for series in the server database. The finally block switches it
        // back on for the other tests that use the same database.
        Host.sql("UPDATE fbshare SET fbshare = 'off' WHERE context = 'series'");
        try {
            host.start(new Intent(Intent.ACTION_VIEW, Uri.parse("ads://episode/Moon_Cat")).setClass(Host.app(), EpisodeActivity.class), -1);
            host.settle();
            assertTrue(host.screen(), host.shows("Moon Cat | Mya Arts"));
            assertFalse(host.shows("Share this book"));
        } finally {
            Host.sql("UPDATE fbshare SET fbshare = 'on' WHERE context = 'series'");
        }
    }
}

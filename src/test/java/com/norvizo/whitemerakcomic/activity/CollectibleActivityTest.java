/*
 * Checks the collectibles screens: categories in a grid, the items of a category, and an item's
 * detail with its phone number for orders. Deep links are resolved through the manifest, as a real
 * link would be. signedIn marks the app as signed in by writing the language and code into
 * SaveData. Further tests cover a category name with underscores, an unknown item, links with no
 * saved code, pull-to-refresh, and leaving while the category load fails.
 */
package com.norvizo.whitemerakcomic.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.support.v4.widget.SwipeRefreshLayout;
import android.widget.GridView;
import android.widget.ImageView;

import com.norvizo.whitemerakcomic.Host;
import com.norvizo.whitemerakcomic.R;
import com.norvizo.whitemerakcomic.data.SaveData;
import com.norvizo.whitemerakcomic.fabclans.FloatingActionMenu;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class CollectibleActivityTest {
    private final Host host = new Host();

    @Before
    public void setUp() {
        Host.server();
    }

    /** Starts the activity that the manifest picks for this deep link. */
    private void open(String uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        // resolveActivity asks the package manager which activity declares this link, and setting
        // that class name makes the intent start that activity.
        host.start(intent.setClassName(Host.app(), Host.app().getPackageManager().resolveActivity(intent, 0).activityInfo.name), -1);
        host.settle();
    }

    private void signedIn() {
        // Both values are saved before a link is opened, since linksWithoutASavedCodeGoToSplash
        // shows that links opened with no saved code go to the splash screen.
        SaveData.getInstance(Host.app()).add("language", "english");
        SaveData.getInstance(Host.app()).add("code", "Red1001");
    }

    @Test
    public void homeFabShowsCategoriesThenItemsThenDetailAndCallsThePhone() {
        Activity home = host.signIn("Red1001");
        ((FloatingActionMenu) home.findViewById(R.id.fabaction)).open(false);
        host.settle();
        host.click("WM Collectible");
        GridView grid = (GridView) host.top(CollectibleActivity.class).findViewById(R.id.collectible_gridView);
        assertTrue(host.shows("T-Shirt | Posters | Figures"));
        // The first category's picture must have loaded into a bitmap.
        assertTrue(((ImageView) grid.getChildAt(0).findViewById(R.id.itemPic)).getDrawable() instanceof BitmapDrawable);
        host.click("T-Shirt");
        host.top(CollectibleDetailActivity.class);
        assertTrue(host.shows("Star Hero T-Shirt | 15000 MMK | Cotton T-shirt, sizes S to XL. | Moon Cat T-Shirt"));
        host.click("Moon Cat T-Shirt");
        Activity item = host.top(ItemDetailActivity.class);
        assertTrue(host.shows("Moon Cat T-Shirt | 15000 MMK | Cotton T-shirt, sizes S to XL. | Call to order: | 09111111111"));
        assertTrue(((ImageView) item.findViewById(R.id.deatail_item_pic)).getDrawable() instanceof BitmapDrawable);
        // Here the phone number starts an ACTION_CALL, while the item link test expects
        // ACTION_DIAL for the same kind of number.
        host.click("09111111111");
        Intent call = host.external.get(host.external.size() - 1);
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:09111111111", call.getDataString());
    }

    @Test
    public void categoryLinkWithUnderscoresIsKeptAsTheLastCategoryAndEmptyIsCommingSoon() {
        signedIn();
        // The underscore in Art_Books is shown as a space.
        open("ads://collectible/Art_Books");
        host.top(CollectibleDetailActivity.class);
        assertTrue(host.shows("[Art Books]") && host.shows("Comming Soon.......!"));
        host.back();
        host.top(CollectibleActivity.class);
        // Starting the detail screen with no link still shows Art Books, so the category from the
        // link is kept as the last one viewed.
        host.start(new Intent(Host.app(), CollectibleDetailActivity.class), -1);
        host.settle();
        assertTrue(host.shows("[Art Books]"));
    }

    @Test
    public void itemLinkLoadsTheItemAndDialsWithoutCallPermission() {
        signedIn();
        open("ads://item/3");
        host.top(ItemDetailActivity.class);
        assertTrue(host.shows("[Star Hero Poster]") && host.shows("A2 poster on glossy paper. | Call to order: | 09222222222"));
        // In this test the number is dialled, not called.
        host.click("09222222222");
        Intent dial = host.external.get(host.external.size() - 1);
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:09222222222", dial.getDataString());
    }

    @Test
    public void unknownItemOffersRetryAndCancelFallsBackToItsCategory() {
        signedIn();
        open("ads://item/999");
        // Item 999 fails to load. OK retries and fails again, and Cancel then falls back to a
        // category, here T-Shirt.
        assertTrue(host.shows("Erro Loading Item | Please Try Again"));
        host.click("OK");
        assertTrue(host.shows("Erro Loading Item"));
        host.click("Cancel");
        host.top(CollectibleDetailActivity.class);
        assertTrue(host.shows("[T-Shirt]") && host.shows("Star Hero T-Shirt | 15000 MMK"));
    }

    @Test
    public void linksWithoutASavedCodeGoToSplash() {
        open("ads://collectible/Posters");
        host.top(SplashActivity.class);
        open("ads://item/3");
        host.top(SplashActivity.class);
    }

    @Test
    public void pullsRefreshBothListsEveryTime() {
        signedIn();
        host.start(new Intent(Host.app(), CollectibleActivity.class), -1);
        host.settle();
        SwipeRefreshLayout categories = (SwipeRefreshLayout) host.find("collectible_swipe_refresh_layout");
        // Four pulls in a row must each end with the spinner stopped.
        for (int i = 0; i < 4; i++) host.pull(categories);
        assertFalse(categories.isRefreshing());
        host.click("Posters");
        long sent = host.sent("collectibleitemload");
        SwipeRefreshLayout items = (SwipeRefreshLayout) host.find("collectible_item_swipe_refresh_layout");
        host.pull(items);
        assertFalse(items.isRefreshing());
        // The pull on the items list must send a further collectibleitemload request.
        assertTrue(host.sent("collectibleitemload") > sent);
    }

    @Test
    public void leavingWhileTheCategoriesFailIgnoresTheirReply() {
        signedIn();
        host.failing = "collectibleload";
        // The category load is made to fail and the screen is finished while requests are held;
        // the test expects no collectibleload request to have been counted.
        host.whileRequestsWait(() -> {
            host.start(new Intent(Host.app(), CollectibleActivity.class), -1).finish();
            host.settle();
        });
        assertEquals(0, host.sent("collectibleload"));
    }
}

/*
 * Tests the coupon screen, reached from Home's floating menu or started directly. A coin coupon
 * must add free coins locally and on the server. A discount coupon must store its percent and end
 * date, show them on the screen, and lower the prices an episode list shows. Each refused coupon
 * must give its own message. A failed token request after a coin coupon must leave the window
 * touchable. claim types a coupon, confirms, waits for the result dialog, and returns the screen
 * text captured before OK closes it.
 */
package com.norvizo.whitemerakcomic.activity;

import android.content.Intent;
import android.net.Uri;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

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
public class PromoActivityTest {
    private final Host host = new Host();

    @Before
    public void setUp() {
        Host.server();
    }

    /** Opens Home's floating menu with its own button, then taps the item. */
    static void fab(Host host, String item) {
        FloatingActionMenu menu = (FloatingActionMenu) host.top().findViewById(R.id.fabaction);
        for (int i = 0; i < menu.getChildCount(); i++) {
            if (menu.getChildAt(i).getClass() == com.github.clans.fab.FloatingActionButton.class) menu.getChildAt(i).performClick();
        }
        host.settle();
        host.click(item);
    }

    /**
     * The text is captured while the result dialog is still open, so callers can match its title
     * and message together.
     */
    private String claim(String ticket) {
        host.type("tvCoupon", ticket);
        host.click("Confirm");
        host.until(() -> host.find("OK") != null);
        String said = host.screen();
        host.click("OK");
        return said;
    }

    @Test
    public void coinCouponAddsFreeCoinsAndDiscountCouponLowersThePrices() {
        String code = MailActivityTest.register();
        host.signIn(code);
        fab(host, "fabdownload");
        host.top(PromoActivity.class);
        // No discount line shows until a discount coupon is claimed.
        assertFalse(host.shows("Current discount:"));
        assertTrue(claim("FREECOIN50").contains("Congratulation! | You get 50 coins."));
        assertEquals("50", SaveData.getInstance(Host.app()).get("coinfree"));
        assertTrue(Host.api("user/accountcheck", "code", code).contains("\"bankfree\":\"50\""));

        // This coupon is sent with the keyboard's send action instead of the Confirm button, so
        // both ways of submitting are covered.
        host.type("tvCoupon", "SALE20");
        ((TextView) host.find("tvCoupon")).onEditorAction(EditorInfo.IME_ACTION_SEND);
        host.until(() -> host.shows("You get 20% discount until 2099-12-31"));
        host.click("OK");
        assertEquals("20", SaveData.getInstance(Host.app()).get("discount"));
        assertEquals("2099-12-31", SaveData.getInstance(Host.app()).get("expdate"));
        // The stored end date is shown reformatted as day, short month name and year.
        assertTrue(host.screen(), host.shows("Current discount: | 20 | % | until 31 Dec 2099"));

        host.start(new Intent(Intent.ACTION_VIEW, Uri.parse("ads://episode/Star_Hero")).setClass(Host.app(), EpisodeActivity.class), -1);
        host.settle();
        assertTrue(host.screen(), host.shows("First Flight | 8"));
    }

    @Test
    public void aFailedTokenAfterACoinCouponFreesTheScreen() {
        SaveData.getInstance(Host.app()).add("language", "english");
        SaveData.getInstance(Host.app()).add("code", MailActivityTest.register());
        host.start(new Intent(Host.app(), PromoActivity.class), -1);
        host.settle();
        // Only the timestamp request fails, so the coin coupon fails at the token step and must
        // still free the screen.
        host.failing = "api/timestamp";
        assertTrue(claim("FREECOIN50").contains("Connection Error!. Please Try Again."));
        assertEquals(0, host.top().getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
    }

    @Test
    public void refusesEmptyUnknownClaimedFullAndExpiredCoupons() {
        String code = MailActivityTest.register();
        // Claims SALE20 for this user on the server first, so the screen must later call it
        // already claimed.
        Host.api("couponclaim", "userid", code, "ticket", "SALE20");
        SaveData.getInstance(Host.app()).add("language", "english");
        SaveData.getInstance(Host.app()).add("code", code);
        host.start(new Intent(Host.app(), PromoActivity.class), -1);
        host.settle();
        assertTrue(claim("").contains("Sorry | Please Enter Coupon Number."));
        assertTrue(claim("NOSUCHCODE").contains("Sorry | Invalid Coupon! Please enter the correct coupon."));
        assertTrue(claim("SALE20").contains("Sorry | You have already claimed this coupon."));
        assertTrue(claim("LIMITED1").contains("Sorry | This coupon has reached maximum limit. Please try with another coupon."));
        assertTrue(claim("OLDCODE").contains("Sorry | This coupon is expired. Please try with another coupon."));
        // None of the refused coupons adds coins, so coinfree stays empty.
        assertEquals("", SaveData.getInstance(Host.app()).get("coinfree"));
    }
}

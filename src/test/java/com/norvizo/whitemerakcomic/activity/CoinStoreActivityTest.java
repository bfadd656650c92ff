/*
 * Checks the coin store. Each of its buttons opens a payment screen, the call button calls the
 * hotline, a store deep link opens one payment directly, and leaving while the payment list loads
 * sends no payment/type request.
 */
package com.norvizo.whitemerakcomic.activity;

import android.content.Intent;
import android.net.Uri;

import com.norvizo.whitemerakcomic.Host;
import com.norvizo.whitemerakcomic.data.SaveData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.LinkedHashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class CoinStoreActivityTest {
    private final Host host = new Host();

    @Before
    public void setUp() {
        Host.server();
    }

    @Test
    public void storeOpensEachPaymentOfTheServerListAndCallsTheHotline() {
        host.signIn(MailActivityTest.register());
        host.click("btnCross");
        host.menu("Coins");
        host.top(CoinStoreActivity.class);
        // The LinkedHashMap keeps insertion order, so the buttons are tried in this order. Each
        // value splits on " | " into the expected activity's simple name and a text its screen
        // must show.
        Map<String, String> screens = new LinkedHashMap<>();
        screens.put("btntelenor", "TelecomActivity | Telenor Top-up");
        screens.put("btnmpt", "TelecomActivity | MPT Top-up");
        screens.put("btnvisa", "StripeActivity | $0.99");
        screens.put("btnreddot", "ReddotActivity | Red dot Pay PIN");
        screens.put("btneasypoints", "EasyPointsActivity | Enter your easyPoints code");
        screens.put("btnwavemoney", "WaveMoneyActivity | 1,000");
        for (Map.Entry<String, String> e : screens.entrySet()) {
            host.click(e.getKey());
            String[] expected = e.getValue().split(" \\| ");
            assertEquals(expected[0], host.top().getClass().getSimpleName());
            assertTrue(host.screen(), host.shows(expected[1]));
            // Back from each payment screen must return to the store before the next button is
            // clicked.
            host.back();
            host.top(CoinStoreActivity.class);
        }
        host.click("btncall");
        // The last intent sent outside the app is the hotline call.
        Intent call = host.external.get(host.external.size() - 1);
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:09450000000", call.getDataString());
    }

    @Test
    public void cardStoreListsThePackagesAndRefusesTheCard() {
        host.start(new Intent(Host.app(), StripeActivity.class), -1);
        host.settle();
        // Six packages are listed, each coin amount followed by its price.
        assertTrue(host.screen(), host.shows("1,000 | $0.99 | 2,100 | $1.99 | 5,500 | $4.99 | 12,500 | $9.99 | 26,000 | $19.99 | 70,000 | $49.99"));
        host.click("$9.99");
        assertTrue(host.shows("Card payment is not available. Please choose other payments."));
    }

    @Test
    public void storeLinkOpensItsPaymentOverTheStore() {
        SaveData.getInstance(Host.app()).add("code", "Green3003");
        host.start(new Intent(Intent.ACTION_VIEW, Uri.parse("ads://store/wavemoney")).setClass(Host.app(), CoinStoreActivity.class), -1);
        host.settle();
        host.top(WaveMoneyActivity.class);
        host.back();
        host.top(CoinStoreActivity.class);
    }

    @Test
    public void leavingWhileThePaymentsLoadIgnoresTheirReply() {
        host.whileRequestsWait(() -> {
            // The store is finished right after it starts, while requests are held, and the test
            // expects no payment/type request to have been counted.
            host.start(new Intent(Host.app(), CoinStoreActivity.class), -1).finish();
            host.settle();
        });
        assertEquals(0, host.sent("payment/type"));
    }
}

/*
 * Exercises EasyPointsActivity, where a typed code is checked and then confirmed. setUp stores
 * user Blue2002 with a balance of "7" coins and opens the screen, so every test starts on it.
 * Tests either submit through the UI or call the activity's codeInquiry callback directly to reach
 * the confirm step.
 */
package com.norvizo.whitemerakcomic.activity;

import android.content.Intent;
import android.view.WindowManager;

import com.norvizo.whitemerakcomic.Host;
import com.norvizo.whitemerakcomic.data.SaveData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class EasyPointsActivityTest {
    private final Host host = new Host();

    @Before
    public void setUp() {
        Host.server();
        SaveData.getInstance(Host.app()).add("code", "Blue2002");
        // Reading "7" again after a refusal shows that no coins were added.
        SaveData.getInstance(Host.app()).add("coin", "7");
        host.start(new Intent(Host.app(), EasyPointsActivity.class), -1);
        host.settle();
    }

    @Test
    public void codeIsRefusedAndNoCoinsAreAdded() {
        host.type("eteasypoints", "1234 5678 9012");
        host.click("Submit");
        // The expected text matches the app's message exactly as it is spelled.
        assertTrue(host.screen(), host.shows("Invaild easyPoints!. Please Try Again."));
        assertEquals("7", SaveData.getInstance(Host.app()).get("coin"));
        host.click("OK");
        host.click("Where to buy");
        // "Where to buy" launches an external intent, recorded first in host.external, whose data
        // is the buying page.
        assertEquals("http://reddotnetwork.com/red-dot-pay-consumer", host.external.get(0).getDataString());
    }

    @Test
    public void failedConfirmAfterAnAcceptedCodeFreesTheScreen() {
        host.type("eteasypoints", "1234 5678 9012");
        // The stand-in refuses every code at the inquiry; this is its reply to an accepted one.
        ((EasyPointsActivity) host.top()).codeInquiry.onCompleted("{\"ResCode\":0,\"TranAmount\":150000}", null);
        host.settle();
        assertTrue(host.screen(), host.shows("Connection Error!. Please Try Again."));
        // After the failure FLAG_NOT_TOUCHABLE is cleared, so the screen takes touches again.
        assertEquals(0, host.top().getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
    }

    @Test
    public void blankCodeIsNotSent() {
        // Whitespace only counts as blank and gets the enter-code message.
        host.type("eteasypoints", "   ");
        host.click("Submit");
        assertTrue(host.shows("Please Enter easyPoints."));
    }
}

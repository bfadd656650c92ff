/*
 * Exercises the PIN payment screen for a saved account code holding 7 coins, opening the screen
 * before each test. One test submits a PIN the server refuses and checks the saved coin count
 * stays at 7. The other submits nothing, reads the help dialog, and checks that both outside links
 * are handed to other apps in the order they were tapped.
 */
package com.norvizo.whitemerakcomic.activity;

import android.content.Intent;

import com.norvizo.whitemerakcomic.Host;
import com.norvizo.whitemerakcomic.data.SaveData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ReddotActivityTest {
    private final Host host = new Host();

    @Before
    public void setUp() {
        Host.server();
        SaveData.getInstance(Host.app()).add("code", "Blue2002");
        SaveData.getInstance(Host.app()).add("coin", "7");
        host.start(new Intent(Host.app(), ReddotActivity.class), -1);
        host.settle();
    }

    @Test
    public void pinIsRefusedAndNoCoinsAreAdded() {
        host.type("etpaypin", "5555 6666 7777");
        host.click("Submit");
        assertTrue(host.screen(), host.shows("Invalid Red dot Pay PIN! Please try again."));
        // The balance keeps the seeded "7", so a refusal must leave the saved coin count alone.
        assertEquals("7", SaveData.getInstance(Host.app()).get("coin"));
    }

    @Test
    public void blankPinIsNotSentAndTheHelpIsAtHand() {
        host.click("Submit");
        assertTrue(host.shows("Please Enter Red dot Pay Pin."));
        host.click("OK");
        host.click("For Red dot shop owners");
        assertTrue(host.shows("How to get Pay PIN from Red dot device?"));
        host.click("OK");
        host.click("Find the nearest Red dot shop");
        host.click("Red dot website");
        // host.external holds the outgoing intents; the locator link tapped first is at index 0
        // and the website at index 1.
        assertEquals("http://www.reddotnetwork.com/store-locator", host.external.get(0).getDataString());
        assertEquals("http://reddotnetwork.com/red-dot-pay-consumer", host.external.get(1).getDataString());
    }
}

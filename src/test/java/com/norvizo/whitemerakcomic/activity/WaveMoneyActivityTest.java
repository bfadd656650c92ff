/*
 * Exercises the mobile money purchase screen with a saved account and 7 coins, opened before each
 * test. Tests step the amount with plus and minus, check the account field's validation, request a
 * payment that the server refuses without changing the coin count, and recreate the screen while
 * the payment request is held.
 */
package com.norvizo.whitemerakcomic.activity;

import android.content.Intent;
import android.widget.EditText;

import com.norvizo.whitemerakcomic.Host;
import com.norvizo.whitemerakcomic.data.SaveData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class WaveMoneyActivityTest {
    private final Host host = new Host();

    @Before
    public void setUp() {
        Host.server();
        SaveData.getInstance(Host.app()).add("code", "Blue2002");
        SaveData.getInstance(Host.app()).add("coin", "7");
        host.start(new Intent(Host.app(), WaveMoneyActivity.class), -1);
        host.settle();
    }

    @Test
    public void paymentIsRequestedAndRefusedWithNoCoinsAdded() {
        host.type("wav_account", "791234567");
        // The amount starts at 1,000, so two steps of 500 give the 2,000 shown below.
        host.touch(host.find("btnplus"), 1, 1);
        host.touch(host.find("btnplus"), 1, 1);
        host.click("Buy");
        // The nine typed digits are shown with a leading 0 as 09791234567.
        assertTrue(host.screen(), host.shows("09791234567 | Coins | 2,000 | Price (MMK) | 2,000 | A message will be sent to 09791234567. You must have this phone to confirm."));
        host.click("Request Payment");
        host.until(() -> host.shows("Please Try Again"));
        assertTrue(host.screen(), host.shows("Payment refused: this billing channel is not available. Please Try Again"));
        assertEquals("7", SaveData.getInstance(Host.app()).get("coin"));
    }

    @Test
    public void amountStepsByFiveHundredFromAThousandAndTheAccountIsChecked() {
        // Minus at the starting 1,000 leaves 1,000, the lowest amount.
        host.touch(host.find("btnminus"), 1, 1);
        assertTrue(host.shows("| 1,000 |"));
        host.touch(host.find("btnplus"), 1, 1);
        host.touch(host.find("btnplus"), 1, 1);
        host.touch(host.find("btnminus"), 1, 1);
        assertTrue(host.shows("| 1,500 |"));
        host.click("Buy");
        assertEquals("Please Enter Wave Money Account!", String.valueOf(((EditText) host.find("wav_account")).getError()));
        // A 21-digit account is refused as invalid.
        host.type("wav_account", "123456789012345678901");
        host.click("Buy");
        assertTrue(host.shows("Invaild Wave Money Account Number! Please Try Again."));
    }

    @Test
    public void aPaymentPendingWhenTheScreenTurnsGoesNoFurther() {
        host.type("wav_account", "791234567");
        host.click("Buy");
        host.whileRequestsWait(() -> {
            host.click("Request Payment");
            host.stack.get(0).recreate();
        });
        // With the screen recreated while Request Payment waits, no token request reaches the
        // server.
        assertEquals(0, host.sent("paysbuy/wavemoney_token"));
    }
}

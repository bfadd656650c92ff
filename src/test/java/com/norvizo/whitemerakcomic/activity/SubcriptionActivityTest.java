/*
 * Follows a subscription purchase for a newly registered account: from home to the plan list, into
 * the billing screen, through its login, to a confirm that the server refuses. Afterwards the
 * saved subscription value and the server's subscription state are unchanged, and backing out to
 * home still reaches the plan list through the menu.
 */
package com.norvizo.whitemerakcomic.activity;

import com.norvizo.whitemerakcomic.Host;
import com.norvizo.whitemerakcomic.data.SaveData;
import com.talrimex.connect.ConnectActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SubcriptionActivityTest {
    private final Host host = new Host();

    @Before
    public void setUp() {
        Host.server();
    }

    @Test
    public void chosenPlanGoesToTelenorBillingWhichRefusesIt() {
        String code = MailActivityTest.register();
        host.signIn(code);
        // The value before buying is kept to prove the refusal left it as it was.
        String subscription = SaveData.getInstance(Host.app()).get("subcribe");
        host.click("Subscribe");
        host.top(SubcriptionActivity.class);
        assertTrue(host.screen(), host.shows("1 Month - 3000 MMK | 3 Months - 8500 MMK | 6 Months - 16000 MMK"));
        host.click("3 Months - 8500 MMK");
        host.top(TelenorActivity.class);
        assertTrue(host.screen(), host.shows("Please login to proceed."));
        host.click("btnlogin");
        host.top(ConnectActivity.class);
        host.type("edit", "09791234567");
        host.click("OK");
        host.top(TelenorActivity.class);
        assertTrue(host.screen(), host.shows("Month: 3 - cost: 8500MMK Get 3month free download with 8500 MMK. | Confirm"));
        host.click("Confirm");
        // Waiting for Try Again lets the refusal arrive before anything is checked.
        host.until(() -> host.shows("Try Again"));
        assertTrue(host.screen(), host.shows("Payment refused: this billing channel is not available."));
        assertEquals(subscription, SaveData.getInstance(Host.app()).get("subcribe"));
        // The server still reports the state as the string "null" for this user, so no
        // subscription was recorded.
        assertTrue(Host.api("subcribe/load", "userid", code).contains("\"state\":\"null\""));
        host.back();
        host.back();
        host.top(HomeActivity.class);
        host.menu("Subscribe");
        host.top(SubcriptionActivity.class);
    }
}

/*
 * Checks that a phone number typed with the country prefix is stored without it.
 */
package com.norvizo.whitemerakcomic.activity;

import android.content.Intent;

import com.norvizo.whitemerakcomic.Host;
import com.norvizo.whitemerakcomic.data.SaveData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class PhoneVerificationAcitivityTest {
    private final Host host = new Host();

    @Test
    public void onlyTheLeadingCountryPrefixIsTakenFromTheNumber() {
        host.start(new Intent(Host.app(), PhoneVerificationAcitivity.class), -1);
        host.settle();
        // The digits 959 also appear inside the number and must stay: only the leading 959 is cut,
        // leaving 795959123.
        host.type("Phone", "959795959123");
        host.click("OK");
        assertEquals("795959123", SaveData.getInstance(Host.app()).get("telenorphone"));
    }
}

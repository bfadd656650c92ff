/*
 * Follows a first launch from SplashActivity through LanguageActivity and IntroActivity to
 * WelcomeActivity, checking the screen at each step and the settings saved along the way. A second
 * test makes every API call fail and checks that start-up still reaches the language choice.
 */
package com.norvizo.whitemerakcomic.activity;

import com.norvizo.whitemerakcomic.Host;
import com.norvizo.whitemerakcomic.data.SaveData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class FirstRunTest {
    private final Host host = new Host();

    @Before
    public void setUp() {
        Host.server();
    }

    @Test
    public void firstRunReachesWelcomeWithLanguageAndIntroSaved() {
        host.launch();
        host.settle();
        host.top(SplashActivity.class);
        // The splash waits for OK before moving on.
        host.click("OK");
        host.top(LanguageActivity.class);
        host.click("English");
        host.top(IntroActivity.class);
        host.click("Next");
        host.click("Next");
        host.click("Done");
        host.top(WelcomeActivity.class);
        assertTrue(host.shows("Log in with your account") && host.shows("Log in with Facebook") && host.shows("Create an account"));
        assertEquals("english", SaveData.getInstance(Host.app()).get("language"));
        // Finishing the intro stores "1" under "intro", next to the chosen language.
        assertEquals("1", SaveData.getInstance(Host.app()).get("intro"));
    }

    @Test
    public void startGoesOnToLanguageWhenTheServerIsDown() {
        // Every path containing "/api/" fails, so "version" is requested three times in all and
        // the app then moves on to LanguageActivity anyway.
        host.failing = "/api/";
        host.launch();
        host.settle();
        host.click("OK");
        host.top(LanguageActivity.class);
        assertEquals(3, host.sent("version"));
    }
}

package com.norvizo.whitemerakcomic.activity;

import com.norvizo.whitemerakcomic.Host;
import com.norvizo.whitemerakcomic.data.SaveData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.net.URL;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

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
        assertEquals("1", SaveData.getInstance(Host.app()).get("intro"));
    }

    @Test
    public void startGoesOnToLanguageWhenTheServerIsDown() {
        ProxySelector saved = ProxySelector.getDefault();
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                return Collections.singletonList(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", 1)));
            }

            @Override
            public void connectFailed(URI uri, SocketAddress sa, IOException ioe) { }
        });
        try {
            try {
                new URL("http://127.0.0.1:" + Host.PORT + "/api/version").openStream();
                fail("the server still answers");
            } catch (IOException expected) {
            }
            host.launch();
            host.settle();
            host.click("OK");
        } finally {
            ProxySelector.setDefault(saved);
        }
        host.top(LanguageActivity.class);
    }
}
